package com.briravio.bangalex.erangel44;

final class Audio487557_BlankTrackInfo implements Runnable {

  Audio487557_BlankTrackInfo(Audio487557 lolCat, AudioItem as) {
    this$0 = lolCat;
    this.as = as;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio487557.access$5300(this$0);
    Audio487557.access$5500(this$0);
    this$0.itemTitle = as.title;
    this$0.title = "";
    this$0.artist = "";
    this$0.album = "";
    this$0.extraInfo = "";
    this$0.itemDetail = as.description;
    Audio487557.access$5100(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }

  final Audio487557 this$0;
  final AudioItem as;
}
