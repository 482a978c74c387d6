package com.briravio.bangalex.erangel44;

/**
 * Fills the info fields for one AudioItem, then shows dialog 2.
 */
final class Audio487885_TrackInfoCallback implements LoadCallback {
    final Audio487885 this$0;
    final AudioItem val$audioItem;

    Audio487885_TrackInfoCallback(Audio487885 activity, AudioItem audioItem) {
        this$0 = activity;
        val$audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio487885.access$4600(this$0);
        this$0.infoTitle = val$audioItem.title;
        // With no track info, artist, album and year become empty strings instead of keeping
        // values from an earlier item.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$audioItem.path;
        Audio487885.access$4400(this$0);
        // infoReady is set only after every info field has been assigned.
        this$0.infoReady = true;
        Audio487885.access$4800(this$0);
        this$0.showDialog(2);
    }
}
