/*
 * Fills the activity's track info fields for one AudioItem once its TrackInfo arrives, then closes
 * dialog 3 and shows dialog 2. The title and path come from the item; the artist, album and year
 * come from trackInfo, or are empty when it is null. refreshPlayButton runs only after infoReady
 * is set.
 */
package com.briravio.bangalex.erangel44;

final class Audio487885_TrackInfoCallback implements LoadCallback {
    final Audio487885 outer;
    final AudioItem item;

    Audio487885_TrackInfoCallback(Audio487885 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.endTrackInfoRequest();
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackFields();
        outer.infoReady = true;
        outer.refreshPlayButton();
        outer.showDialog(2);
    }
}
