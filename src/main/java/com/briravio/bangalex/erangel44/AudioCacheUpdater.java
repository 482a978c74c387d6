/*
 * Handles one finished download per intent on the IntentService worker thread. It picks the map to
 * update in this order: the one registered in AudioCacheService, then the saved file, then a new
 * empty map. It writes the whole map back to the file and broadcasts the outcome.
 */
package com.briravio.bangalex.erangel44;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;


/**
 * Records a finished download (KEY, at PATH) in the cache file AUDIO_CACHE_FILENAME, which need
 * not be the current one, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.briravio.bangalex.erangel44.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.briravio.bangalex.erangel44.extra.KEY";
	static final String EXTRA_PATH = "com.briravio.bangalex.erangel44.extra.PATH";
	static final String BROADCAST_PREFIX = "com.briravio.bangalex.erangel44.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The foreground notification is posted on every start command, before the work is queued.
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// A registered in-memory map is preferred, so any changes it holds that are not yet
			// saved go into the same write.
			if (map == null)
				map = getFileStreamPath(fileName).exists() ? AudioCacheSaver.load(this, fileName) : new AudioCacheMap(null);
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			// The status is set last because it is the step that notifies a status listener; by
			// then the path and the downloaded flag are already in place.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, map);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, missing extras included, gives ERROR. A registered map may already hold
			// the new entry even when the save failed.
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers can tell which key, path and cache file the
		// result is for.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
