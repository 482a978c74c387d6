package com.briravio.bangalex.erangel44;

import android.widget.Toast;

/**
 * Info fields are left untouched. 1 is Toast.LENGTH_LONG.
 */
final class Audio487885_UnableToGetTrackInfo implements Runnable {
    final Audio487885 this$0;

    Audio487885_UnableToGetTrackInfo(Audio487885 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
