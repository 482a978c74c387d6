package com.briravio.bangalex.erangel44;

/**
 * Plays the screens' tracks; keeps the playlist it was last given to play on from.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
