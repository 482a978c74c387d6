package com.briravio.bangalex.erangel44;

/**
 * Passes track data and status reports from the loader on to its owning Audio487895 for one item.
 */
final class TrackPlaybackCallback implements TrackDataLoader.PlaybackCallback {

	final Audio487895 owner;

	final AudioItem item;

	TrackPlaybackCallback (Audio487895 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	} // TrackPlaybackCallback


	@Override
	public final void onTrackData (TrackData trackData) {
		owner.playTrackData (item, trackData);

	} // onTrackData


	@Override
	public final void onError (String message, int code) {
		// only these two codes keep the message
		switch (code) {
			case -3:
			case -1:
				owner.trackErrorMessage = message;
				break;

			// Other codes leave the earlier trackErrorMessage as it was rather than clearing it.
			default:
				break;

		} // switch

	} // onError


} // TrackPlaybackCallback
