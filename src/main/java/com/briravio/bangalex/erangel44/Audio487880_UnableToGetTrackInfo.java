/*
 * Closes dialog 3 on the Audio487880 screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class Audio487880_UnableToGetTrackInfo implements Runnable {
	Audio487880_UnableToGetTrackInfo(final Audio487880 argOuter) {
		outer = argOuter;
	}

	final Audio487880 outer;

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
