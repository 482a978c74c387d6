package com.briravio.bangalex.erangel44;

/**
 * A listener for reporting audio playback events.
 * 
 */
final class TrackDataListener implements
TrackDataLoader.PlaybackCallback {

	final Audio487892 activity;
	final AudioItem item;

	/**
	 * Creates a new {@link TrackDataListener}.
	 * 
	 * @param activity
	 *            The activity to report on.
	 * @param item
	 *            The selected track.
	 */
	TrackDataListener(Audio487892 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData song) {
		activity.playTrackData(item, song);
	}

	@Override
	public final void onError(String msg, int what) {
		// Only error codes -3 and -1 are kept for display; all other codes are ignored.
		switch (what) {
		case -3:
		case -1:
			activity.errorMessage = msg;
			break;
		}
	}
}
