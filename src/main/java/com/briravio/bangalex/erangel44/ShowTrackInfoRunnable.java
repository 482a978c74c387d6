package com.briravio.bangalex.erangel44;

/**
 * A runnable showing the info dialog without any track details.
 * 
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio487892 activity;
	final AudioItem item;

	/**
	 * Creates a new {@link ShowTrackInfoRunnable}.
	 * 
	 * @param activity
	 *            The activity to report on.
	 * @param item
	 *            The selected track.
	 */
	ShowTrackInfoRunnable(Audio487892 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as TrackInfoLoadListener.onLoaded with no info. Fields are blanked so
		// details from an earlier track are not shown.
		activity.removeDialog(3);
		activity.endTrackInfoRequest();
		activity.refreshPlayButton();
		activity.trackTitle = item.title;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoExtra = "";
		activity.trackPath = item.path;
		activity.updateTrackFields();
		activity.infoLoaded = true;
		activity.showDialog(2);
	}
}
