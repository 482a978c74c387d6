/*
 * Holds the info fields of one audio screen and answers the AudioPlaylistActivity hooks. The
 * playlist is read and written through static calls on Audio487885_PlaylistManager. Each callback
 * hook builds a new Audio487885_ object from this activity and the item. Those objects set the
 * info fields, call updateTrackFields and then set infoReady. keptError returns trackErrorMessage.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487885: its playlist comes from Audio487885_PlaylistManager; its callbacks are the
 * Audio487885_ classes beside it.
 */
public class Audio487885 extends AudioPlaylistActivity {
    /**
     * Set by Audio487885_PlaybackCallback for codes -1 and -3 only.
     */
    String trackErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean infoReady;

    void updateTrackFields() {
        // The second slot is null, infoYear fills the fifth slot, and infoPath fills the last.
        showTrackFields(infoTitle, null, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487885_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487885_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487885_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new Audio487885_PlaybackCallback(this, item);
    }

    @Override
    String keptError() {
        return trackErrorMessage;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new Audio487885_TrackInfoCallback(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new Audio487885_BlankTrackInfo(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new Audio487885_UnableToGetTrackInfo(this);
    }
}
