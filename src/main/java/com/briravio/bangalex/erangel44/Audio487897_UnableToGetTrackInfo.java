package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class Audio487897_UnableToGetTrackInfo implements Runnable
{

    Audio487897_UnableToGetTrackInfo(Audio487897 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio487897 owner;
}
