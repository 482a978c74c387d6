/*
 * Android service that keeps the cache record (an AudioCacheMap keyed by source URI) for one named
 * cache file at a time, and hands all slow work to other services: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read maps, and AudioCacheUpdater records
 * downloads meant for a cache file that is no longer current. Their results come back as local
 * broadcasts to four inner receivers. These update the map, the pending-URI set, the
 * active-download count and the foreground notification, and re-announce events as AudioCache
 * broadcasts. Maps reach the saver and loader by file name through the static cacheMaps registry.
 * Timestamps decide whether a save is needed, and the saving and loading names stop the same
 * request from being sent twice. onCreate must run before any other call, because every broadcast
 * goes through the manager it sets up.
 */
package com.briravio.bangalex.erangel44;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.briravio.bangalex.erangel44.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file the current map belongs to, "" until one is chosen; downloads carry
     * it as AUDIO_CACHE_FILENAME so the receivers can tell whether a result is for this map.
     */
    private String currentFileName = "";
    /**
     * Name handed to the saver and not yet answered; startSave skips a second request for it, and
     * the saver receiver accepts results only for this name and then resets it to "".
     */
    private String savingFileName;
    /**
     * Wall-clock milliseconds of the last map change (markChanged), compared with lastSaveTime by
     * changedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when a save is started, and copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Name handed to the loader and not yet answered; loadFile skips a repeat, and the loader
     * receiver resets it on any outcome for a non-merge load.
     */
    private String loadingFileName;
    /**
     * When non-empty, this name is loaded as soon as the running save ends in any way, and is then
     * cleared; loadFile also clears it when it loads that same name.
     */
    private String preloadFileName = "";
    
    /**
     * Receivers are non-null only while registered, between onCreate and onDestroy; the null
     * checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * URIs whose download this service is waiting on; created on first add and set back to null
     * once empty, so null means none.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads started by download() and not yet ended; each start brings the service to the
     * foreground, and finishDownload undoes one.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener that gets every status change after it has been broadcast; null is
     * allowed.
     */
    private StatusListener statusListener;
    
    /**
     * Static registry of maps by cache file name, shared by all instances; the saver receives only
     * a file name, so the map it saves is looked up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Reports deletes done inside a map: success becomes a DELETED broadcast, failure an ERROR
     * broadcast with a text naming the path, sent with the URI as the FILE extra.
     */
    private AudioCacheMap.DeleteResultListener deleteResultListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                AudioCacheService.this.broadcastErrorMessage(uri, msg);
            }
        }
    };
    
    /**
     * Map for currentFileName; setCurrent and mergeCache replace it, and onDestroy sets it to
     * null, which the public accessors treat as an empty cache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteResultListener);
    
    /**
     * Set in onCreate; all broadcasts sent and received by this service go through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to each map that becomes current, so every status change there updates the change
     * time and is broadcast with the status name and URI.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheStatus status) {
            // Marking first means a following saveCurrent sees the change even when the status is
            // the only thing that changed.
            markChanged();
            
            Intent intent = new Intent();
            intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.briravio.bangalex.erangel44.extra.STATUS", status.name());
            intent.putExtra("com.briravio.bangalex.erangel44.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
            }
        }
    };

    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Uses the save's start time, not the current time, so changes made while the save ran stay
     * newer than lastSaveTime and are saved next time.
     */
    private void markSaved() {
        this.lastSaveTime = this.saveStartTime;
    }

    /**
     * Sends a finished download to AudioCacheUpdater so it is recorded in the named cache file
     * rather than the current map; the updater answers with its own SAVED, CANCELLED or ERROR
     * broadcast, carrying KEY and PATH, to AudioCacheUpdaterReceiver.
     */
    private void sendUpdate(String fileName, String fromUri, String toPath, 
                           Intent downloadIntent) {
        // All three strings must be non-empty; any null or empty one means nothing is sent.
        if (fileName == null || fileName.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;
        
        Intent intent = new Intent(
            "com.briravio.bangalex.erangel44.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, 
            getApplicationContext(), 
            AudioCacheUpdater.class);
        
        // The downloader's extras (such as AUTOPLAY and AUTOPLAY_INTENT) are copied first, so the
        // three puts that follow override any keys with the same names.
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        
        intent.putExtra("com.briravio.bangalex.erangel44.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.briravio.bangalex.erangel44.extra.KEY", fromUri);
        intent.putExtra("com.briravio.bangalex.erangel44.extra.PATH", toPath);
        
        // Started as a foreground service so the start is allowed while the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null map removes the name's entry; a null or empty name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        
        if (cacheMaps == null) {
            // Created on first use; a ConcurrentHashMap allows access from several threads without
            // outside locking.
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Null when the registry was never created, the name is empty, or nothing is stored under
        // it.
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Saves the current map under currentFileName only if it changed; with no cache chosen the
     * empty name makes startSave do nothing.
     */
    private void saveCurrent() {
        if (changedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Records in private preferences that a cache file is gone or already merged, so requestMerge
     * will not ask the loader for it again; apply writes in the background.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Key is "notfound_" plus the file name, the same key requestMerge reads.
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one name; skipped when the name is empty, the map is null, or a
     * save of that same name is still running.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || 
            fileName.equals(savingFileName)) return;
        
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering the map before the saver starts lets the saver find it by the file name in
        // the intent.
        putCacheMap(fileName, cacheMap);
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Stamped before the service starts, so any change after this moment counts as unsaved
        // even if it lands before the save finishes.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map, a fresh one (or with shouldLoad, the current one) is registered
     * under the name and the loader is started to fill it. The loader's LOADED broadcast then
     * calls this again with shouldLoad true. currentFileName is set last, after the map has been
     * switched.
     */
    private void setCurrent(String fileName, boolean shouldLoad) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            // With shouldLoad the current map is kept, so its entries are merged into the loaded one.
            if (!shouldLoad) {
                this.cacheMap = new AudioCacheMap(deleteResultListener);
                this.cacheMap.statusListener = cacheStatusListener;
            }
            putCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            // Listeners are pointed at this service so status changes and deletes on the adopted
            // map are broadcast from here.
            cacheMap.deleteListener = deleteResultListener;
            cacheMap.statusListener = cacheStatusListener;
            if (shouldLoad) {
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * Used by saveCurrent and by SAVE_CACHE with ONLY_IF_CHANGED to decide whether a save is worth
     * starting.
     */
    private boolean changedSinceSave() {
        // Both stamps are wall-clock milliseconds. Example: a change at 1000 and a save started at
        // 1200 give false, and a further change at 1300 gives true. lastSaveTime is the start of
        // the save that SAVED reports, so a change made while the save runs stays unsaved. A change
        // in the same millisecond as the save's start counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Handles a LOADED result from a merge request: the other file's map takes in the current
     * map's entries, becomes current under currentFileName, and the other file is deleted and
     * forgotten. Returns false, changing nothing, for an empty name, the current name, or when the
     * loader left no map under that name.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFileName)) 
            return false;
        
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) return false;
        
        if (cacheMap != null) {
            cacheMap.deleteListener = deleteResultListener;
            cacheMap.statusListener = cacheStatusListener;
            // Entries flow from the old current map into the loaded one, which then replaces it;
            // skipped when both are the same object.
            if (cacheMap != this.cacheMap && this.cacheMap != null) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
            // Registered under the current name so the next save writes the merged content to the
            // current file.
            putCacheMap(this.currentFileName, this.cacheMap);
        }
        
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // loader read it from.
        File file = getFileStreamPath(fileName);
        final String path = file.getAbsolutePath();
        
        if (file.exists()) {
            // The delete runs in the background and its result is not acted on; the not-found mark
            // below is set whether or not it succeeds.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                }
            }).execute(new String[] { path });
        }
        
        // Marked not found so later requestMerge calls for this name send nothing, and its
        // registry entry is dropped so the merged map is held only under the current name.
        setNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && 
            cacheMaps != null) {
            cacheMaps.remove(fileName);
        }
        return true;
    }

    /**
     * Built once and reused, so progress updates only change the text and bar; it uses the
     * "audio_cache" channel made in onCreate, and setOnlyAlertOnce keeps those updates silent.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void removePending(String url) {
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            // Back to null when empty, matching addPending, which creates the set on demand.
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
    }

    /**
     * Ends one counted download. Example: two downloads raise the count to 2; the first DOWNLOADED
     * brings it to 1 and the service stays in the foreground; an ERROR for the second brings it to
     * 0, which saves any changes and removes the notification.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            // Clamped at 0 so an extra call cannot leave a negative count that would keep later
            // downloads from ever reaching zero.
            this.activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Last path segment: "/a/b/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3" (backslash is
     * used only when there is no slash), "x" gives "x", a trailing slash gives "", and null gives
     * "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        return index >= 0 ? path.substring(index + 1) : path;
    }

    /**
     * Saves the current map, whatever name is given, so SAVE_CACHE with another name writes the
     * current entries under that name.
     */
    private void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    private void addPending(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        // The set ignores duplicates, so a DOWNLOADING broadcast for a URI already added by
        // download() changes nothing.
        this.pendingUrls.add(url);
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        // Setters and getters delegate to the current map and do nothing, or return empty
        // defaults, once onDestroy has cleared it.
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Asks the loader to read another cache file so its entries can be merged into the current
     * one; the answer arrives at AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    @Override
    public final void requestMerge(String fileName) {
        if (fileName.length() <= 0) return;
        
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // A file marked "notfound_" earlier, because it was missing or already merged, is
                // never requested again.
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        
        // Merging the current file into itself is skipped; loadingFileName is not set, so a merge
        // load can run beside a normal one.
        if (!notFound && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.briravio.bangalex.erangel44.extra.FILENAME", fileName);
            intent.putExtra("com.briravio.bangalex.erangel44.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Switches the current cache. The same name does nothing. With a named current cache, its map
     * is registered and saved under the old name before setCurrent adopts or loads the new one.
     * With no name yet, setCurrent keeps the current map, so entries gathered before any cache was
     * chosen end up in the new file's map.
     */
    @Override
    public final void selectCache(String fileName) {
        if (fileName.length() <= 0) return;
        
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) return;
            
            if (currentFileName != null && currentFileName.length() > 0) {
                // Registering the outgoing map keeps it reachable by name for the saver and for a
                // later switch back.
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            } else {
                // Return here so the fresh-map path below, which would drop the unnamed entries,
                // is not taken.
                setCurrent(fileName, true);
                return;
            }
        }
        setCurrent(fileName, false);
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading; the result comes
     * back to AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) 
            return;
        
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        
        // Clears a preload of this same name so the saver receiver does not load it a second time.
        if (fileName.equals(preloadFileName)) {
            preloadFileName = "";
        }
    }

    /**
     * Null-safe: false for a null URI or when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean download(String uri) {
        // Defaults: use the cached copy when present, no autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; false for no map, an empty URI, or no connectivity. The overwrite flag
     * only decides whether the cached-copy check is skipped.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true;
        
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A record marked downloaded whose file is missing falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                String filePath = cacheMap.getPath(uri);
                File tempFile = new File(filePath);
                if (tempFile.exists()) {
                    // The cached copy is reported with READY status and an ALREADY_IN_CACHE
                    // broadcast; no download or foreground start happens.
                    cacheMap.setStatus(uri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.briravio.bangalex.erangel44.extra.FROM_URI", uri);
                    intent.putExtra("com.briravio.bangalex.erangel44.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            
            if (ConnectivityUtil.isAvailable()) {
                Notification notification = notificationBuilder()
                    .setContentText("")
                    .build();
                
                // Counted and brought to the foreground before the downloader starts;
                // finishDownload later undoes exactly one count.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                
                cacheMap.setStatus(uri, CacheStatus.QUEUED);
                // The cache directory is made first so the path created next can be written to.
                new File(cacheMap.getDirectory()).mkdirs();
                String tempPath = cacheMap.createPath(uri);
                // The path is stored before the downloader starts, so the record points to the
                // file while it is downloading.
                cacheMap.setPath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.briravio.bangalex.erangel44.extra.FROM_URI", uri);
                intent.putExtra("com.briravio.bangalex.erangel44.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.briravio.bangalex.erangel44.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.briravio.bangalex.erangel44.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache name; if the cache is switched before
                // it ends, the receiver sends the result through AudioCacheUpdater instead.
                intent.putExtra("com.briravio.bangalex.erangel44.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.briravio.bangalex.erangel44.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.briravio.bangalex.erangel44.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false, whatever the overwrite argument
                // was.
                intent.putExtra("com.briravio.bangalex.erangel44.extra.OVERWRITE", false);
                
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.briravio.bangalex.erangel44.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                
                startService(intent);
                // Marked pending so the outcome broadcast calls finishDownload and a second
                // request for the same URI returns early.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only a QUEUED or DOWNLOADING item is cancelled; the downloader then reports CANCELLED,
        // which sets the status and ends the count.
        if (cacheMap == null || uri == null || uri.length() <= 0) return;
        
        CacheStatus status = cacheMap.getStatus(uri);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.briravio.bangalex.erangel44.FileDownloader.action.CANCEL", 
                null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.briravio.bangalex.erangel44.extra.FROM_URI", uri);
            intent.putExtra("com.briravio.bangalex.erangel44.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.briravio.bangalex.erangel44.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public final boolean delete(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) 
            return false;
        
        // Needs connectivity and a downloaded record, otherwise false.
        if (!ConnectivityUtil.isAvailable() || !cacheMap.isDownloaded(uri)) 
            return false;
        
        final String filePath = cacheMap.getPath(uri);
        // The map that holds the record, even if another is current when the delete ends.
        final AudioCacheMap itemMap = cacheMap;
        // An empty path returns true with the record unchanged.
        if (filePath != null && filePath.length() > 0) {
            File tempFile = new File(filePath);
            if (tempFile.exists()) {
                // An existing file is deleted in the background and true is returned at once; the
                // record changes only when the callback reports success.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            itemMap.setDownloaded(uri, false);
                            itemMap.setStatus(uri, CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(uri, filePath);
                        } else {
                            String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                            AudioCacheService.this.broadcastErrorMessage(uri, msg);
                        }
                    }
                }).execute(new String[] { filePath });
                return true;
            }
            
            // The file is already gone, so the record is cleared right away.
            cacheMap.setDownloaded(uri, false);
            cacheMap.setStatus(uri, CacheStatus.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String uri) {
        return cacheMap != null ? cacheMap.contains(uri) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
    }

    @Override
    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when there is no text to pass on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FROM_URI", fromUri);
        intent.putExtra("com.briravio.bangalex.erangel44.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a source URI as fileName, so FILE holds the URI in those broadcasts.
     */
    final void broadcastErrorMessage(String fileName, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.briravio.bangalex.erangel44.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.briravio.bangalex.erangel44.extra.FROM_URI", fromUri);
        intent.putExtra("com.briravio.bangalex.erangel44.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get this instance through LocalBinder and call the AudioCacheController
        // methods on it directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set before the receivers below are registered and before any broadcast can be sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // The channel used by notificationBuilder must exist on Android 8 and later before
        // startForeground can show the notification; low importance and no lights, vibration or
        // badge keep it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // A null map or the shared EMPTY map is replaced, so the service never writes status into
        // the EMPTY object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteResultListener);
        }
        // Attached here because the field initializer builds the map without a status listener.
        cacheMap.statusListener = cacheStatusListener;
        
        if (downloaderReceiver == null) {
            // Downloader events for all downloads, whichever cache file they belong to.
            IntentFilter filter = new IntentFilter("com.briravio.bangalex.erangel44.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.briravio.bangalex.erangel44.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.briravio.bangalex.erangel44.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.briravio.bangalex.erangel44.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.briravio.bangalex.erangel44.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briravio.bangalex.erangel44.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.briravio.bangalex.erangel44.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.briravio.bangalex.erangel44.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset on registration, so a save name from before this start cannot block a new
                // save.
                savingFileName = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset the same way for loads.
                loadingFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            // AudioCacheUpdater results for downloads recorded in a non-current cache file.
            IntentFilter filter = new IntentFilter("com.briravio.bangalex.erangel44.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.briravio.bangalex.erangel44.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.briravio.bangalex.erangel44.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so late results do not touch the map that is detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrent so a still-running save of the current name cannot block
            // this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver finds the map through the static registry, so it can still be saved after this
        // service is gone.
        saveCurrent();
        if (cacheMap != null) {
            // Detached so later status changes on a map still held in the registry do not reach
            // this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only start the service; the other actions map to the matching public
        // methods.
        if (action.equals("com.briravio.bangalex.erangel44.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.briravio.bangalex.erangel44.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name.
            if ((fileName == null || fileName.length() == 0) && 
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            
            boolean onlyIfChanged = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; with it, only when changedSinceSave is
            // true.
            if (!onlyIfChanged || changedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.briravio.bangalex.erangel44.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
            // Same fallback to the current name for loads.
            if ((fileName == null || fileName.length() == 0) && 
                currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.briravio.bangalex.erangel44.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.briravio.bangalex.erangel44.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed on to the downloader and fired when the
            // download completes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.briravio.bangalex.erangel44.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.briravio.bangalex.erangel44.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FROM_URI");
            delete(fromUri);
        }
        // The system does not restart the service after killing it; work comes only from new start
        // intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    /**
     * Handles AudioCacheUpdater results. SAVED fires the autoplay PendingIntent carried in the
     * extras that sendUpdate copied and announces DOWNLOADED; when the URI is still pending it
     * also ends that download's count. CANCELLED and ERROR only end the count for a pending URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravio.bangalex.erangel44.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.PATH");
                    
                    boolean autoplay = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.briravio.bangalex.erangel44.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the DOWNLOADED broadcast
                                // still goes out.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    
                    // A URI that the downloader receiver already finished is no longer pending, so
                    // the count is not reduced twice.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.briravio.bangalex.erangel44.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    AudioCacheService.this.removePending(fromUri);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.briravio.bangalex.erangel44.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    AudioCacheService.this.removePending(fromUri);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event updates the current map only when it is tagged
     * with the current cache name or its URI is already in the current map; others are left alone,
     * except that DOWNLOADED is also sent to AudioCacheUpdater when not tagged current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started under another cache name or carries none.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFileName);
            
            if ("com.briravio.bangalex.erangel44.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // Adds the URI to pending, so its outcome later ends the count even if this
                    // instance did not start it.
                    AudioCacheService.this.addPending(fromUri);
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.briravio.bangalex.erangel44.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.briravio.bangalex.erangel44.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            
            if ("com.briravio.bangalex.erangel44.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        
                        boolean autoplay = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.briravio.bangalex.erangel44.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        
                        // Read before removePending, which would make isPending false and skip
                        // finishDownload.
                        boolean finish = isCurrent || AudioCacheService.this.isPending(fromUri);
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (finish) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    
                    // Downloads for another cache file are recorded through AudioCacheUpdater
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.TO_PATH");
                        AudioCacheService.this.sendUpdate(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.briravio.bangalex.erangel44.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // Byte counts default to 0 when missing and are narrowed to int for the bar,
                    // which keeps their value only up to Integer.MAX_VALUE.
                    long progress = intent.getLongExtra("com.briravio.bangalex.erangel44.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.briravio.bangalex.erangel44.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.TO_PATH");
                    String fileName = toPath != null ? AudioCacheService.baseName(toPath) : "";
                    
                    Notification notification = AudioCacheService.this.notificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                    // Posting with the same id as startForeground replaces the foreground
                    // notification instead of adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.briravio.bangalex.erangel44.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                    // The count is reduced only for downloads tagged current or pending, the ones
                    // download() or DOWNLOADING counted.
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.briravio.bangalex.erangel44.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMsg = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on with the URI as FILE; with no message
                    // a generic error is sent.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.briravio.bangalex.erangel44.extra.ERROR_MESSAGE", errorMsg);
                        broadcast.putExtra("com.briravio.bangalex.erangel44.extra.FILE", fromUri);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the name in savingFileName, so results for older
     * requests are ignored. Every outcome clears that name and starts any queued preload.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravio.bangalex.erangel44.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only SAVED moves lastSaveTime; after CANCELLED or ERROR the changes stay
                    // unsaved, so the next saveCurrent tries again.
                    AudioCacheService.this.markSaved();
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.briravio.bangalex.erangel44.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.briravio.bangalex.erangel44.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.preloadFileName != null && AudioCacheService.this.preloadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.preloadFileName);
                        AudioCacheService.this.preloadFileName = "";
                    }
                }
            } else if ("com.briravio.bangalex.erangel44.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.preloadFileName != null && AudioCacheService.this.preloadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.preloadFileName);
                        AudioCacheService.this.preloadFileName = "";
                    }
                }
            } else if ("com.briravio.bangalex.erangel44.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.preloadFileName != null && AudioCacheService.this.preloadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.preloadFileName);
                        AudioCacheService.this.preloadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge results go to mergeCache or mark the file not found. A normal
     * load of the current name adopts the loaded map through setCurrent, while a load of another
     * name only announces that its map is ready.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // markChanged follows a merge because the merged map differs from what is
                        // on disk and needs saving.
                        if (AudioCacheService.this.mergeCache(fileName)) {
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // shouldLoad true adopts the registered map and merges the entries kept
                        // during loading into it; markChanged then makes the next save write the
                        // combined result.
                        AudioCacheService.this.setCurrent(fileName, true);
                        if (fileName.equals(AudioCacheService.this.preloadFileName)) {
                            AudioCacheService.this.preloadFileName = "";
                        }
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // Another file's map is now registered, ready for selectCache.
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is marked so requestMerge will not ask for it again;
                    // loadingFileName is untouched because merge loads never set it.
                    AudioCacheService.setNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A normal load that finds no file reports a generic error; the map that
                    // setCurrent registered stays in use.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.briravio.bangalex.erangel44.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.briravio.bangalex.erangel44.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a not-found mark, so a later
                // requestMerge may try that file again.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
