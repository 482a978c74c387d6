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

	static void applyTrackData(Audio487892 activity, AudioItem item, TrackData data) {
		activity.playTrackData(item, data);
	}

	static void resetPlayer(Audio487892 activity) {
		activity.endTrackInfoRequest();
	}

	static void updateTrackView(Audio487892 activity) {
		activity.showTrackFields(activity.trackTitle, activity.infoTitle, activity.infoArtist, activity.infoAlbum, null, activity.infoExtra, activity.trackPath);
	}

	static void stopPlayback(Audio487892 activity) {
		activity.refreshPlayButton();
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
