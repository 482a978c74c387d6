/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. It reports each
 * result to in-process listeners through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in the `status` field and in private SharedPreferences, so the static
 * helpers can read progress from any context. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and ACTION_EXPAND and ACTION_SAVE read it. A cancel is
 * handled in onStartCommand on the main thread, where it flags the live loader and expander while
 * the worker may still be busy with an earlier intent.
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

public class Audio487899_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix; getActionPrefix exposes it so
     * receivers can build matching filters.
     */
    private static final String ACTION_PREFIX=
            "com.briravio.bangalex.erangel44.Audio487899.PlaylistManager.";
    /**
     * Name of the preferences file whose single "STATUS" key saveStatus writes and readStatus
     * reads.
     */
    private static final String PREFS_NAME=
            "com.briravio.bangalex.erangel44.Audio487899.PlaylistManager";
    private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";

    /**
     * Extra keys use a prefix without "Audio487899", unlike the actions, so senders and receivers
     * must use these constants rather than ACTION_PREFIX.
     */
    private static final String EXTRA_STATUS=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING=
            "com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR=
            ACTION_PREFIX+"broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED=
            ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED=
            ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED=
            ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED=
            ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

    /**
     * Obtained in onCreate; every result and error goes out through it, so the broadcasts stay
     * inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so that it outlives one service instance; an expand or save started by a later intent
     * works on whatever the last load or expand stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write the loader's state on the main thread
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set to true, by ACTION_CANCEL in onStartCommand; this class never clears it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to saveStatus; broadcastError and the not-loaded broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio487899_PlaylistManager() { super("Audio487899_PlaylistManager"); }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist= playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent= new Intent(ACTION_LOAD, null, context,
                                  Audio487899_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the limit is above zero; an intent without this extra would get one day instead.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read and passed the age check; on null, the status
     * it saved (STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING) tells the caller why. The
     * loader is kept in a field so that a cancel from the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {
        Playlist playlist= null;

        loader= new Playlist.PlaylistLoader();

        if (null==loader) {
            return playlist;
        }

        PlaylistStatus loaderStatus;

        try {
            // The clock is read before the load, so time spent reading the file does not count
            // toward the age.
            long currentTime= System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed read returns with the status that tells which
            if (loader.isCancelled() || loader.hasFailed()) {
                saveStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with maxAge 86,400,000 and a timestamp taken 90,000,000 ms before
            // currentTime, age exceeds the limit and the result is STALE; a timestamp ahead of the
            // clock gives a negative age and is also STALE.
            long age= currentTime-loader.timestamp;
            if (maxAgeMilliSecs>0&&(age<0||age>maxAgeMilliSecs)){
                this.saveStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist= loader.getPlaylist(this);
            this.saveStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent stores it and sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            playlist= null;
            loaderStatus= PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            playlist= null;
            loaderStatus= PlaylistStatus.ERROR_LOADING;
        }

        saveStatus(loaderStatus);

        return playlist;
    }

    /**
     * Success saves SAVED and broadcasts the filename. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null!=playlist&&null!=filename&&!"".equals(filename)) {
            this.saveStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel arriving during the save reaches this
            // saver; onDestroy spares it while status is SAVING.
            loader= new Playlist.PlaylistLoader(playlist);
            if (null==loader) {
                return;
            }
            try {
                loader.save(this, filename);
                this.saveStatus(PlaylistStatus.SAVED);
                Intent intent= new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        this.saveStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the file write can finish; in
        // any other state a pending or running load is marked cancelled. The expander is cancelled
        // whatever the status.
        if (PlaylistStatus.SAVING!=status) {
            if (null!=loader) {
                if (loader.isPending()||loader.isRunning()) {
                    loader.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (null!=expander) {
            if (expander.isPending()||expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null==intent) {
            return;
        }

        final String action= intent.getAction();
        Playlist playlist;
        String playListId;
        long maxAge;
        boolean saveAfterExpansion;
        String filename;
        Resources resources;

        if (ACTION_LOAD.equals(action)) {
            this.saveStatus(PlaylistStatus.LOADING);
            filename= intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            maxAge= intent.getLongExtra(EXTRA_MAX_AGE,
                                        DateUtils.DAY_IN_MILLIS);
            if (null==filename||"".equals(filename)) {
                this.saveStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            playlist= this.loadPlaylist(filename, maxAge);
            // These checks run after loadPlaylist returns, so a cancel flag, or an expander left
            // cancelled earlier in this instance, turns even a fresh load into CANCELLED_LOADING
            // with an error broadcast.
            if (cancelled||(null!=loader&&loader.isCancelled())||
                (null!=expander&&expander.isCancelled())) {
                this.saveStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (null!=playlist) {
                if (null!=playlist) {
                    Intent broadcastIntent= new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist= playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent= new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Carries the reason saved inside loadPlaylist, such as STALE or NOT_FOUND.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.saveStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a setCurrentPlaylist call during the expansion does not change the
            // source halfway through.
            Playlist sourcePlaylist= currentPlaylist;
            if (null==sourcePlaylist) {
                this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            playListId= sourcePlaylist.id;
            // A missing id extra arrives as 0, which Resources.getStringArray rejects with
            // Resources.NotFoundException, and nothing here catches it.
            int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId= intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename= intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns the save off. A null filename still enables it, and
            // savePlaylist then ends with ERROR_SAVING.
            saveAfterExpansion= !"".equals(filename)
                    &&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                // No early return: the checks below still run, and report no error for it
                this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylist.id);
                playlist= null;
            } else if (null!=sourcePlaylist) {
                resources= this.getResources();
                if (null==resources) {
                    playlist= null;
                } else {
                    expander= new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                            sourcePlaylist.name);
                    if (null!=expander) {
                        String [] filelist=
                                resources.getStringArray(filesResId);
                        String [] titlelist=
                                resources.getStringArray(titlesResId);
                        String [] descriptionlist=
                                resources.getStringArray(
                                        descriptionsResId);
                        String [] trackTypes=
                                resources.getStringArray(trackTypesResId);
                        // Copied by hand because the PlaylistExpander constructor takes only the
                        // id and the name.
                        expander.description= sourcePlaylist.description;
                        playlist= expander.addTracks(filelist, titlelist,
                                    descriptionlist,
                                trackTypes).build();
                    } else {
                        playlist= null;
                    }
                }
            } else {
                playlist= null;
            }
            // A cancel from the main thread can land while addTracks runs; the result is then
            // dropped and currentPlaylist keeps the source.
            if (null!=expander&&expander.isCancelled()) {
                this.saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playListId);
                return;
            }
            if (null!=playlist) {
                // After a successful expansion followed by a save, the persisted status ends as
                // SAVED or ERROR_SAVING rather than EXPANDED.
                this.saveStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (null!=playlist) {
                    Intent broadcastIntent= new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    currentPlaylist= playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpansion) {
                    this.savePlaylist(playlist, filename);
                }
            } else if (!cancelled) {
                this.saveStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playListId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            this.saveStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again itself; a null current playlist ends as ERROR_SAVING.
            this.savePlaylist(currentPlaylist,
                              intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // The cancel itself was handled in onStartCommand before this intent was queued, so
            // nothing is left to do on the worker.
            return;
        }

        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (null!=intent) {
            final String action= intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled= true;
                if (null!=loader) {
                    loader.state= Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null!=expander) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * The field and the preference are updated together. commit() writes synchronously, so a
     * readStatus call from another component sees the new value as soon as this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        SharedPreferences sharedPreferences;

        this.status= status;

        sharedPreferences=
                this.getSharedPreferences(PREFS_NAME,
                                          MODE_PRIVATE);

        if (null!=sharedPreferences) {
            SharedPreferences.Editor editor= sharedPreferences.edit();

            if (null==editor) {
                return;
            }

            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * EXTRA_STATUS is taken from the field, so saveStatus must run first; filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent= new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null!=filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null!=playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus= PlaylistStatus.UNKNOWN;

        SharedPreferences sp= context.getSharedPreferences(PREFS_NAME,
                                                           MODE_PRIVATE);
        return (null!=sp&&sp.contains("STATUS"))?PlaylistStatus.valueOf(
                sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())):defaultStatus;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status= readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // helpers return true.
        return PlaylistStatus.LOADING==status||
               PlaylistStatus.EXPANDING==status;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status= readStatus(context);
        return PlaylistStatus.SAVING==status||
                PlaylistStatus.EXPANDING==status;

    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status= readStatus(context);
        return PlaylistStatus.EXPANDING==status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
