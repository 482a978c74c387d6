/*
 * Reads an asset track's title, artist, album, year and genre tags through the platform metadata
 * retriever and keeps them as final strings. Callers get null instead of an object when every tag
 * is missing.
 */
package com.briravio.bangalex.erangel44;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;
	final String genre;

	private TrackInfo(String title, String artist, String album, String year, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/** Reads the tags of an asset track; null when it has none. Throws when it cannot be read. */
	static TrackInfo read(Context context, AudioItem item) throws IOException {
		// The retriever is made before the try, so the finally block releases it whether tags are
		// found, none are found, or the asset fails to open.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor afd = context.getAssets().openFd(item.path)) {
			// Offset and length limit the read to this asset's bytes within the file the
			// descriptor opens.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// One tag is enough to build an object, and the missing ones stay null.
			if (title == null && artist == null && album == null && year == null && genre == null)
				return null;
			return new TrackInfo(title, artist, album, year, genre);
		} finally {
			retriever.release();
		}
	}
}
