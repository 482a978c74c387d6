/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server. It checks downloads,
 * cancellation, deletion, saving, loading and merging of cache files, and what a bound client sees
 * of the map. setUp starts the server and registers a receiver that records each local cache
 * broadcast in received. Tests call the service and then use runNext to build and run, one at a
 * time, each IntentService it started. count and statuses read the recorded broadcasts back. Work
 * the service posts to the main looper happens only when idle runs it.
 */
package com.briravio.bangalex.erangel44;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.briravio.bangalex.erangel44.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for the cache's action and broadcast names: action() appends "action." plus a name,
	 * and the filter appends "broadcast." plus a name.
	 */
	static final String CACHE = "com.briravio.bangalex.erangel44.AudioCache.";
	/**
	 * Prefix of the extra keys sent and read here, such as FROM_URI, FILENAME, ONLY_IF_CHANGED,
	 * STATUS and FILE.
	 */
	static final String EXTRA = "com.briravio.bangalex.erangel44.extra.";
	/**
	 * Body the /audio/ handler writes for each request; downloaded files are compared with it byte
	 * for byte.
	 */
	static final byte[] SONG = "ID3 cached song".getBytes();

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each intent the local receiver got, in arrival order; count and statuses scan it.
	 */
	final List<Intent> received = new ArrayList<>();
	HttpServer server;
	String base;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	FileDownloader downloader;
	/**
	 * Cancel intent that the /slow/ handler gives to the running downloader in the middle of its
	 * response; null means no cancel.
	 */
	Intent pendingCancel;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/audio/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		// A length of 0 makes the response chunked. The handler sends 3 MiB, hands any
		// pendingCancel to the downloader mid-transfer, and then sends 3 MiB more, so an
		// uncancelled body is 6 * 1024 * 1024 bytes.
		server.createContext("/slow/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[3 * 1024 * 1024]);
			out.flush();
			if (pendingCancel != null)
				downloader.onStartCommand(pendingCancel, 0, 2);
			pendingCancel = null;
			out.write(new byte[3 * 1024 * 1024]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// Broadcasts that carry the default category still match, because every category on an
		// intent must be listed in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED" })
			filter.addAction(CACHE + "broadcast." + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Only create() runs, so no start command has arrived; tests send commands by calling
		// onStartCommand directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// A service whose cacheMap is null is not destroyed here.
		if (service.cacheMap != null)
			controller.destroy();
		server.stop(0);
	}

	private Intent action(String name) {
		// The explicit component makes the intent go to AudioCacheService.
		return new Intent(CACHE + "action." + name, null, app, AudioCacheService.class);
	}

	/** Runs the next service that the code under test started, as Android would, and delivers its broadcasts. */
	@SuppressWarnings("unchecked")
	private Class<?> runNext() throws Exception {
		// Each call takes one intent off the application's queue of started services; null tells
		// runAll that nothing is left.
		Intent next = shadowOf(app).getNextStartedService();
		if (next == null)
			return null;
		// The intent's component picks the class to build, e.g. FileDownloader, AudioCacheLoader,
		// AudioCacheSaver or AudioCacheUpdater.
		Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
		IntentServiceController<? extends IntentService> started = Robolectric.buildIntentService(type, next).create();
		// The downloader is kept so the /slow/ handler can cancel it while handleIntent below is
		// still running.
		if (started.get() instanceof FileDownloader)
			downloader = (FileDownloader) started.get();
		// handleIntent runs the work on the test thread, so it is done before idle delivers what
		// it posted to the main looper.
		started.handleIntent();
		idle();
		return type;
	}

	private void runAll() throws Exception {
		while (runNext() != null) {
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks up to 500 times, 10 ms apart (about five seconds), idling the main looper each time
	 * so posted results land. The test fails if the condition still does not hold.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private int count(String broadcast) {
		int n = 0;
		for (Intent intent : received)
			if (intent.getAction().equals(CACHE + "broadcast." + broadcast))
				n++;
		return n;
	}

	/**
	 * Returns, in order, the STATUS extras of the STATUS_CHANGE broadcasts whose FILE extra equals
	 * uri, e.g. QUEUED, DOWNLOADING, DOWNLOADED.
	 */
	private List<String> statuses(String uri) {
		List<String> list = new ArrayList<>();
		for (Intent intent : received)
			if (intent.getAction().equals(CACHE + "broadcast.STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE")))
				list.add(intent.getStringExtra(EXTRA + "STATUS"));
		return list;
	}

	private void download(String uri) {
		service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
	}

	private String downloaded(String name) throws Exception {
		String uri = base + "/audio/" + name;
		download(uri);
		runAll();
		return uri;
	}

	/** Writes a cache file that holds one downloaded URL. */
	private void saveDownloaded(String fileName, String uri) throws Exception {
		// The map is built and written outside the service, so the service sees it only when it
		// loads that file name.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(uri, CacheStatus.DOWNLOADED);
		map.setDownloaded(uri, true);
		AudioCacheSaver.save(app, fileName, map);
	}

	@Test
	public void downloadsTwoUrlsWithProgressNotification() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String first = base + "/audio/first.mp3";
		String second = base + "/audio/second.mp3";
		download(first);
		download(second);
		// After two download commands, and before any downloader runs, the service is in the
		// foreground with a notification.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(FileDownloader.class, runNext());
		assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		// While the second download waits, the service stays in the foreground; it leaves only
		// after the second finishes, and the progress notification is removed with it.
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals(FileDownloader.class, runNext());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		for (String uri : new String[] { first, second }) {
			assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
			assertTrue(service.getPath(uri).startsWith(service.cacheMap.getDirectory()));
			assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		}
		assertEquals(2, count("DOWNLOADED"));

		// A URL that is already downloaded is answered with ALREADY_IN_CACHE and starts no
		// downloader.
		download(first);
		idle();
		assertEquals(1, count("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// When there is no active network, download returns false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(base + "/audio/third.mp3"));
	}

	@Test
	public void cancelDownloadEndsRunningDownloadAsCancelled() throws Exception {
		String uri = base + "/slow/long.mp3";
		assertTrue(service.download(uri));
		// The fetch intent is taken off the queue first, so the next intent taken is the cancel,
		// which is held for the /slow/ handler. The fetch is then started again so runNext runs
		// it.
		Intent fetch = shadowOf(app).getNextStartedService();
		service.cancelDownload(uri);
		pendingCancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, pendingCancel.getAction());
		app.startService(fetch);
		runNext();
		List<String> statuses = statuses(uri);
		// A cancel during the transfer ends with CANCELLED as the last status and with no ERROR.
		assertEquals("CANCELLED", statuses.get(statuses.size() - 1));
		assertFalse(statuses.contains("ERROR"));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The cancelled part is not taken for the track: the next request fetches it whole.
		download(uri);
		assertEquals(FileDownloader.class, runNext());
		assertEquals(1, count("DOWNLOADED"));
		// 3 MiB plus 3 MiB from the /slow/ handler, with pendingCancel now null, gives 6291456
		// bytes.
		assertEquals(6 * 1024 * 1024, new File(service.getPath(uri)).length());
	}

	@Test
	public void deleteRemovesDownloadedFile() throws Exception {
		String uri = downloaded("gone.mp3");
		File file = new File(service.getPath(uri));
		assertTrue(file.exists());
		service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
		// The test polls for DELETED instead of checking for it once.
		waitFor(() -> count("DELETED") == 1);
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(uri));
		// A deleted URL stays in the map, with status READY.
		assertEquals(CacheStatus.READY, service.getItem(uri).status);
		// Deleting a URL that was never downloaded returns false.
		assertFalse(service.delete(base + "/audio/never.mp3"));
	}

	@Test
	public void savedCacheIsLoadedBackBySelectCache() throws Exception {
		service.selectCache("saved-cache");
		runAll();
		// The end of the last download saves the changed cache.
		String uri = downloaded("kept.mp3");
		assertEquals(1, count("SAVED"));
		// Right after the save at the end of the download, ONLY_IF_CHANGED starts no saver.
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(runNext());
		Thread.sleep(5);
		// setStatus changes the map, so the same conditional save now runs AudioCacheSaver.
		service.setStatus(uri, CacheStatus.DOWNLOADED);
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertEquals(AudioCacheSaver.class, runNext());
		assertEquals(2, count("SAVED"));
		// Without ONLY_IF_CHANGED, a save runs even though nothing changed since the last one.
		service.onStartCommand(action("SAVE_CACHE"), 0, 1);
		assertEquals(AudioCacheSaver.class, runNext());
		assertEquals(3, count("SAVED"));
		String path = service.getPath(uri);
		controller.destroy();
		// Runs whatever the service started while it was being destroyed.
		runAll();

		// A new process: nothing registered, so the new instance reads the file.
		AudioCacheService.putCacheMap("saved-cache", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.selectCache("saved-cache");
		// selectCache on the new instance starts AudioCacheLoader, which restores the entry's
		// status, path and downloaded flag.
		assertEquals(AudioCacheLoader.class, runNext());
		assertEquals(1, count("LOADED"));
		CacheItem item = service.getItem(uri);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertEquals(path, item.path);
		assertTrue(item.downloaded);
	}

	@Test
	public void selectedAndLoadedCacheFilesKeepEntriesAndAnswer() throws Exception {
		// Both files hold the same URL, so loading either one marks that URL downloaded.
		saveDownloaded("named-cache", "http://saved/y.mp3");
		saveDownloaded("other-cache", "http://saved/y.mp3");
		// What was downloaded before any cache file was selected joins the selected file's entries.
		String uri = downloaded("early.mp3");
		service.selectCache("named-cache");
		assertEquals(AudioCacheLoader.class, runNext());
		assertTrue(service.isDownloaded(uri));
		assertTrue(service.isDownloaded("http://saved/y.mp3"));
		// Another file's load answers LOADED and may be asked for again.
		for (int loads = 2; loads <= 3; loads++) {
			service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other-cache"), 0, 1);
			assertEquals(AudioCacheLoader.class, runNext());
			assertEquals(loads, count("LOADED"));
		}
	}

	@Test
	public void requestMergeFoldsAnotherCacheIn() throws Exception {
		saveDownloaded("other-cache", "http://other/x.mp3");
		service.selectCache("main-cache");
		runAll();
		service.requestMerge("other-cache");
		// requestMerge loads other-cache into the selected map through AudioCacheLoader.
		assertEquals(AudioCacheLoader.class, runNext());
		assertTrue(service.isDownloaded("http://other/x.mp3"));
		assertEquals(1, count("LOADED"));
		waitFor(() -> !app.getFileStreamPath("other-cache").exists());
		// Once merged, the file is removed, so a second request starts nothing.
		service.requestMerge("other-cache");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheIsRecordedByUpdater() throws Exception {
		service.selectCache("first-cache");
		runAll();
		String uri = base + "/audio/late.mp3";
		download(uri);
		// The download is queued while first-cache is selected, but its fetch runs after
		// second-cache is selected.
		Intent fetch = shadowOf(app).getNextStartedService();
		service.selectCache("second-cache");
		runAll();
		app.startService(fetch);
		assertEquals(FileDownloader.class, runNext());
		// The downloader itself sends no DOWNLOADED; AudioCacheUpdater, run next, records the
		// download and sends it.
		assertEquals(0, count("DOWNLOADED"));
		assertEquals(AudioCacheUpdater.class, runNext());
		assertEquals(1, count("DOWNLOADED"));
		// Reads first-cache from disk to check that the entry and its file are there, while the
		// selected map has no entry for the URL.
		AudioCacheMap first = AudioCacheSaver.load(app, "first-cache");
		assertTrue(first.isDownloaded(uri));
		assertArrayEquals(SONG, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
		assertFalse(service.contains(uri));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientAsksTheMapAndSeesStatusChanges() throws Exception {
		String uri = downloaded("bound.mp3");
		// onBind's LocalBinder hands back this same instance, used through the
		// AudioCacheController type.
		AudioCacheController bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		assertTrue(bound.getItem(uri).downloaded);
		assertTrue(bound.contains(uri));
		assertTrue(bound.isDownloaded(uri));
		assertEquals(service.cacheMap.getPath(uri), bound.getPath(uri));
		String unknown = base + "/audio/unknown.mp3";
		// An unknown URL gets an item with status READY, false from contains and isDownloaded, and
		// an empty path.
		assertEquals(CacheStatus.READY, bound.getItem(unknown).status);
		assertFalse(bound.contains(unknown) || bound.isDownloaded(unknown));
		assertEquals("", bound.getPath(unknown));
		// A status set through the bound client is broadcast as STATUS_CHANGE once the main looper
		// idles.
		bound.setStatus(unknown, CacheStatus.ERROR);
		idle();
		assertEquals(List.of("ERROR"), statuses(unknown));
	}
}
