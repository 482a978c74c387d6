/*
 * Adapts the shared playlist screen to playlist 487899: each hook hands playlist work to
 * Audio487899_PlaylistManager's static state and builds this screen's callbacks around itself. The
 * track fields are filled elsewhere and pushed to the dialog through updateTrackFields.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487899: its playlist comes from Audio487899_PlaylistManager.
 */
public class Audio487899 extends AudioPlaylistActivity {

    String playbackError;

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDetails;

    boolean trackInfoReady;

    /**
     * The title goes into the name slot and null into the title slot, so dialog 2's title line
     * shows blank. trackYear fills the year-or-genre slot.
     */
    void updateTrackFields() {
        showTrackFields(trackTitle, null, trackArtist, trackAlbum, trackYear, trackComment, trackDetails);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio487899_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio487899_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio487899_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
        return new AudioPlaybackCallback(this, item);
    }

    /**
     * AudioPlaylistActivity.play reads this right after the playback callback's onError returns,
     * so the status line shows whatever playbackError holds at that moment.
     */
    @Override
    String keptError() {
        return playbackError;
    }

    @Override
    LoadCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable blankTrackInfo(AudioItem item) {
        return new ResetTrackInfoRunnable(this, item);
    }

    @Override
    Runnable unableToGetTrackInfo() {
        return new UnableToGetTrackInfoRunnable(this);
    }
}
