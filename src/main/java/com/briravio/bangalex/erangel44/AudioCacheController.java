/*
 * Every call is keyed by the URL string, except requestMerge and selectCache, which take a cache
 * file name; the getters and setters match AudioCacheMap's, plus download control.
 */
package com.briravio.bangalex.erangel44;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of it.
 */
interface AudioCacheController {
	void setStatus(String uri, CacheItem.CacheStatus status);

	void requestMerge(String fileName);

	void selectCache(String fileName);

	void setProgress(String uri, int progress);

	void setDownloaded(String uri, boolean downloaded);

	boolean download(String uri);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String uri);

	boolean delete(String uri);

	CacheItem getItem(String uri);

	boolean contains(String uri);

	boolean isDownloaded(String uri);

	String getPath(String uri);
}
