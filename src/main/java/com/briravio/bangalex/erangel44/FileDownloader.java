/*
 * Downloads one URL to a file for each queued intent, on the IntentService worker thread, and
 * reports each stage as a local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras. onStartCommand runs before an intent is
 * queued and acts on cancel intents at once, setting the shared cancelled flag and that of the
 * current ProgressReporter. The reporter returns its flag to HttpFetcher on each progress call.
 * The fromUri and timestamp fields describe the latest request and decide which cancels apply. A
 * Wi-Fi lock is held while the transfer runs.
 */
package com.briravio.bangalex.erangel44;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Handled in onStartCommand; EXTRA_FROM_URI and EXTRA_TIMESTAMP on it select which request it
	 * cancels.
	 */
	final public static String ACTION_CANCEL = "com.briravio.bangalex.erangel44.FileDownloader.action.CANCEL";

	final public static String BROADCAST_PREFIX = "com.briravio.bangalex.erangel44.FileDownloader.broadcast.";
	final public static String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	final public static String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
	final public static String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	final public static String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	final public static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	final public static String EXTRA_PREFIX = "com.briravio.bangalex.erangel44.extra.";
	final public static String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	final public static String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	final public static String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	final public static String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	final public static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	final public static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	final public static String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	final public static String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	/**
	 * Optional request time; a cancel older than the running request is ignored, and 0 on either
	 * side skips the check.
	 */
	final public static String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

	/**
	 * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and reset at the start of each request.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Reporter of the latest download, kept so a cancel can flag it directly.
	 */
	volatile ProgressReporter progressListener;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Listener passed to HttpFetcher; it sends progress broadcasts until its own cancelled flag is
	 * set.
	 */
	private final class ProgressReporter implements HttpFetcher.TransferListener {
		private Intent requestIntent;
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final boolean onProgress(long totalBytesSoFar) {
			if ( ! cancelled)
				broadcastProgress(fromUri, totalBytesSoFar, totalBytes, requestIntent);
			// The flag is handed back to HttpFetcher on every call; once set, no more progress
			// broadcasts go out.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long total) {
			totalBytes = total;
		}

		// Report progress every 5% of the total size, but no more often than every 2 MiB.
		@Override
		public final int getChunkSize() {
			// Worked numbers: a 100 MiB file gives 5 MiB chunks, a 10 MiB file gives 0.5 MiB,
			// raised to 2 MiB, and an unknown total of 0 also gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a running download so it stops when the service is torn down.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is no request of its own.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// A cancel of an earlier request must not carry over to this one.
		cancelled = false;
		fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		Collection<String> unacceptableMIMETypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File ret = downloadFile(fromUri, toPath, acceptHeader, unacceptableMIMETypes, overwrite, intent);
		// Checked before the result so a cancelled request is reported as cancelled, not
		// downloaded, even if downloadFile returned a file.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null result means an error broadcast was already sent.
		if (ret != null)
			broadcastDownloaded(fromUri, ret.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				boolean timestampOK = true;
				String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
				// Example: a cancel stamped 100 is ignored while a request stamped 200 runs; a
				// cancel stamped 300 still applies.
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
					timestampOK = false;
				// A cancel without a URI stops whatever is running; an empty URI matches nothing.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued; onHandleIntent drops it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMIMETypes, boolean overwrite, Intent requestIntent) {
		if (fromUri == null || toPath == null)
			return null;
		File toFile = new File(toPath);
		// A directory target takes the file name guessed from the URL, so a URL ending in song.mp3
		// lands at dir/song.mp3.
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}
		// Without overwrite, an existing file counts as done and is reported as downloaded without
		// any transfer.
		if ( ! overwrite && toFile.exists())
			return toFile;
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block frees it; a
				// failed acquire is only logged and the download goes on.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}
			String absPath = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, absPath, requestIntent);
			// The reporter gets its own copy of the request intent.
			progressListener = new ProgressReporter(fromUri, new Intent(requestIntent));
			try {
				HttpFetcher.download(fromUri, toFile, acceptHeader, unacceptableMIMETypes, progressListener);
			}
			catch (IOException e) {
				e.printStackTrace();
				// Returning null keeps onHandleIntent from sending DOWNLOADED for a failed
				// transfer.
				broadcastError(fromUri, e.getMessage(), requestIntent);
				return null;
			}
		}
		finally {
			// Runs on every path, including exceptions, so the lock never outlives the download.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return toFile;
	}

	/**
	 * Each broadcast helper copies the request's extras first, then sets its own keys, so a
	 * requester can match broadcasts against what it sent.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
}
