package com.briravio.bangalex.erangel44;

/**
 * What the audio cache knows of one URL: its status, the path of its file, whether the file was
 * downloaded and the download's progress.
 */
public final class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	CacheStatus status = CacheStatus.READY;
	String path = "";
	boolean downloaded;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
