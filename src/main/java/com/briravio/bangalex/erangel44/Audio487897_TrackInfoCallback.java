/*
 * On receiving track info, closes dialog 3, ends the owner's request, fills the owner's track
 * fields from the item and the info, then updates fields and the play button and opens dialog 2.
 */
package com.briravio.bangalex.erangel44;

final class Audio487897_TrackInfoCallback implements LoadCallback {
    final Audio487897 owner;

    final AudioItem item;

    Audio487897_TrackInfoCallback(Audio487897 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo track) {
        owner.removeDialog(3);
        owner.endTrackInfoRequest();
        owner.trackTitle = item.title;
        // A null result still shows dialog 2, with artist, album and genre left empty.
        if (track == null) {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        } else {
            owner.trackArtist = track.artist;
            owner.trackAlbum = track.album;
            owner.trackGenre = track.genre;
        }
        owner.trackComment = "";
        owner.trackFileName = item.fileName;
        owner.updateTrackFields();
        owner.showTrackInfo = true;
        owner.refreshPlayButton();
        owner.showDialog(2);
    }

}
