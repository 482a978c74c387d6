package com.briravio.bangalex.erangel44;

/**
 * Fills the same info fields as Audio487885_TrackInfoCallback with empty metadata. Here access$4800 runs before
 * the fields are set, not after.
 */
final class Audio487885_BlankTrackInfo implements Runnable {
    final Audio487885 this$0;
    final AudioItem val$audioItem;

    Audio487885_BlankTrackInfo(Audio487885 activity, AudioItem audioItem) {
        this$0 = activity;
        val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio487885.access$4600(this$0);
        Audio487885.access$4800(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$audioItem.path;
        Audio487885.access$4400(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
