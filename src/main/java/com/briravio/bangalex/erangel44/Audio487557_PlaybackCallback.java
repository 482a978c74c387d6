package com.briravio.bangalex.erangel44;

final class Audio487557_PlaybackCallback implements TrackDataLoader.PlaybackCallback {

  Audio487557_PlaybackCallback(Audio487557 lolCat, AudioItem as) {
    this$0 = lolCat;
    this.as = as;
  }

  @Override
  public final void onTrackData(TrackData trackdata)
  {
    Audio487557.access$3300(this$0, as, trackdata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 store the name. Any other code is ignored.
    switch (i)
    {
    case -3: 
    case -1: 
      this$0.fileName = s;
      break;
    }
  }

  final Audio487557 this$0;
  final AudioItem as;
}
