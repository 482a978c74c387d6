package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class Audio487557_UnableToGetTrackInfo implements Runnable {

  Audio487557_UnableToGetTrackInfo(Audio487557 lolCat) {
    this$0 = lolCat;
  }

  @Override
  public final void run()
  {
    // On failure, dialog 3 closes and only a long toast (duration 1) appears.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio487557 this$0;
}
