/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. The result is kept in a static field that outlives any one service instance. Progress is
 * recorded as a status name persisted in SharedPreferences, so the static helpers can report it to
 * other components. Outcomes go out as local broadcasts named with the shared action prefix. LOAD
 * passes through loadPlaylist and its file-age check; EXPAND builds a new playlist from the
 * current one plus four string-array resources and may save it; SAVE writes the current playlist.
 * CANCEL is handled in onStartCommand on the main thread, which flags the live loader and expander
 * and stops the service.
 */
package com.briravio.bangalex.erangel44;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487897_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every success and error broadcast goes through this instance, so receivers
     * must register with the LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist survives service restarts. It is set after a successful LOAD or
     * EXPAND or through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Status of the playlist.
     *
     * @see Audio487897_PlaylistManager#readStatus(ContextWrapper)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read and cancel them. A new loader replaces the old one for each load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Audio487897_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio487897_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the age check in
     * loadPlaylist; without that extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD"
                , null, context, Audio487897_PlaylistManager.class);

        loadIntent.putExtra("com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME", filename);

        //Zero means always load
        loadIntent.putExtra("com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Load playlist file.
     *
     * @param filename The name of the file to use.
     * @param maxAgeMillis The maximum age of the file to load in milliseconds.
     * @return The Playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load starts, so a CANCEL arriving mid-load can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the file age is measured from when the request started
                // rather than when reading finished.
                long start = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null without setting a status, which the caller then
                // sets; a failed one returns null as ERROR_LOADING.
                if (loader.isCancelled()) {
                    return null;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // For example, start 100000 and a timestamp of 40000 give an age of 60000 ms,
                // which a one-day limit of 86400000 accepts.
                long fileAge = start - loader.timestamp;

                if (maxAgeMillis > 0) {
                    // A negative age means the stored timestamp is later than the request start;
                    // it is rejected as STALE, the same as a file that is too old.
                    if (fileAge < 0 || fileAge > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }
                }

                Playlist playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before returning; onHandleIntent then stores the playlist
                // in the static field and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                // The status is left as the reason, and onHandleIntent copies it into the
                // PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Get current status of the playlist.
     *
     * @param context
     *            The Context.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when there are no preferences or no STATUS key, for example before
        // any request has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.briravio.bangalex.erangel44.Audio487897.PlaylistManager"
                , Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a string that is not a
                // PlaylistStatus name; setStatus only ever stores status.name().
                status = PlaylistStatus.valueOf(prefs.getString("STATUS"
                        , PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        // Both the incoming actions and the outgoing broadcast names are built from this prefix,
        // so senders and receivers must use the same string.
        return "com.briravio.bangalex.erangel44.Audio487897.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to file.
     *
     * @param playlist The Playlist.
     * @param filename The name of the file to use.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null) {
            if (filename != null && !filename.equals("")) {
                setStatus(PlaylistStatus.SAVING);

                //Wrap the playlist for writing
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader == null) {
                    return;
                }

                try {
                    // The loader field now holds this save wrapper; onDestroy leaves it alone
                    // while the status is SAVING.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(
                            "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // This is the only path that skips the ERROR_SAVING tail below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a missing playlist, a bad filename or an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds broadcastError and the NOT_LOADED extra, and the persisted copy
        // is what readStatus returns to other components.
        this.status = status;

        //Update persistent status

        SharedPreferences prefs = getSharedPreferences(
                "com.briravio.bangalex.erangel44.Audio487897.PlaylistManager"
                , Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit blocks until the value is written, which is acceptable here because
                // setStatus runs on the worker thread or in onDestroy.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling this. Filename and playlist ID are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS"
                , status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME"
                    , filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra("com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID"
                    , playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before it delivers any intent, so broadcastManager is set
        // before onHandleIntent can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so destroying the service
        // does not cancel a save in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())  {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the extras are checked, so readStatus reports it
                // even when the filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME");

                // When the extra is absent the limit defaults to AlarmManager.INTERVAL_DAY;
                // createLoadIntent passes 0 to disable the check.
                long maxAgeMillis = intent.getLongExtra(
                        "com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS"
                        , AlarmManager.INTERVAL_DAY);

                // A null or empty filename is reported as ERROR_LOADING without attempting a read.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename
                            , maxAgeMillis);

                    // Cancellation is tested before the result, so a cancelled run reports
                    // CANCELLED_LOADING even though loadPlaylist set no status for it.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            // The static field is assigned before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(
                                    "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME", filename);

                            broadcastIntent.putExtra(
                                    "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation leaves the reason in status, as set
                        // by loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // STATUS tells receivers why loading stopped: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(
                                "com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean save = false;

                // This local copy keeps the pre-expansion playlist. It supplies fromPlaylistID, even
                // after the static field is replaced.
                Playlist currentPlaylist = Audio487897_PlaylistManager.currentPlaylist;

                // Expansion needs an existing playlist; without one it broadcasts ERROR_EXPANDING
                // with neither a filename nor an ID.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {
                    String fromPlaylistID = currentPlaylist.id;

                    // All four IDs must be sent. With the default 0, getStringArray below throws
                    // Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(
                            "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra(
                            "com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra(
                            "com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra(
                            "com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra(
                            "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME");

                    // Saving is considered only when the filename is not the empty string. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist newPlaylist = null;

                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL can call
                            // expander.cancel() while tracks are being added.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id
                                    , currentPlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);



                                // The id and name go to the constructor, and the description is
                                // copied separately.
                                expander.description = currentPlaylist.description;


                                newPlaylist = expander.addTracks(files, titles
                                        , descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, using the pre-expansion ID from
                    // fromPlaylistID.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, fromPlaylistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the static field is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            Audio487897_PlaylistManager.currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(
                                    "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);

                            //savePlaylist sets status and broadcasts if status
                            // is ERROR_SAVING.
                        }
                    } else if (!cancelled) {
                        // Reached when no playlist was built without a cancel, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, fromPlaylistID);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Takes the static playlist; if nothing has been loaded, savePlaylist receives
                // null and reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(
                        "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                //Nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here on the main thread. onHandleIntent handles intents in order,
            // so it would only see this one after the running job had finished.
            if ((getActionPrefix() + "action.CANCEL").equals(
                    intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    // Setting the loader state directly is what makes loader.isCancelled() true
                    // for loadPlaylist and onHandleIntent.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The service stops once the queue allows, and onDestroy repeats the cancellation
                // for any loader or expander still running or pending.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, which reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
