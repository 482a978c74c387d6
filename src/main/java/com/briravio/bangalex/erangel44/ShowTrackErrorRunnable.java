package com.briravio.bangalex.erangel44;

import android.widget.Toast;

/**
 * A runnable for reporting on loading errors.
 * 
 */
final class ShowTrackErrorRunnable implements Runnable {
	final Audio487892 activity;
	/**
	 * Creates a new {@link ShowTrackErrorRunnable}.
	 * 
	 * @param activity
	 *            The activity to report on.
	 */
	ShowTrackErrorRunnable(Audio487892 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so the toast is not hidden behind it.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
