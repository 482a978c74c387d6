/*
 * Holds the info fields of one audio screen and answers the AudioPlaylistActivity hooks. The
 * playlist is fetched and stored through static calls on Audio487563_PlaylistManager, not kept on
 * the instance. Each callback hook returns a new Audio487563_ object carrying this activity and
 * the item. Those objects fill the info fields, call updateTrackFields and set showingTrackInfo
 * before dialog 2 opens.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487563: its playlist comes from Audio487563_PlaylistManager; its callbacks are the
 * Audio487563_ classes beside it.
 */
public class Audio487563 extends AudioPlaylistActivity {
    /**
     * Assigned by Audio487563_PlaybackCallback for codes -3 and -1 only; keptError returns it as
     * stored.
     */
    String lastErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;

    void updateTrackFields() {
        // The second slot is null; infoGenre goes in the fifth slot.
        showTrackFields(infoTitle, null, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487563_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487563_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487563_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new Audio487563_PlaybackCallback(this, item);
    }

    @Override
    String keptError() {
        return lastErrorMessage;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new Audio487563_TrackInfoCallback(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new Audio487563_BlankTrackInfo(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new Audio487563_UnableToGetTrackInfo(this);
    }
}
