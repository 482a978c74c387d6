/*
 * Receives loaded track info and shows it in the owner's dialog 2 after closing dialog 3, taking
 * title and description from the item and artist, album and year from the info.
 */
package com.briravio.bangalex.erangel44;

final class TrackInfoLoadCallback implements LoadCallback {

	final Audio487895 owner;

	final AudioItem item;

	TrackInfoLoadCallback (Audio487895 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	} // TrackInfoLoadCallback


	@Override
	public final void onLoaded (TrackInfo info) {
		owner.removeDialog (3);
		owner.endTrackInfoRequest ();
		owner.dialogTitle = item.title;

		// A null info still opens the dialog, with artist, album and year blank as in
		// ShowTrackDialogRunnable.
		if (null != info) {
			owner.dialogArtist = info.artist;
			owner.dialogAlbum = info.album;
			owner.dialogYear = info.year;

		} else {
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogYear = "";

		} // if

		owner.dialogComment = "";
		owner.dialogDescription = item.description;
		owner.updateTrackFields ();
		owner.trackInfoShown = true;
		owner.refreshPlayButton ();
		owner.showDialog (2);

	} // onLoaded


} // TrackInfoLoadCallback
