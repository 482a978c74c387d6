/*
 * Runs as an IntentService, so each load request is handled on one worker thread, one after
 * another. A map is registered only after AudioCacheSaver.load has read the whole file, and every
 * request gets exactly one broadcast.
 */
package com.briravio.bangalex.erangel44;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into an AudioCacheMap, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_MERGE_AND_DELETE = "com.briravio.bangalex.erangel44.extra.MERGE_AND_DELETE";
	static final String BROADCAST_PREFIX = "com.briravio.bangalex.erangel44.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This uses the same extra key as AudioCacheSaver, so one file name travels unchanged
		// between loader, saver and their broadcasts.
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(fileName, AudioCacheSaver.load(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		// An intent's categories must all appear in a receiver's filter, so listeners must list
		// CATEGORY_DEFAULT to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		// The flag from the request is echoed back, false when absent, so the receiver knows what
		// to do with the loaded map.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
