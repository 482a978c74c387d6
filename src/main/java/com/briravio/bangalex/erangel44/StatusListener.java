package com.briravio.bangalex.erangel44;

/**
 * Told of each status change of a URL in an AudioCacheMap.
 */
interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
