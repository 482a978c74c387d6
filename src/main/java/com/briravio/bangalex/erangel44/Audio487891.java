/*
 * Holds the info fields of one audio screen and answers the AudioPlaylistActivity hooks. The
 * playlist goes through static calls on Audio487891_PlaylistManager. Each callback hook creates a
 * new PlaybackListener, TrackInfoListener, ShowTrackInfoTask or UnableToGetInfoTask, passing this
 * activity and, where given, the item.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487891: its playlist comes from Audio487891_PlaylistManager.
 */
public class Audio487891 extends AudioPlaylistActivity {
    String errorMessage;
    String infoFileName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoFilePath;
    boolean infoDialogShown;

    void updateTrackFields() {
        // infoFileName fills the first slot and infoTitle the second; the fifth slot is null.
        showTrackFields(infoFileName, infoTitle, infoArtist, infoAlbum, null, infoComment, infoFilePath);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487891_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487891_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487891_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new PlaybackListener(this, item);
    }

    @Override
    String keptError() {
        // Returns errorMessage as stored; it is null until something assigns it.
        return errorMessage;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new UnableToGetInfoTask(this);
    }
}
