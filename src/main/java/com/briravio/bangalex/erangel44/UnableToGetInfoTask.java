/*
 * Runnable that removes dialog 3 and shows a long toast on the audio context saying the track info
 * could not be got.
 */
package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio487891 audio;

    UnableToGetInfoTask(Audio487891 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
