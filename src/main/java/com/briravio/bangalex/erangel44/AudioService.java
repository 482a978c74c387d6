/*
 * A started service that is never bound. PLAY resets one lazily created MediaPlayer and prepares
 * it asynchronously; playback starts only when preparation finishes. The static playlist and
 * playing fields are shared with the screens, and each change of playing is broadcast.
 */
package com.briravio.bangalex.erangel44;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' tracks with a MediaPlayer, pauses and resumes, and when a track ends plays
 * the next track of the playlist it was last given, if the finished track is in it.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
	static final String ACTION_PLAY = "com.briravio.bangalex.erangel44.AudioService.action.PLAY";
	static final String ACTION_PAUSE = "com.briravio.bangalex.erangel44.AudioService.action.PAUSE";
	static final String ACTION_RESUME = "com.briravio.bangalex.erangel44.AudioService.action.RESUME";
	static final String EXTRA_PATH = "com.briravio.bangalex.erangel44.AudioService.extra.PATH";
	static final String EXTRA_TYPE = "com.briravio.bangalex.erangel44.AudioService.extra.TYPE";
	/** Sent whenever playing starts or stops, so that screens can show which. */
	static final String BROADCAST_STATE = "com.briravio.bangalex.erangel44.AudioService.broadcast.STATE";

	/**
	 * These are static and volatile, so screens on other threads read the latest playing flag and
	 * the service reads the latest playlist set through the two setters.
	 */
	static volatile Playlist playlist;
	static volatile boolean playing;
	MediaPlayer player;
	String currentPath;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TYPE));
		} else if (ACTION_PAUSE.equals(action) && player != null && playing) {
			player.pause();
			setPlaying(false);
		} else if (ACTION_RESUME.equals(action) && player != null && currentPath != null && !playing) {
			player.start();
			setPlaying(true);
		}
		// If the process is killed, the service is not restarted.
		return START_NOT_STICKY;
	}

	private void play(String path, String type) {
		// The player and its listeners are created once and reused for every track.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(this);
			player.setOnPreparedListener(prepared -> {
				prepared.start();
				setPlaying(true);
			});
		}
		// setDataSource is only valid in the idle state, so reset comes first, even while another
		// track is playing.
		player.reset();
		currentPath = path;
		try {
			if (TrackDataLoader.TYPE_ASSET.equals(type)) {
				try (AssetFileDescriptor afd = getAssets().openFd(path)) {
					// An asset is read by descriptor, offset and length. MediaPlayer allows the
					// descriptor to be closed once setDataSource returns, which try-with-resources
					// then does.
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				player.setDataSource(path);
			}
			// This returns at once; playing becomes true only in the prepared listener.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// Clearing the path stops a later RESUME, and stops completion from finding a next
			// track.
			currentPath = null;
			setPlaying(false);
		}
	}

	@Override
	public void onCompletion(MediaPlayer finished) {
		setPlaying(false);
		Playlist list = playlist;
		if (list == null)
			return;
		// The loop stops one before the end, so the last track has no successor. With tracks [a,
		// b, c] and b finished, c plays; with c finished, nothing plays. The first match wins if
		// paths repeat.
		for (int i = 0; i < list.tracks.size() - 1; i++) {
			if (list.tracks.get(i).path.equals(currentPath)) {
				AudioItem next = list.tracks.get(i + 1);
				play(next.path, next.type);
				return;
			}
		}
	}

	private void setPlaying(boolean now) {
		playing = now;
		// The flag is set before the broadcast, so receivers calling refreshPlayButton read the
		// new value.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE));
	}

	@Override
	public void onDestroy() {
		if (player != null)
			player.release();
		player = null;
		setPlaying(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
