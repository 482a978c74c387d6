package com.briravio.bangalex.erangel44;

/**
 * Opens dialog 2 with only the item's title and description. Artist, album, year and comment are
 * left blank.
 */
final class ShowTrackDialogRunnable implements Runnable {

	final Audio487895 owner;

	final AudioItem item;

	ShowTrackDialogRunnable (Audio487895 o, AudioItem i) {
		owner = o;
		item = i;

	} // ShowTrackDialogRunnable


	@Override
	public final void run () {
		owner.removeDialog (3);
		Audio487895.cancelTrackInfoRequest (owner);
		// Here the controls refresh before trackInfoShown is set, unlike in TrackInfoLoadCallback.
		Audio487895.refreshControls (owner);
		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogYear = "";
		owner.dialogComment = "";
		owner.dialogDescription = item.description;
		Audio487895.applyTrackInfo (owner);
		owner.trackInfoShown = true;
		owner.showDialog (2);

	} // run


} // ShowTrackDialogRunnable
