/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read progress from any context. The static currentPlaylist
 * links the actions: a successful load or expand stores it, and EXPAND and SAVE read it, so a load
 * or setCurrentPlaylist must come first. CANCEL is handled in onStartCommand, which flags the
 * running loader or expander and stops the service.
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

public class Audio487559_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread to
	 * decide whether a save is in progress.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread while the worker may still be inside load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a CANCEL intent sets this and nothing clears it, so once it is set, every later LOAD or
	 * EXPAND handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and every instance shares it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio487559_PlaylistManager() {
		super("Audio487559_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The maximum age of 0 is read by load as no limit, so the saved playlist is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio487559_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load is fresh. Cancelled, failed, stale, missing or
	 * unreadable loads return null. A cancelled load leaves the status to the caller.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
		        // The start time is taken before loading, so the age check measures the saved
		        // timestamp against when this request began.
		        final long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled()) {
					if(!loader.hasFailed()) {
				        final long lastLoadTimeMillis = loader.timestamp;
				        // Example: with the one-day default of 86,400,000 ms, a playlist stamped
				        // two days earlier gives 172,800,000 ms and is STALE. A timestamp later
				        // than the start gives a negative difference and is also STALE unless the
				        // limit is off.
				        final long timeDifferenceMillis = startTimeMillis-lastLoadTimeMillis;
				        // a non-positive maximum age accepts a playlist of any age
				        if(maxAgeMillis<=0 || (timeDifferenceMillis>=0 && timeDifferenceMillis<=maxAgeMillis)) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService learns of the playlist before onHandleIntent sends the
							// loaded broadcast.
							AudioService.onPlaylistLoaded(playlist);
				        } else {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch(FileNotFoundException fex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX without its trailing dot, the same
		// file setStatus writes.
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(STATUS_KEY)) {
				// The stored value is an enum constant name written by setStatus; without the key,
				// UNKNOWN is returned.
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void save(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename ends as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if(playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader goes into the shared field. Because status is SAVING, onDestroy
			// leaves it running instead of marking it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is recorded before the broadcast, so receivers that call getStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(intent);
				} catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the error status first; a
	 * null filename or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if(playlistID != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return status==PlaylistStatus.LOADING
				|| status==PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, so isLoading and isSaving are both true during an
		// expand.
		return status==PlaylistStatus.SAVING
				|| status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Any pending or running loader is marked cancelled,
		// and any pending or running expander is cancelled either way.
		if(status!=PlaylistStatus.SAVING) {
			if(loader!=null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one after another on the worker thread; a null intent is ignored.
		if(intent!=null) {
			final String action = intent.getAction();
			if(LOAD_ACTION.equals(action)) {
				// LOADING is recorded before the filename check, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				if(filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = load(filename, maxAgeMillis);
					// Cancellation is checked before the result, because load returns null on
					// cancel without setting a status. The cancel can come from a CANCEL intent or
					// from onDestroy marking the loader.
					if(cancelled
							|| (loader!=null && loader.isCancelled())
							|| (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before sending, so receivers can read it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							localIntent.putExtra(FILENAME_EXTRA, filename);
							localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status load left: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(STATUS_EXTRA, status.name());
						localIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if(EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the last load, expand or setCurrentPlaylist
				// left; with none, it fails as ERROR_EXPANDING.
				final Playlist partialPlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistID = null;
				if(partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistID = partialPlaylist.id;
					// Each id must name a string-array resource; the four arrays are passed to
					// addTracks side by side.
					final int filesID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A save needs the extra set to true and a filename other than the empty
					// string. A missing filename still passes here and then ends in save as
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if(partialPlaylist != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesID);
								final String[] titles = resources.getStringArray(titlesID);
								final String[] descriptions = resources.getStringArray(descriptionsID);
								final String[] trackTypes = resources.getStringArray(trackTypesID);
								expander.description = partialPlaylist.description;
								Playlist expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								playlist = expandedPlaylist;
							}
						}
					}
					// When the cancelled flag was already reported above, the playlist is null and
					// the !cancelled test stops a second error broadcast.
					if(expander==null || !expander.isCancelled()) {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told and currentPlaylist is stored before the
							// expanded broadcast, and only then does the optional save run.
							AudioService.onPlaylistExpanded(playlist);
							if(playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
							if(saveAfterExpanding) {
								save(playlist, filename);
							}
						} else if(!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if(SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE uses the static current playlist; save rejects a null playlist or filename
				// as ERROR_SAVING.
				save(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if(CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here, on the main thread and at once, because the onHandleIntent queue would
			// reach the cancel only after the current request had finished.
			if(CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again unless a save is in progress.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued through super and reaches onHandleIntent, which does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Besides building the action names, this prefix without its final dot names the preferences
	 * file that holds the status.
	 */
	static final String ACTION_PREFIX = "com.briravio.bangalex.erangel44.Audio487559.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.briravio.bangalex.erangel44.PlaylistManager.extra.";
	static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	static final String STATUS_KEY = "STATUS";

}
