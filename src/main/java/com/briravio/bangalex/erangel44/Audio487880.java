/*
 * Holds the info fields of one audio screen and answers the AudioPlaylistActivity hooks. The
 * playlist is kept behind Audio487880_PlaylistManager's getLastPlaylist and setLastPlaylist, so it
 * lives outside this instance. Each callback hook returns a new Audio487880_ object bound to this
 * activity and, where given, the item. Those objects fill the fields, call updateTrackFields and
 * set trackInfoReady.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487880: its playlist comes from Audio487880_PlaylistManager; its callbacks are the
 * Audio487880_ classes beside it.
 */
public class Audio487880 extends AudioPlaylistActivity {
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Filled from item.path, not from a description.
     */
    String infoPath;
    boolean trackInfoReady;

    void updateTrackFields() {
        // The second slot is null, infoGenre fills the fifth, and infoPath fills the last.
        showTrackFields(infoTitle, null, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487880_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487880_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487880_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new Audio487880_PlaybackCallback(this, item);
    }

    @Override
    String keptError() {
        return lastErrorMessage;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new Audio487880_TrackInfoCallback(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new Audio487880_BlankTrackInfo(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new Audio487880_UnableToGetTrackInfo(this);
    }
}
