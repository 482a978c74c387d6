package com.briravio.bangalex.erangel44;

/**
 * One track of a playlist: an asset path or a URL, with the texts a screen shows for it.
 */
final class AudioItem {
	final String title;
	final String description;
	/** The last part of the path. */
	final String fileName;
	/** An asset path or a URL. */
	final String path;
	/** The track-type string from the resources. */
	final String type;

	AudioItem(String title, String description, String path, String type) {
		this.title = title;
		this.description = description;
		this.path = path;
		this.type = type;
		this.fileName = path.substring(path.lastIndexOf('/') + 1);
	}
}
