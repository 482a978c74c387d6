/*
 * Holds the track fields of one audio screen and answers the AudioPlaylistActivity hooks. The
 * playlist goes through static calls on Audio487897_PlaylistManager. Each callback hook returns a
 * new Audio487897_ object holding this activity and the item. Those objects assign the track
 * fields, call updateTrackFields and set showTrackInfo before dialog 2 opens.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487897: its playlist comes from Audio487897_PlaylistManager; its callbacks are the
 * Audio487897_ classes beside it.
 */
public class Audio487897 extends AudioPlaylistActivity {
    /**
     * The kept error text: Audio487897_PlaybackCallback writes it for reasons -1 and -3, and
     * keptError returns it.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFileName;
    boolean showTrackInfo;

    void updateTrackFields() {
        // The second slot is null, trackGenre fills the fifth, and trackFileName fills the last.
        showTrackFields(trackTitle, null, trackArtist, trackAlbum, trackGenre, trackComment, trackFileName);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487897_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487897_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487897_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new Audio487897_PlaybackCallback(this, item);
    }

    @Override
    String keptError() {
        return statusMessage;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new Audio487897_TrackInfoCallback(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new Audio487897_BlankTrackInfo(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new Audio487897_UnableToGetTrackInfo(this);
    }
}
