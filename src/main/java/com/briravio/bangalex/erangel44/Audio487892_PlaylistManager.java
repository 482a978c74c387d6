/*
 * Runs playlist work on a background queue of intents: load reads a playlist file and checks its
 * age, expand rebuilds the current playlist from four string-array resources, and save writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so other components can check progress through the static readStatus helpers.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The
 * playlist is held in a static field that load and expand fill on success and that expand and save
 * read.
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

public class Audio487892_PlaylistManager extends IntentService {

	/**
	 * Each load and save call replaces it, and onStartCommand and onDestroy reach it from the main
	 * thread to mark it cancelled, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand on the main thread, and read by the worker
	 * thread in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives a service instance that stops between intents.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	private static final String preferencesFile = "com.briravio.bangalex.erangel44.Audio487892.PlaylistManager";
	private static final String extra_prefix =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.";
	private static final String action_prefix =
		"com.briravio.bangalex.erangel44.Audio487892.PlaylistManager.action.";
	private static final String broadcast_prefix =
		"com.briravio.bangalex.erangel44.Audio487892.PlaylistManager.broadcast.";

	public static final String ACTION_LOAD_PLAYLIST = action_prefix + "LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = action_prefix + "EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = action_prefix + "SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = action_prefix + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = broadcast_prefix + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		broadcast_prefix + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = broadcast_prefix + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = broadcast_prefix + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = broadcast_prefix + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = extra_prefix + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = extra_prefix + "FILENAME";
	public static final String EXTRA_STATUS = extra_prefix + "STATUS";

	/**
	 * Private, so among the shown code only loadIntent sets it, to 0; an intent without it gets
	 * the one-day default in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = extra_prefix + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extra_prefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "TRACK_TYPES_RES_ID";

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio487892_PlaylistManager () {
		super ("Audio487892_PlaylistManager");

	} // PlaylistManager


	/**
	 * Builds a load request for this service with the age limit set to 0, so the file is accepted
	 * however old its timestamp is.
	 */
	static Intent loadIntent (Context context, String filename) {
		Intent intent = new Intent (
			ACTION_LOAD_PLAYLIST, null, context, Audio487892_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	} // loadIntent


	/**
	 * Returns the playlist only when the load finished without cancel or failure and passed the
	 * age check; every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader ();
		Playlist playlist = null;

		if (null != loader) {
			try {
				long loadStartTimeMillis = System.currentTimeMillis ();
				loader.load(this, filename);

				if (!loader.isCancelled () && !loader.hasFailed ()) {
					// Age is measured from when loading began, not from when it ended.
					long ageMillis = loadStartTimeMillis - loader.timestamp;

					// With the one-day default of 86400000 ms, a timestamp two days old gives an
					// age of 172800000 and is STALE; a timestamp later than the start gives a
					// negative age and is stale too; a limit of 0 skips the check.
					if (
						(maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus (PlaylistStatus.STALE);

					} else {
						playlist = loader.getPlaylist(this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);

					} // if
				} else {
					setStatus (loader.isCancelled () ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);

				} // if

			} catch (FileNotFoundException fnfe) {
				setStatus (PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);

			} // try
		} // if

		return playlist;

	} // loadPlaylist


	/**
	 * Returns the status last written by setStatus, or UNKNOWN when none was ever written; it
	 * needs only a context, not a running service.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences (preferencesFile, 0);

		if ((null != prefs) && prefs.contains (PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of an
			// enum constant.
			status = PlaylistStatus.valueOf (prefs.getString (
				PREFS_STATUS, PlaylistStatus.UNKNOWN.name ()));

		} // if

		return status;

	} // readStatus


	public static String getActionPrefix () {
		return "com.briravio.bangalex.erangel44.Audio487892.PlaylistManager.";

	} // getActionPrefix


	static void setCurrentPlaylist (Playlist value) {
		currentPlaylist = value;
	} // setCurrentPlaylist


	/**
	 * A null playlist or a null or empty filename skips the save and falls through to the error
	 * path below, as does an IOException from the loader.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && !"".equals (filename)) {
			setStatus (PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader (playlist);

			if (null == loader) {
				return;
			} // if

			try {
				loader.save(this, filename);
				setStatus (PlaylistStatus.SAVED);

				Intent intent = new Intent ();
				intent.setAction (BROADCAST_PLAYLIST_SAVED);
				intent.addCategory (Intent.CATEGORY_DEFAULT);
				intent.putExtra (EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast (intent);

				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace ();

			} // try
		} // if

		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);

	} // savePlaylist


	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences (preferencesFile, 0);

		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit ();

			if (null != editor) {
				editor.putString (PREFS_STATUS, status.name ());
				editor.commit ();
			} // if
		} // if

	} // setStatus


	/**
	 * Filename and playlist id are added only when non-null, so receivers must expect either to be
	 * missing.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name ());

		if (null != filename) {
			intent.putExtra (EXTRA_FILENAME, filename);
		} // if

		if (null != playlistId) {
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		} // if

		broadcastManager.sendBroadcast (intent);

	} // broadcastError


	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	} // getCurrentPlaylist


	static boolean isExpanding (ContextWrapper context) {
		return (readStatus (context) == PlaylistStatus.EXPANDING);
	} // isExpanding


	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);

		// EXPANDING counts as loading here and as saving in isSaving, since an expand request may
		// end by saving its result.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	} // isLoading


	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	} // isSaving


	@Override
	public void onCreate () {
		super.onCreate ();
		// savePlaylist and broadcastError use this manager, so they depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance (this);

	} // onCreate


	@Override
	public void onDestroy () {
		// While status is SAVING the loader is left alone; otherwise a pending or running loader
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isPending () || loader.isRunning ())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			} // if
		} // if

		if ((null != expander) && (expander.isPending () || expander.isRunning ())) {
			expander.cancel ();
		} // if

		super.onDestroy ();

	} // onDestroy


	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (null != intent) {
			String action = intent.getAction ();

			if (ACTION_LOAD_PLAYLIST.equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra (
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without creating a loader.
				if ((null == filename) || "".equals (filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);

				} else {
					Playlist playlist = loadPlaylist (filename, maxAgeMillis);

					// Even a loaded playlist is dropped if a cancel arrived meanwhile; it is
					// reported as CANCELLED_LOADING and currentPlaylist keeps its old value.
					if (!cancelled &&
						((null == loader) || !loader.isCancelled ()) &&
						((null == expander) || !expander.isCancelled ())) {
						if (null != playlist) {
							if (null != playlist) {
								Intent broadcastIntent = new Intent ();
								broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra (EXTRA_FILENAME, filename);
								broadcastIntent.putExtra (
									EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast (broadcastIntent);

							} // if
						} else {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// status holds the reason set in loadPlaylist, such as STALE,
							// NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING.
							broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
							broadcastIntent.putExtra (EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast (broadcastIntent);

						} // if
					} else {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);

					} // if
				} // if
			} else if (ACTION_EXPAND_PLAYLIST.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// If nothing has been loaded yet, the request ends with ERROR_EXPANDING and an
				// error broadcast with no filename or id.
				Playlist inputPlaylist = currentPlaylist;

				if (null != inputPlaylist) {
					String playlistId = inputPlaylist.id;

					Resources resources = null;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra (EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so with the save flag
					// set the save is tried and ends in ERROR_SAVING inside savePlaylist.
					boolean savePlaylist = !"".equals (filename) &&
						intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, inputPlaylist.id);

					} else if (null != inputPlaylist) {
						resources = getResources ();

						if (null != resources) {
							expander = new Playlist.PlaylistExpander (
								inputPlaylist.id, inputPlaylist.name);

							if (null != expander) {
								String[] files = resources.getStringArray (filesResId);
								String[] titles = resources.getStringArray (titlesResId);
								String[] descriptions =
									resources.getStringArray (descriptionsResId);
								String[] trackTypes = resources.getStringArray (trackTypesResId);
								expander.description = inputPlaylist.description;
								// The new playlist takes the input's id, name and description,
								// with tracks built from the four arrays.
								playlist = expander.addTracks (files, titles, descriptions, trackTypes).build ();

							} // if
						} // if
					} // if

					// A cancel that reached the expander takes precedence over a built playlist,
					// so nothing is published or saved.
					if ((null != expander) && expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);

					} else if (null != playlist) {
						setStatus (PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, which currentPlaylist
						// becomes too.
						AudioService.onPlaylistExpanded (playlist);

						if (null != playlist) {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (broadcastIntent);

						} // if

						if (savePlaylist) {
							savePlaylist (playlist, filename);

						} // if
					} else if (!cancelled) {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);

					} // if
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);

				} // if
			} else if (ACTION_SAVE_PLAYLIST.equals (action)) {
				// SAVING is set here and again inside savePlaylist; the playlist saved is whatever
				// currentPlaylist holds at this moment.
				setStatus (PlaylistStatus.SAVING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (currentPlaylist, filename);

			} else if (ACTION_CANCEL_PLAYLIST.equals (action)) {
				// cancelling is handled in onStartCommand

			} // if
		} // if

	} // onHandleIntent


	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, so the cancel reaches a
		// request already running on the worker thread instead of waiting behind it in the queue.
		if ((null != intent) && ACTION_CANCEL_PLAYLIST.equals (intent.getAction ())) {
			cancelled = true;

			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			} // if
			if (null != expander) {
				expander.cancel ();

			} // if

			// After stopSelf the cancel intent still goes to the superclass and is queued, where
			// onHandleIntent does nothing with it.
			stopSelf ();

		} // if

		return super.onStartCommand (intent, flags, startId);

	} // onStartCommand


} // Audio487892_PlaylistManager
