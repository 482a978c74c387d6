package com.briravio.bangalex.erangel44;

import android.os.Environment;

import com.briravio.bangalex.erangel44.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's record of each URL. Its status listener is told of every status change; its
 * delete listener of each file that a merge deletes.
 */
public class AudioCacheMap {
	interface DeleteResultListener {
		void onDeleteResult(String uri, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	DeleteResultListener deleteListener;
	StatusListener statusListener;

	AudioCacheMap(DeleteResultListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	boolean contains(String uri) {
		return uri != null && items.containsKey(uri);
	}

	CacheItem getItem(String uri) {
		CacheItem item = uri == null ? null : items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** The app's own folder for downloaded audio on external storage. */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
	}

	/** A path in the directory for the URL's file, keeping the URL's file name. */
	String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	String getPath(String uri) {
		return getItem(uri).path;
	}

	void setPath(String uri, String path) {
		item(uri).path = path;
	}

	CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	void setStatus(String uri, CacheStatus status) {
		item(uri).status = status;
		if (statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}

	void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	/**
	 * Takes over the other map's entries. Where both hold a downloaded file for one URL, this
	 * map's is kept and the other's file is deleted.
	 */
	void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			if (mine == null || !mine.downloaded) {
				items.put(entry.getKey(), theirs);
			} else if (theirs.downloaded && !theirs.path.equals(mine.path)) {
				boolean success = new File(theirs.path).delete();
				if (deleteListener != null)
					deleteListener.onDeleteResult(entry.getKey(), theirs.path, success);
			}
		}
	}

	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; count--) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}
}
