/*
 * Holds the state of one audio screen and supplies the objects its inherited AudioPlaylistActivity
 * hooks ask for. The playlist is read and written through static calls on
 * Audio487557_PlaylistManager, so it is kept outside this activity instance. Each callback hook
 * returns a new Audio487557_ object bound to this activity and, where given, the item. Those
 * objects write the fields below directly and then call updateTrackFields to push them to the
 * view.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487557: its playlist comes from Audio487557_PlaylistManager; its callbacks are the
 * Audio487557_ classes beside it.
 */
public class Audio487557 extends AudioPlaylistActivity {
    /**
     * Set by Audio487557_PlaybackCallback for codes -3 and -1 and returned as is by keptError.
     */
    String errorMessage;
    String itemTitle;
    String title;
    String artist;
    String album;
    String extraInfo;
    String itemDetail;
    boolean trackInfoLoaded;

    void updateTrackFields() {
        // The fifth slot is null on this screen, while title fills the second slot.
        showTrackFields(itemTitle, title, artist, album, null, extraInfo, itemDetail);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487557_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487557_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487557_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new Audio487557_PlaybackCallback(this, item);
    }

    @Override
    String keptError() {
        return errorMessage;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new Audio487557_TrackInfoCallback(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new Audio487557_BlankTrackInfo(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new Audio487557_UnableToGetTrackInfo(this);
    }
}
