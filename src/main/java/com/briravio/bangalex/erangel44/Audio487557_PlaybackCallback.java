/*
 * Callback tied to one AudioItem. Track data goes to playTrackData together with that item. An
 * error with code -3 or -1 stores its message on the screen, where keptError returns it.
 */
package com.briravio.bangalex.erangel44;

final class Audio487557_PlaybackCallback implements TrackDataLoader.PlaybackCallback {

  Audio487557_PlaybackCallback(Audio487557 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackData(TrackData trackdata)
  {
    outer.playTrackData(item, trackdata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message. Any other code is ignored.
    switch (code)
    {
    case -3: 
    case -1: 
      outer.errorMessage = message;
      break;
    }
  }

  final Audio487557 outer;
  final AudioItem item;
}
