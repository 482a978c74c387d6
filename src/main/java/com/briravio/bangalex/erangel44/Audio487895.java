/*
 * Holds the dialog fields of one audio screen and answers the AudioPlaylistActivity hooks. The
 * playlist is kept behind getLoadedPlaylist and setLoadedPlaylist on Audio487895_PlaylistManager.
 * Each callback hook creates a new TrackPlaybackCallback, TrackInfoLoadCallback,
 * ShowTrackDialogRunnable or TrackInfoErrorRunnable, built from this activity and, where given,
 * the item.
 */
package com.briravio.bangalex.erangel44;

import android.content.Intent;

/**
 * Audio screen 487895: its playlist comes from Audio487895_PlaylistManager.
 */
public class Audio487895 extends AudioPlaylistActivity {

	String trackErrorMessage;
	String dialogTitle;
	String dialogArtist;
	String dialogAlbum;
	String dialogYear;
	String dialogComment;
	String dialogDescription;
	boolean trackInfoShown;

	void updateTrackFields () {
		// The second slot is null, and dialogYear fills the fifth slot.
		showTrackFields (dialogTitle, null, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogDescription);
	}

	@Override
	Intent createLoadIntent (String fileName) {
		return Audio487895_PlaylistManager.createLoadIntent (this, fileName);
	}

	@Override
	Playlist currentPlaylist () {
		return Audio487895_PlaylistManager.getLoadedPlaylist ();
	}

	@Override
	void setCurrentPlaylist (Playlist playlist) {
		Audio487895_PlaylistManager.setLoadedPlaylist (playlist);
	}

	@Override
	TrackDataLoader.PlaybackCallback playbackCallback (AudioItem item) {
		return new TrackPlaybackCallback (this, item);
	}

	@Override
	String keptError () {
		// Returns trackErrorMessage as stored, which is null until it is assigned.
		return trackErrorMessage;
	}

	@Override
	LoadCallback trackInfoCallback (AudioItem item) {
		return new TrackInfoLoadCallback (this, item);
	}

	@Override
	Runnable blankTrackInfo (AudioItem item) {
		return new ShowTrackDialogRunnable (this, item);
	}

	@Override
	Runnable unableToGetTrackInfo () {
		return new TrackInfoErrorRunnable (this);
	}

} // Audio487895
