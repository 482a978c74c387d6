package com.briravio.bangalex.erangel44;

/**
 * Same end state as TrackInfoCallback with a null trackInfo, except refreshPlayButton runs
 * before the fields and trackInfoReady change.
 */
final class ResetTrackInfoRunnable implements Runnable {

    ResetTrackInfoRunnable(Audio487899 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    final Audio487899 audio;

    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.endTrackInfoRequest();

        audio.refreshPlayButton();

        audio.trackTitle = item.title;

        //Blank track details
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDetails = item.description;

        audio.updateTrackFields();

        audio.trackInfoReady = true;

        audio.showDialog(2);
    }
}
