package com.briravio.bangalex.erangel44;

/**
 * Passes track data and status reports from the loader on to its owning Audio487895 for one item.
 */
final class TrackPlaybackCallback implements TrackDataLoader.PlaybackCallback {

	final Audio487895 owner;

	final AudioItem item;

	TrackPlaybackCallback (Audio487895 o, AudioItem i) {
		owner = o;
		item = i;

	} // TrackPlaybackCallback


	@Override
	public final void onTrackData (TrackData trackData) {
		Audio487895.handleTrackData (owner, item, trackData);

	} // onTrackData


	@Override
	public final void onError (String message, int state) {
		// only these two codes keep the message
		switch (state) {
			case -3:
			case -1:
				owner.trackErrorMessage = message;
				break;

			// Other states leave the earlier trackErrorMessage as it was rather than clearing it.
			default:
				break;

		} // switch

	} // onError


} // TrackPlaybackCallback
