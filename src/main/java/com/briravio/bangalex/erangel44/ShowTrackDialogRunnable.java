/*
 * Fills the owner's track dialog from the item's title and description alone, with artist, album,
 * year and comment blank, after closing dialog 3 and ending the track info request, then shows
 * dialog 2.
 */
package com.briravio.bangalex.erangel44;

final class ShowTrackDialogRunnable implements Runnable {

	final Audio487895 owner;

	final AudioItem item;

	ShowTrackDialogRunnable (Audio487895 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	} // ShowTrackDialogRunnable


	@Override
	public final void run () {
		owner.removeDialog (3);
		owner.endTrackInfoRequest ();
		owner.refreshPlayButton ();
		owner.dialogTitle = item.title;
		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogYear = "";
		owner.dialogComment = "";
		owner.dialogDescription = item.description;
		owner.updateTrackFields ();
		owner.trackInfoShown = true;
		owner.showDialog (2);

	} // run


} // ShowTrackDialogRunnable
