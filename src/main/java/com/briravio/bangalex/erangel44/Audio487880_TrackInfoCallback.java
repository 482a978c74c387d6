/*
 * Completion callback for a track-info request: it closes dialog 3, ends the request, copies the
 * item's title and path plus the loaded artist, album and genre into the screen, then shows dialog
 * 2.
 */
package com.briravio.bangalex.erangel44;

final class Audio487880_TrackInfoCallback implements LoadCallback {
	Audio487880_TrackInfoCallback(final Audio487880 argOuter, final AudioItem argItem) {
		outer = argOuter;
		item = argItem;
	}

	final Audio487880 outer;
	final AudioItem item;

	@Override
	public void onLoaded(final TrackInfo argTrackInfo) {
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.infoTitle = item.title;
		if (argTrackInfo != null) {
			outer.infoArtist = argTrackInfo.artist;
			outer.infoAlbum = argTrackInfo.album;
			outer.infoGenre = argTrackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.updateTrackFields();
		outer.trackInfoReady = true;
		outer.refreshPlayButton();
		outer.showDialog(2);
	}

}
