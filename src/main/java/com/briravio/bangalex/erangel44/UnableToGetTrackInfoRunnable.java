/*
 * Closes dialog 3 on Audio487899 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    UnableToGetTrackInfoRunnable(Audio487899 audio) {
        this.audio = audio;
    }

    final Audio487899 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info
                , Toast.LENGTH_LONG).show();
    }
}
