/*
 * Removes the player's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class Audio487563_UnableToGetTrackInfo implements Runnable {
    final Audio487563 outer;

    Audio487563_UnableToGetTrackInfo(Audio487563 audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
