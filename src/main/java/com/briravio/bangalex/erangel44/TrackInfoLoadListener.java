package com.briravio.bangalex.erangel44;

/**
 * A listener for reporting when loading track info.
 * 
 */
final class TrackInfoLoadListener implements
LoadCallback {
	final Audio487892 activity;
	final AudioItem item;

	/**
	 * Creates a new {@link TrackInfoLoadListener}.
	 * 
	 * @param activity
	 *            The activity to report on.
	 * @param item
	 *            The selected track.
	 */
	TrackInfoLoadListener(Audio487892 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		// Dialog 3 is removed before any state changes, and dialog 2 is shown last.
		activity.removeDialog(3);
		activity.endTrackInfoRequest();
		activity.trackTitle = item.title;
		if (info != null) {
			activity.infoTitle = info.title;
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
		}
		else {
			// A null result still opens the dialog, with empty details in place of the previous
			// track's.
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}

		activity.infoExtra = "";
		activity.trackPath = item.path;
		activity.updateTrackFields();
		// Set only after the view is updated, just before the play button is refreshed and the
		// dialog opens.
		activity.infoLoaded = true;
		activity.refreshPlayButton();
		activity.showDialog(2);
	}
}
