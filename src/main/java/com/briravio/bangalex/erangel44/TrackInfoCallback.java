/*
 * When track info arrives, this callback closes dialog 3, ends the pending request and fills the
 * title, artist, album, year, comment and details on Audio487899. Artist, album and year are
 * blanked when trackInfo is null. It then marks the info ready, refreshes the play button after
 * those changes and shows dialog 2.
 */
package com.briravio.bangalex.erangel44;

/**
 * Callback that shows the track info dialog once track info loads.
 */
final class TrackInfoCallback implements LoadCallback {

    TrackInfoCallback(Audio487899 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    final Audio487899 audio;

    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.endTrackInfoRequest();

        audio.trackTitle = item.title;

        // A null trackInfo still shows the dialog, with only the title and details filled in.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            //Blank track details
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackComment = "";

        audio.trackDetails = item.description;

        audio.updateTrackFields();

        audio.trackInfoReady = true;

        audio.refreshPlayButton();

        audio.showDialog(2);
    }

}
