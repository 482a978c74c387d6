/*
 * Runnable for a failed track-info fetch. It removes dialog 3 and shows a long toast from
 * R.string.unable_to_get_track_info, and it does not call endTrackInfoRequest or
 * refreshPlayButton.
 */
package com.briravio.bangalex.erangel44;

import android.widget.Toast;

/**
 * Info fields are left untouched.
 */
final class Audio487885_UnableToGetTrackInfo implements Runnable {
    final Audio487885 outer;

    Audio487885_UnableToGetTrackInfo(Audio487885 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
