/*
 * Runnable that opens dialog 2 without metadata. It closes dialog 3, ends the request and
 * refreshes the play button, then keeps the item title and path.
 */
package com.briravio.bangalex.erangel44;

final class Audio487880_BlankTrackInfo implements Runnable {
	Audio487880_BlankTrackInfo(final Audio487880 argOuter, final AudioItem argItem) {
		outer = argOuter;
		item = argItem;
	}

	final Audio487880 outer;
	final AudioItem item;

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.refreshPlayButton();
		outer.infoTitle = item.title;
		// Cleared explicitly so values left over from an earlier track are not shown.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		// The last slot shows the item's path on this screen.
		outer.infoPath = item.path;
		outer.updateTrackFields();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

}
