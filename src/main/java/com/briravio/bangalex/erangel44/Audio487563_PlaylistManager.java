/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every state change goes through setStatus, which
 * writes the PlaylistStatus both to a volatile field and to private SharedPreferences, so the
 * static getStatus, isLoading, isExpanding and isSaving helpers can read it from any context. The
 * loaded or expanded playlist is kept in a static field that other classes read and replace
 * through getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent takes effect in
 * onStartCommand on the main thread, before queuing, by raising the cancelled flag and cancelling
 * the running loader or expander; onHandleIntent then does nothing with it.
 */
package com.briravio.bangalex.erangel44;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487563_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS"; // name of the current PlaylistStatus

	private static final String EXTRA_FILES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID"; // string-array resource of the tracks' files

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // string-array resource of the tracks' types

	private static final String EXTRA_TITLES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID"; // string-array resource of the tracks' titles

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // string-array resource of the tracks' descriptions

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum allowed age of a saved playlist file;
																															// 0 or less disables the check

	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String PREFS_NAME = "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it
	 * always matches the value last committed to preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with callers that never bind to
	 * the service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by onStartCommand and never cleared, so once raised it affects every intent this
	 * instance still handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and also the wrapper used for a save, so whichever ran last is
	 * what cancel and onDestroy see.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;

	public Audio487563_PlaylistManager() {
		super("Audio487563_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file without an age limit.
	 * 
	 * @param context
	 * @param filename
	 *            The name of the playlist file
	 * @return the load intent for this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487563_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 here disables the age check and overrides the one-day default that
		// onHandleIntent uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null after cancellation, failure, staleness or a missing file, each time with a
	 * matching status set, so the caller tells the cases apart by status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		fileTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileTask != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began rather than when it finished.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					setStatus(fileTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long fileAge = now - fileTask.timestamp;
				// With maxAge one day (86,400,000 ms) and a file stamped 90,000,000 ms before now,
				// fileAge exceeds maxAge and the result is STALE; a timestamp in the future gives
				// a negative age and is stale too.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told before onHandleIntent stores the result as
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last state even when no service instance is
	 * running; it stays UNKNOWN until setStatus has stored something.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * 
	 * @return Dot-terminated prefix of the action names used by this service
	 */
	public static String getActionPrefix() {
		return "com.briravio.bangalex.erangel44.Audio487563.PlaylistManager.";
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask matters for onDestroy, which leaves a save running while status
			// is SAVING.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				// Returning here keeps the error status and broadcast below for invalid input or a
				// failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * 
	 * @param filename
	 *            Include if the failed operation concerned a playlist file
	 * @param playlistId
	 *            Include if the failed operation was expanding a playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status setStatus last stored, which is how receivers learn why the
		// operation failed.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and also as saving, since an expansion may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here because every branch of onHandleIntent broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is allowed to finish; only a load or an expansion is interrupted when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a saved playlist older than one day is rejected as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel that arrives mid-load wins over
					// a playlist that was read successfully.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Sent for STALE, NOT_FOUND, ERROR_LOADING and a cancellation seen inside
						// loadPlaylist, with the status name telling them apart.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist already loaded; with none there is nothing to
				// expand and the error carries no id.
				Playlist temp = currentPlaylist;
				if (temp != null) {
					String playlistId = temp.id;
					boolean savePlaylist = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a requested save still runs and then
					// fails in savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, temp.id);
					} else if (temp != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the current id, name and description and gets
							// the tracks read from the four string-array resources.
							expander = new Playlist.PlaylistExpander(temp.id, temp.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = temp.description;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel from the main thread during addTracks
					// discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving comes after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Marks the status before savePlaylist reads currentPlaylist; savePlaylist sets
				// SAVING again only when its input is valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist temp = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(temp, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing (everything else is already handled in 'onStartCommand')
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent runs tasks one after another, so
		// a queued CANCEL would only be seen after the task it should stop; the intent is still
		// passed to super and queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
