package com.briravio.bangalex.erangel44;

/**
 * Told on the main thread of the tags read for a track; info is null when it has none.
 */
interface LoadCallback {
	void onLoaded(TrackInfo info);
}
