package com.briravio.bangalex.erangel44;

/**
 * Fills the same info fields as Audio487885_TrackInfoCallback with empty metadata. Here refreshPlayButton
 * runs before the fields are set, not after.
 */
final class Audio487885_BlankTrackInfo implements Runnable {
    final Audio487885 outer;
    final AudioItem item;

    Audio487885_BlankTrackInfo(Audio487885 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.endTrackInfoRequest();
        outer.refreshPlayButton();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackFields();
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
