/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions start with
 * BROADCASTS_PREFIX. A load reads a file through Playlist.PlaylistLoader and can reject it as
 * stale by age. An expand adds tracks from four resource string arrays to the current playlist
 * through Playlist.PlaylistExpander, and can then save the result. A save writes the current
 * playlist. The static currentPlaylist links these jobs, so expand and save need an earlier
 * successful load or expand. Each status change is also written to private SharedPreferences,
 * which the static helpers at the end read back.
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

public class Audio487557_PlaylistManager extends IntentService {
  /**
   * Name of the private preferences file that holds the last status, stored under
   * PLAYLIST_MANAGER_PREFS_KEY_STATUS.
   */
  private static final String PLAYLIST_MANAGER_PREFS = "com.briravio.bangalex.erangel44.Audio487557.PlaylistManager";
  private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

  /**
   * Actions of the outgoing local broadcasts; every broadcast sent here also carries
   * CATEGORY_DEFAULT.
   */
  public static final String
    BROADCASTS_PREFIX = "com.briravio.bangalex.erangel44.Audio487557.PlaylistManager.",
    BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX + "broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX + "broadcast.PLAYLIST_SAVED",
    BROADCAST_ERROR = BROADCASTS_PREFIX + "broadcast.ERROR";

  public static final String
    ACTION_LOAD = BROADCASTS_PREFIX + "action.LOAD",
    ACTION_EXPAND = BROADCASTS_PREFIX + "action.EXPAND",
    ACTION_SAVE = BROADCASTS_PREFIX + "action.SAVE",
    ACTION_CANCEL = BROADCASTS_PREFIX + "action.CANCEL";

  public static final String
    EXTRA_FILENAME = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILENAME",
    EXTRA_FILES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_PLAYLIST_ID = "com.briravio.bangalex.erangel44.PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_MAX_AGE_MILLISECS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_SAVE_AFTER_EXPANDING = "com.briravio.bangalex.erangel44.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    EXTRA_STATUS = "com.briravio.bangalex.erangel44.PlaylistManager.extra.STATUS";

  /**
   * One day. It is used only when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

  // One playlist is held at a time; the IntentService handles one intent at a time.
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, and both sides read and change them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a cancel intent and never cleared, so in the same service instance every later
   * load or expand is reported as cancelled.
   */
  private volatile boolean cancelRequested;
  /**
   * Assigned in onCreate; every broadcast helper depends on it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio487557_PlaylistManager() {
    super("Audio487557_PlaylistManager");
  }

  public static String getPrefix() {
    return BROADCASTS_PREFIX;
  }

  // Use these functions to queue tasks and wait for broadcasts or errors as necessary.
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio487557_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
    // maxAgeMillisecs > 0, so this intent accepts a file of any age. An intent without this extra
    // gets the one-day default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cleanly stop loading and expanding.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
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
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A null filename gives an error broadcast without EXTRA_FILENAME; an empty one gives
        // EXTRA_FILENAME set to "".
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel can arrive from the main thread while the load runs, so this is checked after
          // loadPlaylist returns; the error broadcast then replaces the loaded or not-loaded one.
          if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist becomes current before the broadcast is sent, so a receiver that
              // calls getCurrentPlaylist sees it.
              setCurrentPlaylist(playlist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name here was set inside loadPlaylist.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist toExpand = Audio487557_PlaylistManager.getCurrentPlaylist();
        String playlistId = null;
        if (toExpand != null) {
          playlistId = toExpand.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename other than "". A null filename still passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.id);
          } else if (toExpand != null) {
            Resources res = getResources();
            if (res != null) {
              // A new expander is made for each expand and kept in the field so that
              // onStartCommand and onDestroy can cancel it.
              playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
              if (playlistExpander != null) {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = playlistExpander;
                expander.description = toExpand.description;
                // The result carries the current playlist's id, name and description plus the
                // added tracks.
                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
              }
            }
          }
          // A cancel during addTracks or build is checked before the result is used.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which becomes current just below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the expand broadcast, so status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else if (!cancelRequested) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Reached when there is no current playlist, so there is no playlist ID to send.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A missing current playlist or a null or empty filename ends as ERROR_SAVING.
        savePlaylist(Audio487557_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect while
    // another job is still running on the worker.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The super call queues every intent for onHandleIntent, cancel intents included.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    // A new loader is made for each load and kept in the field so that it can be cancelled from
    // the main thread.
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        final long startTime = System.currentTimeMillis();
        playlistLoader.load(this, playlistFilename);
        // A cancelled or interrupted load returns null.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
        } else {
          // For example, with a max age of 86,400,000 ms and a file timestamp two days before
          // startTime, age is 172,800,000 ms, so the playlist is STALE and null is returned. A
          // timestamp after startTime gives a negative age, which also counts as stale.
          final long age = startTime - playlistLoader.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh playlists.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Null after a cancel, a failure, a stale file, a missing file or an IO error; status tells
    // which one.
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String playlistFilename) {
    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);
      // The field is replaced by a loader that wraps the playlist for writing.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, playlistFilename);
          setStatus(PlaylistStatus.SAVED);
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
          broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFilename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    }
  }

  /**
   * commit writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from the status field, so callers set the status before calling this.
   */
  private void broadcastError(final String playlistFilename, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (playlistFilename != null) broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // Static methods meant to help manage this service.
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus current = readStatus(context);
    return current == PlaylistStatus.EXPANDING;
  }
}
