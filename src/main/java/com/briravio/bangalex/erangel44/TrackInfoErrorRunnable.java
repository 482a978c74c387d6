/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.briravio.bangalex.erangel44;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio487895 owner;

	TrackInfoErrorRunnable (Audio487895 owner) {
		this.owner = owner;

	} // TrackInfoErrorRunnable


	@Override
	public final void run () {
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();

	} // run


} // TrackInfoErrorRunnable
