package com.briravio.bangalex.erangel44;

/**
 * What AudioService needs to open a track: its asset path or URL and its track type.
 */
final class TrackData {
	final String path;
	final String type;

	TrackData(String path, String type) {
		this.path = path;
		this.type = type;
	}
}
