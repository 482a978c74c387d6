package com.briravio.bangalex.erangel44;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns an AudioItem into the TrackData that AudioService plays, off the main thread, and calls
 * back on the main thread: -1 when the source cannot be opened, -3 for a type it cannot play.
 */
final class TrackDataLoader {
	interface PlaybackCallback {
		void onTrackData(TrackData data);

		void onError(String message, int code);
	}

	static final String TYPE_ASSET = "asset";
	static final String TYPE_URL = "url";
	static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private TrackDataLoader() {
	}

	static void load(final Context context, final AudioItem item, final PlaybackCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			if (!TYPE_ASSET.equals(item.type) && !TYPE_URL.equals(item.type)) {
				String message = context.getString(R.string.unsupported_track_type, item.type);
				main.post(() -> callback.onError(message, -3));
				return;
			}
			try {
				if (TYPE_ASSET.equals(item.type))
					context.getAssets().openFd(item.path).close();
				else if (!URLUtil.isNetworkUrl(item.path))
					throw new IOException(item.path);
				TrackData data = new TrackData(item.path, item.type);
				main.post(() -> callback.onTrackData(data));
			} catch (IOException e) {
				String message = context.getString(R.string.unable_to_open_track, item.title);
				main.post(() -> callback.onError(message, -1));
			}
		});
	}
}
