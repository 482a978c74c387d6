/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent action, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus in the status field and in private shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read progress from any context. The last
 * loaded or expanded playlist is kept in the static lastPlaylist, which EXPAND and SAVE requests
 * work on, so a load or setLastPlaylist call has to come first. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets the volatile flags and loader or expander state
 * that the worker checks after each step.
 */
package com.briravio.bangalex.erangel44;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.briravio.bangalex.erangel44.Playlist.PlaylistExpander;
import com.briravio.bangalex.erangel44.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio487880_PlaylistManager extends IntentService {
    /**
     * Action names are built from getPrefix(), while extra keys are spelled out in full; receivers
     * must match the exact action string.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";

    private static final String EXTRA_FILENAME =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 or less turns the staleness check in loadPlaylist off; when the extra is
     * absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * When true, EXPAND saves the expanded playlist to the EXTRA_FILENAME file afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    /**
     * Carries a PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the shared preferences holding the persisted status.
     */
    private static final String PREFERENCES_NAME =
            "com.briravio.bangalex.erangel44.Audio487880.PlaylistManager";

    /**
     * The stored value is a PlaylistStatus constant name, written by setStatus and parsed back by
     * getStatus.
     */
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue drains.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it on each load or save.
     */
    private volatile PlaylistLoader loader;

    /**
     * Replaced on each expansion by the worker and read from the main thread for cancellation.
     */
    private volatile PlaylistExpander expander;

    /**
     * Current processing status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and not cleared in this class, so any later LOAD or EXPAND
     * handled by the same instance takes its cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * Creates an {@link IntentService} instance.
     *
     * Used to name the worker thread, important only for debugging.
     */
    public Audio487880_PlaylistManager() {
        super("Audio487880_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, so the file is accepted however old it is; the one-day
     * default applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio487880_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the given file; returns null if it could not be
     * loaded or is older than the given maximum age (when positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the age computed below does not include how long the load
                // itself takes.
                long currentTimeInMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null with the status of a cancelled or failed load.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                if (maxAgeMillisecs > 0L) {
                    long lastModifiedInMillisecs = loader.timestamp;
                    long ageInMillisecs =
                            currentTimeInMillisecs - lastModifiedInMillisecs;
                    // Example: with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000 ms
                    // before the start time, the age exceeds the limit and the result is STALE; a
                    // timestamp later than the start time gives a negative age, also STALE.
                    if ((ageInMillisecs < 0L) || (ageInMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                // FRESH is set only once the playlist is built, and AudioService is told before
                // onHandleIntent broadcasts it.
                result = loader.getPlaylist(Audio487880_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND; this catch must precede the IOException one,
                // which would otherwise absorb it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Retrieve persisted status if any.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored; valueOf throws
        // IllegalArgumentException for a string that is not a constant name, so only setStatus
        // should write this key.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) &&
                sharedPreferences.contains(
                        PREFERENCE_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString(
                            PREFERENCE_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Used by static field initializers, so it must not depend on instance state.
     */
    public static String getPrefix() {
        return "com.briravio.bangalex.erangel44.Audio487880.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE requests use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist, such as a SAVE with nothing in lastPlaylist, or a null or empty
        // filename is reported as ERROR_SAVING without touching storage.
        if ((playlist == null) ||
                (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onDestroy sees the save; it skips cancelling the loader while the
        // status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Audio487880_PlaylistManager.this, filename);
                // SAVED is persisted before the broadcast, so receivers that call getStatus
                // already see it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates internal status and persists it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // commit() writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows it.
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS,
                        playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers must set the failing status first;
     * filename and playlistId extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These read the persisted status, not the field, so they work without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus prefsPlaylistStatus = getStatus(context);
        return (prefsPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus prefsPlaylistStatus = getStatus(context);
        // EXPANDING counts as loading and as saving, so during an expansion isExpanding, isLoading
        // and isSaving are all true.
        return ((prefsPlaylistStatus == PlaylistStatus.LOADING) ||
                (prefsPlaylistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus prefsPlaylistStatus = getStatus(context);
        return ((prefsPlaylistStatus == PlaylistStatus.SAVING) ||
                (prefsPlaylistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any onHandleIntent, so every broadcast path can rely
        // on this being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so the save can finish; a pending or running
        // expander is cancelled either way.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called sequentially by the system as work's received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its single worker thread, one intent at a time, so queued
        // requests run in the order they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(
                            filename, maxAgeMillisecs);
                    // The cancel flag or a cancelled loader overrides whatever status loadPlaylist
                    // set, turning it into CANCELLED_LOADING with an error broadcast; the expander
                    // checked here is whichever one an earlier EXPAND left.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers reacting to
                                // PLAYLIST_LOADED can fetch it with getLastPlaylist.
                                lastPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // The status extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands whatever lastPlaylist holds, not a playlist named by the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    // Captured up front for the error broadcasts below.
                    final String playlistId = playlist.id;
                    // Callers must supply all four resource ids; the default 0 is not a valid
                    // resource id, and getStringArray would then throw
                    // Resources.NotFoundException, which this method does not catch.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // saveIt needs the flag plus a filename other than the empty string; a null
                    // filename passes this test because "".equals(null) is false, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveIt = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while tracks are being added.
                                expander = new PlaylistExpander(
                                        playlist.id,
                                        playlist.name);
                                if (expander != null) {
                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expandedPlaylist = expander.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // A cancelled expander takes priority over any built result; a null result
                    // with the cancel flag clear counts as ERROR_EXPANDING.
                    if ((expander != null) &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which replaces lastPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveIt) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded or set in lastPlaylist yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds when this intent is reached, after any earlier
                // queued requests have finished.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request; stopSelf then asks the system to stop the
        // service.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
