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

/**
 * An {@link IntentService} subclass for handling various playlist-related tasks in
 * a background service thread.
 *
 */
public class Audio487891_PlaylistManager extends IntentService {
	/**
	 * Action names share the prefix returned by getActionPrefix(); the EXTRA_* keys below use a
	 * different, shorter prefix.
	 */
	public static final String ACTION_LOAD = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day. Used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String PREFS_NAME = "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Never reset; once a cancel arrives, this instance treats all later work as cancelled until
	 * stopSelf ends it.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;

	/**
	 * Convenience method for creating an intent for loading the playlist.
	 * 
	 * @param context
	 *            The current application context.
	 * @param fileName
	 *            The playlist file name.
	 * @return The intent for loading the playlist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio487891_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check, so loads started through this helper never report STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist.
	 * 
	 * @param fileName
	 *            The name of the playlist file.
	 * @param maxAgeMillis
	 *            The maximum age of the file in milliseconds. A zero or negative value indicates no limit.
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist pl = null;
		// Local status shadows the field. UNKNOWN means "nothing to record", so success writes
		// nothing here.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the open call. Example: maxAge 86400000 and a file
				// stamped two days earlier gives age 172800000, which is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader failed or was cancelled without throwing, pl stays null and the
				// status records which.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, is rejected unless there
					// is no limit.
					if (maxAgeMillis <= 0L
							|| (age >= 0L && age <= maxAgeMillis)) {
						pl = loader.getPlaylist(this);
						// FRESH is recorded before AudioService is told about the playlist.
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						status = PlaylistStatus.STALE;
					}
				}
				else {
					status = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException fnfEx) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			if (status != PlaylistStatus.UNKNOWN) {
				writeStatus(status);
			}
		}

		return pl;
	}

	/**
	 * Returns the current status of playlist management.
	 * 
	 * @param context
	 *            The current context.
	 * @return The status of playlist management.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, 0);
		// The stored string must be a PlaylistStatus name, since valueOf rejects anything else;
		// writeStatus only ever stores status.name().
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the common action name prefix for this service.
	 * 
	 * @return The common action name prefix for this service.
	 */
	public static String getActionPrefix() {
		return "com.briravio.bangalex.erangel44.Audio487891.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves the given playlist.
	 * 
	 * @param pl
	 *            The playlist to save.
	 * @param fileName
	 *            The name of the playlist file.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		// A null playlist, or a null or empty file name, falls through to ERROR_SAVING below.
		if (pl != null && fileName != null && !"".equals(fileName)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets a cancel during the save reach this save.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					writeStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
					// Skips the error reporting that follows.
					return;
				}
				catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}

		// Reached on invalid arguments or on an IOException from save.
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Creates a new {@link Audio487891_PlaylistManager} service.
	 */
	public Audio487891_PlaylistManager() {
		super("Audio487891_PlaylistManager");
	}

	/**
	 * Writes the specified status value in shared preferences.
	 * 
	 * @param status
	 *            The status value.
	 */
	private void writeStatus(PlaylistStatus status) {
		// The field is set first so broadcastError reports this value. Preferences let the static
		// readStatus see it from other components.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so a readStatus call straight after sees the new
				// value.
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts a {@link #ACTION_ERROR} intent to send back the current status.
	 * 
	 * @param fileName
	 *            The playlist file name (if any).
	 * @param playListID
	 *            The playlist ID (if any).
	 */
	private void broadcastError(String fileName, String playListID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers write their status before calling, so this is always the outcome being reported.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playListID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playListID);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks if the playlist is currently being expanded.
	 * 
	 * @param context
	 *  The current Context.
	 *
	 * @return True if the playlist is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist is currently being loaded or expanded.
	 * 
	 * @param context
	 *  The current Context.
	 *
	 * @return True if the playlist is being loaded or expanded, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist is currently being saved or expanded.
	 * 
	 * @param context
	 *  The current Context.
	 *
	 * @return True if the playlist is being saved or expanded, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Intents arrive here one at a time on the worker thread; a CANCEL has already acted
			// in onStartCommand.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the file name check, so isLoadingOrExpanding reflects
				// the request at once.
				writeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist pl = loadPlaylist(fileName, maxAgeMillis);
					// Any cancellation ends in CANCELLED_LOADING, even if a playlist was read, and
					// leaves currentPlaylist unchanged.
					if (!cancelled
							&& ((loader == null || !loader.isCancelled()) && (expander == null || !expander
									.isCancelled()))) {
						if (pl != null) {
							if (pl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a completed, uncancelled load.
								currentPlaylist = pl;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast
										.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast
									.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the last status written: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Playlist expandedPL = null;
				String templatePlaylistID = null;
				if (currentPlaylist != null) {
					pl = currentPlaylist;
					templatePlaylistID = pl.id;
					// All four array resource IDs must be supplied; the default 0 is not a valid
					// resource ID.
					int fileNamesArrayRes = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayRes = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayRes = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayRes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing file name does not equal "", so the flag can be true; savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!""
							.equals(playlistFileName) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (!cancelled) {
						if (pl != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it.
								expander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (expander != null) {
									String[] files = resources
											.getStringArray(fileNamesArrayRes);
									String[] titles = resources
											.getStringArray(titlesArrayRes);
									String[] descriptions = resources
											.getStringArray(descriptionsArrayRes);
									String[] trackTypes = resources
											.getStringArray(trackTypesArrayRes);
									// The expanded playlist takes its metadata from the template.
									expander.description = pl.description;
									expandedPL = expander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}

					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces currentPlaylist.
					if ((expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistID);
					}
					else if (expandedPL != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(expandedPL);
						if (expandedPL != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPL;
							broadcast
									.putExtra(EXTRA_PLAYLIST_ID,
											expandedPL.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, moving status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPL, playlistFileName);
						}
					}
					else if (!cancelled) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistID);
					}
				}
				else {
					// There is nothing to expand without a loaded playlist.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here...
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// onDestroy then cancels any loader or expander still pending or running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
