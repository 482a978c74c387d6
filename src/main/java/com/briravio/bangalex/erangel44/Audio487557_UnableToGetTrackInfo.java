package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class Audio487557_UnableToGetTrackInfo implements Runnable {

  Audio487557_UnableToGetTrackInfo(Audio487557 activity) {
    outer = activity;
  }

  @Override
  public final void run()
  {
    // On failure, dialog 3 closes and only a long toast appears.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio487557 outer;
}
