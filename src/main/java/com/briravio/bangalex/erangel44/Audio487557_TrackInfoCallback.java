package com.briravio.bangalex.erangel44;

final class Audio487557_TrackInfoCallback implements LoadCallback {

  Audio487557_TrackInfoCallback(Audio487557 lolCat, AudioItem as) {
    this$0 = lolCat;
    this.as = as;
  }

  @Override
  public final void onLoaded(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    Audio487557.access$5300(this$0);
    this$0.itemTitle = as.title;
    // A null trackinfo still completes the load and shows dialog 2, with title, artist and album
    // set to empty strings.
    if (trackinfo != null)
    {
      this$0.title = trackinfo.title;
      this$0.artist = trackinfo.artist;
      this$0.album = trackinfo.album;
    } else
    {
      this$0.title = "";
      this$0.artist = "";
      this$0.album = "";
    }
    this$0.extraInfo = "";
    this$0.itemDetail = as.description;
    Audio487557.access$5100(this$0);
    this$0.trackInfoLoaded = true;
    Audio487557.access$5500(this$0);
    this$0.showDialog(2);
  }

  final Audio487557 this$0;
  final AudioItem as;
}
