/*
 * Callback bound to one item, held in curItem. Track data is forwarded to playTrackData with that
 * item. Error codes -3 and -1 store their message in lastErrorMessage on the screen.
 */
package com.briravio.bangalex.erangel44;

final class Audio487880_PlaybackCallback implements TrackDataLoader.PlaybackCallback {
	Audio487880_PlaybackCallback(final Audio487880 argOuter, final AudioItem argItem) {
		outer = argOuter;
		curItem = argItem;
	}

	final Audio487880 outer;
	final AudioItem curItem;

	@Override
	public void onError(final String argMessage, final int argErrorCode) {
		// Only codes -3 and -1 keep their message. Every other code is ignored.
		if (argErrorCode == -3 || argErrorCode == -1) {
			outer.lastErrorMessage = argMessage;
		}
	}

	@Override
	public void onTrackData(final TrackData argTrackData) {
		outer.playTrackData(curItem, argTrackData);
	}

}
