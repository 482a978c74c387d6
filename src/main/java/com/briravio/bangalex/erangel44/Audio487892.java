/*
 * Holds the info fields of one audio screen and answers the AudioPlaylistActivity hooks. The
 * playlist goes through Audio487892_PlaylistManager, whose intent factory is named loadIntent.
 * Each callback hook returns a new TrackDataListener, TrackInfoLoadListener, ShowTrackInfoRunnable
 * or ShowTrackErrorRunnable, built from this activity and, where given, the item.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487892: its playlist comes from Audio487892_PlaylistManager.
 */
public class Audio487892 extends AudioPlaylistActivity {
	String errorMessage;
	String trackTitle;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoExtra;
	String trackPath;
	boolean infoLoaded;

	void updateTrackFields() {
		// trackTitle fills the first slot and infoTitle the second; the fifth slot is null and
		// trackPath is last.
		showTrackFields(trackTitle, infoTitle, infoArtist, infoAlbum, null, infoExtra, trackPath);
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio487892_PlaylistManager.loadIntent(this, fileName);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio487892_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio487892_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item) {
		return new TrackDataListener(this, item);
	}

	@Override
	String keptError() {
		return errorMessage;
	}

	@Override
	LoadCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoLoadListener(this, item);
	}

	@Override
	Runnable blankTrackInfo(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable unableToGetTrackInfo() {
		return new ShowTrackErrorRunnable(this);
	}
}
