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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel is
 * handled on the main thread in onStartCommand. Each status change is stored in shared preferences
 * so that other components can poll it with readStatus.
 */
public class Audio487885_PlaylistManager extends IntentService
{
	/**
	 * An <code>android.content.Intent</code> action to load a
	 * {@link Playlist}.
	 */
	private static final String ACTION_LOAD = getActionPrefix() +
		"action.LOAD";
	/**
	 * An <code>android.content.Intent</code> action to expand a
	 * {@link Playlist}.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() +
		"action.EXPAND";
	/**
	 * An <code>android.content.Intent</code> action to save a
	 * {@link Playlist}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() +
		"action.SAVE";
	/**
	 * An <code>android.content.Intent</code> action to cancel the loading or
	 * expansion of a {@link Playlist}.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() +
		"action.CANCEL";

	/**
	 * The <code>android.content.Intent</code> extra key used for the name of the
	 * file where a {@link Playlist} is stored.
	 */
	static final String EXTRA_FILENAME =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME";
	/**
	 * The <code>android.content.Intent</code> extra key used for the identifier
	 * of the current {@link Playlist}.
	 */
	static final String EXTRA_PLAYLIST_ID =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The <code>android.content.Intent</code> extra key used for the status of
	 * the {@link Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>}.
	 */
	static final String EXTRA_STATUS =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS";
	/**
	 * The <code>android.content.Intent</code> extra key used to indicate the
	 * maximum age of a {@link Playlist} as a number of milliseconds.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The <code>android.content.Intent</code> extra key used to indicate the id
	 * of a string array resource that has the files to use for new tracks.
	 */
	static final String EXTRA_FILES_RES_ID =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The <code>android.content.Intent</code> extra key used to indicate the id
	 * of a string array resource that has the titles to use for new tracks.
	 */
	static final String EXTRA_TITLES_RES_ID =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The <code>android.content.Intent</code> extra key used to indicate the id
	 * of a string array resource that has the descriptions to use for new
	 * tracks.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The <code>android.content.Intent</code> extra key used to indicate the id
	 * of a string array resource that has the types of the new tracks.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The <code>android.content.Intent</code> extra key used to indicate if the
	 * playlist should be saved to the file name specified by {@link
	 * #EXTRA_FILENAME} after it has been expanded.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the cached playlist outlives any single service instance and is what
	 * getCurrentPlaylist returns.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because these fields are written on the worker thread and read from the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;

	private volatile boolean cancelled;

	/**
	 * The broadcaster used to send the broadcasts related to this
	 * <code>Audio487885_PlaylistManager</code>. Is instantiated when the service is
	 * created.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates a new <code>Audio487885_PlaylistManager</code>.
	 */
	public Audio487885_PlaylistManager()
	{
		super("Audio487885_PlaylistManager");
	}

	/**
	 * Creates an <code>android.content.Intent</code> to read and load a {@link
	 * Playlist} from persistent storage.
	 *
	 * @param context the context used to create the intent.
	 * @param filename the name of the file where the {@link Playlist} is stored.
	 *
	 * @return an <code>android.content.Intent</code> with the given parameters
	 * stored in the {@link #EXTRA_FILENAME Intent's extra values} and 0 stored
	 * in the {@link #EXTRA_MAX_AGE_MILLISECS Intent's extra value} that
	 * indicates its maximum allowed age in milliseconds.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context,
			Audio487885_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns the staleness check off, so a playlist loaded through this intent is
		// never reported as STALE.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return load;
	}

	/**
	 * Reads and loads a {@link Playlist} from a file.
	 *
	 * @param filename the file name to read the playlist data from.
	 * @param maxAgeMillis the maximum age allowed, in milliseconds, for the
	 * playlist stored in the file. If it  is older than this, the method does
	 * not load the saved playlist and sets the status to {@link
	 * PlaylistStatus#STALE}.
	 *
	 * @return the {@link Playlist} that was read from the file, or
	 * <code>null</code> if none was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist load = null;
		storage = new Playlist.PlaylistLoader();

		if(storage != null)
		{
			try
			{
				long start = System.currentTimeMillis();

				storage.load(this, filename);

				if(!storage.isCancelled() && !storage.hasFailed())
				{
					// Age of the saved data. For example, data saved 90,000,000 ms before start
					// with maxAgeMillis of 86,400,000 gives STALE.
					long elapsed = start - storage.timestamp;

					// A timestamp later than start gives a negative age. That also counts as
					// STALE, but only when maxAgeMillis is positive.
					if(maxAgeMillis > 0 && (elapsed < 0 || elapsed >
						maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						load = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(load);
					}
				}
				else
				{
					setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return load;
	}

	/**
	 * Returns the status reported by an
	 * {@link Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>}
	 * for one of its load, expand or save operations. The method reads the
	 * status from a {@link SharedPreferences} file that any
	 * {@link Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>}
	 * uses to store its status.
	 *
	 * @param context the context used to read the status.
	 *
	 * @return one of the values of the {@link PlaylistStatus
	 * <code>PlaylistStatus</code>} enumeration.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(
				"com.briravio.bangalex.erangel44.Audio487885.PlaylistManager",
				MODE_PRIVATE);

		if(preferences != null && preferences.contains("STATUS"))
		{
			// The stored value must be the name of a current PlaylistStatus constant. If a
			// constant is renamed, valueOf throws on a name stored earlier.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Gets the prefix of the actions of the intents handled and broadcast by
	 * this service.
	 *
	 * @return the prefix used for the actions of this service.
	 */
	public static String getActionPrefix()
	{
		return "com.briravio.bangalex.erangel44.Audio487885.PlaylistManager.";
	}

	/**
	 * Set the playlist that is currently cached and ready to use.
	 *
	 * @param playlist the new {@link Playlist} to cache.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Checks if an {@link
	 * Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>} is currently
	 * {@link PlaylistStatus#EXPANDING expanding} a playlist.
	 *
	 * @param context the context to check the status with.
	 *
	 * @return <code>true</code> if the playlist is being expanded by the
	 * {@link
	 * Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>}, <code>false</code>
	 * otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if an {@link
	 * Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>} is currently
	 * {@link PlaylistStatus#LOADING loading} or {@link
	 * PlaylistStatus#EXPANDING expanding} a playlist.
	 *
	 * @param context the context to check the status with.
	 *
	 * @return <code>true</code> if the playlist is being loaded by the
	 * {@link
	 * Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>}, <code>false</code>
	 * otherwise.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts here, and in isSaving, because an expansion can be followed by a save.
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if an {@link
	 * Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>} is currently
	 * {@link PlaylistStatus#SAVING saving} or {@link
	 * PlaylistStatus#EXPANDING expanding} a playlist.
	 *
	 * @param context the context to check the status with.
	 *
	 * @return <code>true</code> if the playlist is being saved by the
	 * {@link
	 * Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>}, <code>false</code>
	 * otherwise.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates the broadcaster used to send the broadcasts of this service.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any on-going operation.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is never cancelled here. Only reads and writes that belong to a load are
		// stopped.
		if(status != PlaylistStatus.SAVING && storage != null &&
			(storage.isPending() || storage.isRunning()))
		{
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancels an expansion that is still queued or running, so no expanded playlist replaces
		// the cached one after the service is gone.
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the following actions:
	 *
	 * <ul>
	 * <li>{@link #ACTION_LOAD}: calls {@link #loadPlaylist(String, long)}.</li>
	 * <li>{@link #ACTION_SAVE}: calls {@link #savePlaylist(Playlist,
	 * String)}.</li>
	 * <li>{@link #ACTION_EXPAND}: expands the current playlist with the tracks
	 * of the given string array resources and optionally saves it.</li>
	 * <li>{@link #ACTION_CANCEL}: nothing</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 86,400,000 ms, which is 24 hours.
				// createLoadIntent always sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

				// Null and empty file names are rejected before any file access. The error
				// broadcast then carries ERROR_LOADING.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancel overrides even a
					// successful load and reports CANCELLED_LOADING.
					if(cancelled || (storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The cache is updated before the broadcast is sent, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME,
								filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(
							Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS,
							status.name());
						broadcast.putExtra(EXTRA_FILENAME,
							filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;

				if(playlist != null)
				{
					String playlistId = playlist.id;
					// All four ids must name string array resources. A missing extra gives id 0,
					// which getStringArray cannot resolve.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
					String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// Only an empty name disables saving here. A null name still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

					// A cancel that arrived before the expansion started skips the expansion
					// entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if(playlist != null)
					{
						Resources resources = getResources();

						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);

							if(expander != null)
							{
								final String[] files =
									resources.getStringArray(filesId);
								final String[] titles =
									resources.getStringArray(titlesId);
								final String[] descriptions =
									resources.getStringArray(descriptionsId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesId);

								// Copies the description across to the expanded playlist.
								expander.description = playlist.description;

								expanded = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}

					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if(expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
							// Replaces the cache before broadcasting, for the same reason as in
							// the load path.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if(saveAfterExpanding)
						{
							savePlaylist(expanded, filename);

							return;
						}
					}
					else if(!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

				return;
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Extends the regular operation by handling the {@link #ACTION_CANCEL}
	 * action in the intent, in which case it cancels the loading or expansion
	 * of the playlist and stops the service.
	 *
	 * @return the value returned by the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may still be busy. A queued cancel intent
		// would only be handled after the current request, so the flags are set here instead.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if(storage != null)
			{
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if(expander != null)
			{
				expander.cancel();
			}
			stopSelf();

			// The superclass still queues the intent, and onHandleIntent ignores it.
			return super.onStartCommand(intent, flags, startId);
		}
		else
		{
			return super.onStartCommand(intent, flags, startId);
		}
	}

	/**
	 * Saves a {@link Playlist} to a file.
	 *
	 * @param playlist the {@link Playlist} to save.
	 * @param filename the name of the file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Invalid input is reported without touching storage. The error carries ERROR_SAVING and
		// the file name, if any.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);

		if(storage == null)
		{
			return;
		}

		try
		{
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the status of an
	 * {@link Audio487885_PlaylistManager <code>Audio487885_PlaylistManager</code>} to a
	 * {@link SharedPreferences} using the value of the {@link
	 * PlaylistStatus#name() name} of the status. The same
	 * {@link SharedPreferences} file is read by
	 * {@link #readStatus(ContextWrapper)}.
	 *
	 * @param status the code to use for the status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Keeps the instance field and the shared preferences in step, because broadcasts read the
		// field and other components read the preferences.
		this.status = status;
		SharedPreferences preferences =
			getSharedPreferences(
				"com.briravio.bangalex.erangel44.Audio487885.PlaylistManager",
				MODE_PRIVATE);

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message when the current operation finishes with an
	 * error.
	 *
	 * @param filename the name of the file that was referred to in the
	 * operation. If <code>null</code>, no {@link #EXTRA_FILENAME extra value} is
	 * added.
	 * @param playlistId the identifier of the {@link Playlist} that was
	 * referred to in the error. If <code>null</code>, no {@link
	 * #EXTRA_PLAYLIST_ID extra value} is added.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so setStatus must be called before
		// broadcastError.
		error.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
