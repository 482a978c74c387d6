package com.briravio.bangalex.erangel44;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each LOAD, EXPAND and SAVE intent one at a time on a single worker thread.
 * CANCEL is handled in onStartCommand on the main thread instead, so it can reach work that is
 * already running.
 */
public class Audio487895_PlaylistManager extends IntentService {

	public static final String BROADCAST_ERROR = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_LOAD = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.action.SAVE";

	/**
	 * The status is kept in SharedPreferences under this name so the static isXxx helpers can read
	 * it without a reference to the running service.
	 */
	private static final String PREFERENCES_NAME = "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	//used to broadcase intents
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	//what the service is currently doing
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//set to true when cancelling has been requested
	private volatile boolean cancelled;

	//set while loading or saving
	private volatile Playlist.PlaylistLoader loader;

	//set while expanding
	private volatile Playlist.PlaylistExpander expander;

	//the most recently loaded or expanded playlist
	private static Playlist loadedPlaylist;

	public Audio487895_PlaylistManager() {
		super("Audio487895_PlaylistManager");
	}

	/**
	 * Creates Intent to load a specific playlist file.
	 * @param context the context to get resources from
	 * @param filename the resource name / file path of the playlist to load
	 * @return Intent to request the loading of the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so loads requested through this
		// method never go stale. Intents without this extra fall back to one day in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a specified playlist instance, optionally expiring it if too old.
	 * @param filename the filename to recognize the object after it is read
	 * @param maxAgeMillis the maximum number of milliseconds this object can be old
	 * and still be restored before returning null.  Set to 0 to ignore age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can mark the load cancelled from the
		// main thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// The time is taken before reading, so the age is measured from when the request
				// started and not after a slow read.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				// A cancelled or paused load returns null with the status that tells which.
				// onHandleIntent then uses the cancel flags to choose between CANCELLED_LOADING
				// and a not-loaded broadcast.
				if(loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return result;
				}

				// A negative age means the stored timestamp is later than now, and that also
				// counts as stale. Example: with a max age of 86400000 and a file saved 90000000
				// ms ago, the status becomes STALE and null is returned.
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);

			} catch (FileNotFoundException fnfe) {
				// NOT_FOUND is kept apart from other read errors so receivers can tell them apart
				// through EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * returns the status of this service
	 * @param context context needed to read status from file
	 * @return the status of this manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// UNKNOWN if nothing has been stored yet. A stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * This equals PREFERENCES_NAME followed by a dot.
	 */
	public static String getPreferencesPrefix() {
	    return "com.briravio.bangalex.erangel44.Audio487895.PlaylistManager.";
	}

	/**
	 * sets the playlist that has been loaded in the last request
	 * @param playlist the loaded playlist, or null if none
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

    	// Nothing is written for a null playlist or a null or empty filename. The failure is
    	// reported as ERROR_SAVING.
    	if (playlist == null
    			|| filename == null
    			|| "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field, so a CANCEL that arrives during the save can mark it
		// cancelled. onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {

			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			//Broadcast action to indicate the playlist was saved
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);

		} catch (IOException ioe) {
			ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }

	/**
	 * sets the status of this manager
	 * @param statusToSet the new manager status
	 */
	private void setStatus(PlaylistStatus statusToSet) {

		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		status = statusToSet;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(KEY_STATUS, statusToSet.name());
				prefsEd.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		//Broadcast action to indicate an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so setStatus has to come before broadcastError, as it
		// does at every call.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * returns the most recently loaded or expanded playlist
	 * or null if none have been loaded yet
	 * @return the last loaded or expanded playlist, or null if none
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicates whether the PlaylistManager is expanding a playlist
	 * @param context a child of the context used to construct the PlaylistManager.
	 * @return true if the PlaylistManager is expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, not the field. The value can therefore be left
		// over from an earlier run of the service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Indicates whether the PlaylistManager is loading or expanding a playlist
	 * @param context a child of the context used to construct the PlaylistManager.
	 * @return true if the PlaylistManager is loading or expanding, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	/**
	 * Indicates whether the PlaylistManager is saving or expanding a playlist
	 * @param context a child of the context used to construct the PlaylistManager.
	 * @return true if the PlaylistManager is saving or expanding, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Only a loader that is not saving is marked cancelled here.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		return;
		    		
		    	} else {
		    		
		    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// A null result is reported as cancelled only when a cancel flag is set.
		    		// Otherwise PLAYLIST_NOT_LOADED carries the status, which may be STALE,
		    		// NOT_FOUND or ERROR_LOADING.
		    		if(!cancelled && (loader == null || !loader.isCancelled()) 
		    				&& (expander == null || !expander.isCancelled())) {
			    		
			    		if (playlist != null) {
				    		if(playlist != null) {
				    			//Broadcast action to indicate the playlist was loaded
				    			Intent playlistLoadedIntent = new Intent();
				    			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The static field is set before broadcasting, so receivers
				    			// calling getLoadedPlaylist see this playlist.
				    			loadedPlaylist = playlist;
				    			playlistLoadedIntent.putExtra(Audio487895_PlaylistManager.EXTRA_FILENAME, filename);
				    			playlistLoadedIntent.putExtra(Audio487895_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				    			broadcastManager.sendBroadcast(playlistLoadedIntent);
				    		}
				    		
		    			} else {
    		    	        
    			    		//Broadcast action to indicate the playlist was not loaded
    	    				Intent playlistNotLoadedIntent = new Intent();
    	    				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    	    				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    	    				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    		    	        
		    			}

		    		} else {

			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    		
		    		}
		    		
		    	}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the most recently loaded playlist. With none loaded, the
				// result is ERROR_EXPANDING with no id.
				Playlist playlist = loadedPlaylist;
				if(playlist != null) {
					String playlistID = playlist.id;
					
					// All four resource IDs must be supplied, because an absent extra gives 0 and
					// 0 is not a valid resource ID for getStringArray.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here. A null filename passes this check
					// and is rejected later in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] filesToExpand = null;
					String[] titlesToExpand = null;
					String[] descriptionsToExpand = null;
					String[] trackTypesToExpand = null;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the expand before any expander
					// is built.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
						
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if(expander != null) {
								
								filesToExpand = res.getStringArray(filesResID);
								titlesToExpand = res.getStringArray(titlesResID);
								descriptionsToExpand = res.getStringArray(descriptionsResID);
								trackTypesToExpand = res.getStringArray(trackTypesResID);
								
								// Carries the description over from the loaded playlist.
								expander.description = playlist.description;

								expandedPlaylist = expander.addTracks(filesToExpand, titlesToExpand, 
										descriptionsToExpand, trackTypesToExpand)
										.build();
								
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
		    		if(expander == null || !expander.isCancelled()) {
			    		if (expandedPlaylist != null) {
			        		setStatus(PlaylistStatus.EXPANDED);
			        		AudioService.onPlaylistExpanded(expandedPlaylist);

			        		if (expandedPlaylist != null) {
			
			        			//Broadcast action to indicate the playlist was expanded
			        			Intent playlistExpandedIntent = new Intent();
			        			playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// Replacing the static playlist means a later SAVE without
			        			// expanding writes the expanded version.
			        			loadedPlaylist = expandedPlaylist;
			        			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        			broadcastManager.sendBroadcast(playlistExpandedIntent);
			        		}
			    			
			    			if (saveAfterExpanding) {

			    				// Runs in the same intent after the EXPANDED broadcast, so the
			    				// final status is SAVED or ERROR_SAVING.
			    				savePlaylist(expandedPlaylist, filename);
			    			}
			    		} else if(!cancelled) {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				    		broadcastError(null, playlistID);
			    		}
		    		} else {
		
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistID);
		    		}
		    		
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static loadedPlaylist. If nothing is loaded, the result
				// is ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The cancel flag, loader and expander are volatile, so the worker thread sees this
		// change. cancelled stays true for the rest of this service instance. The CANCEL intent is
		// still queued by super and matches no action in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
