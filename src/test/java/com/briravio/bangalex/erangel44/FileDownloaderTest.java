/*
 * Drives FileDownloader against a local HTTP server, one intent per run on a Robolectric
 * IntentService, and checks the local broadcasts it sends. setUp starts a server with three
 * handlers: a small audio body under /files/, an HTML page, and a slow stream that cancels its own
 * download partway through. It also registers one receiver that collects every broadcast into
 * received. run builds the service and keeps the instance in running so the slow handler can reach
 * it, then handles the intent and flushes the main looper so the broadcasts arrive; last picks one
 * broadcast out by action. run never clears received, so a test that runs twice clears it in
 * between.
 */
package com.briravio.bangalex.erangel44;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final byte[] SONG = "ID3 song bytes".getBytes();
	HttpServer server;
	String base;
	File dir;
	FileDownloader running;
	final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built only after start, from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Sending SONG.length as a fixed length lets the progress check expect exactly that
			// many bytes.
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		server.createContext("/page", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("<p/>".getBytes());
			exchange.close();
		});
		// A length of 0 makes HttpServer send the body chunked, with no total known up front.
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// The first 3 MiB (3 * 1024 * 1024 bytes) is flushed before the cancel, so the
			// response is already streaming when it comes; the cancel names this URL and arrives
			// on the server thread with startId 2.
			out.write(new byte[3 * 1024 * 1024]);
			out.flush();
			running.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
					.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow"), 0, 2);
			// The second 3 MiB is written after the cancel, so a download that ignored it would
			// reach the end and broadcast DOWNLOADED, which the test rules out.
			out.write(new byte[3 * 1024 * 1024]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = Files.createTempDirectory("downloads").toFile();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// An IntentFilter rejects an intent carrying a category it lacks, so the default category
		// is added to let broadcasts with it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR))
			filter.addAction(action);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * "tag" is an arbitrary caller extra that the tests expect back on the broadcasts; a null
	 * toPath leaves EXTRA_TO_PATH out entirely.
	 */
	private Intent request(String path, String toPath) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, base + path).putExtra("tag", "mine");
		return toPath == null ? intent : intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
	}

	/**
	 * handleIntent runs onHandleIntent on the test thread, so the download is over when it
	 * returns, and LocalBroadcastManager delivers through the main looper, hence the idle. Each
	 * action is cut after BROADCAST_PREFIX, so the downloaded broadcast becomes "DOWNLOADED".
	 */
	private List<String> run(Intent intent) {
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
		running = controller.get();
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : received)
			actions.add(broadcast.getAction().substring(FileDownloader.BROADCAST_PREFIX.length()));
		return actions;
	}

	/**
	 * Returns the latest broadcast with exactly this action, or null if none came.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent broadcast : received)
			if (broadcast.getAction().equals(action))
				found = broadcast;
		return found;
	}

	@Test
	public void downloadsToFileAndToFolder() throws Exception {
		File file = new File(dir, "named.mp3");
		// With a file path as target, the expected order is DOWNLOADING, a single PROGRESS, then
		// DOWNLOADED.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(request("/files/a.mp3", file.getPath())));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		Intent done = last(FileDownloader.BROADCAST_DOWNLOADED);
		assertEquals("mine", done.getStringExtra("tag"));
		assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
		// The last progress count must equal the whole body, so progress is counted in bytes
		// actually received.
		assertEquals(SONG.length, last(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals("mine", last(FileDownloader.BROADCAST_PROGRESS).getStringExtra("tag"));

		received.clear();
		// With a folder as target, the file is expected to take its name from the last URL
		// segment, song.mp3.
		run(request("/files/song.mp3", dir.getPath()));
		assertArrayEquals(SONG, Files.readAllBytes(new File(dir, "song.mp3").toPath()));
		assertEquals(new File(dir, "song.mp3").getAbsolutePath(), last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
	}

	@Test
	public void unacceptableMimeTypeAndHttpErrorEndInError() {
		// The served type carries a charset parameter while the list holds only text/html, and the
		// run is still expected to end in ERROR.
		Intent page = request("/page", new File(dir, "page").getPath())
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
		List<String> actions = run(page);
		assertEquals("ERROR", actions.get(actions.size() - 1));
		assertNotNull(last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

		received.clear();
		// No context matches /missing, so HttpServer answers 404, which the error message is
		// expected to contain.
		actions = run(request("/missing", new File(dir, "missing").getPath()));
		assertEquals("ERROR", actions.get(actions.size() - 1));
		assertTrue(last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		assertFalse(actions.contains("DOWNLOADED"));
	}

	@Test
	public void cancelForRunningUrlEndsInCancelled() {
		List<String> actions = run(request("/slow", new File(dir, "slow").getPath()));
		// The action list serves as the assertion message, so a failure shows what was broadcast
		// instead.
		assertTrue(actions.toString(), actions.contains("CANCELLED"));
		assertFalse(actions.contains("DOWNLOADED"));

		// A cancel with no extras cancels whatever runs, and the worker does not take it for a request.
		received.clear();
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
		IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, cancel).create();
		// The cancel goes through onStartCommand as Android would deliver it; handleIntent then
		// gives the same intent to the worker, and exactly one broadcast, CANCELLED, is expected
		// in total.
		controller.get().onStartCommand(cancel, 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		// The full action is compared here, since received holds the broadcasts unstripped.
		assertEquals(FileDownloader.BROADCAST_CANCELLED, received.get(0).getAction());
	}

	@Test
	public void existingFileIsKeptWithoutOverwrite() throws Exception {
		File file = new File(dir, "kept.mp3");
		Files.write(file.toPath(), "old".getBytes());
		// With EXTRA_OVERWRITE false and the target present, DOWNLOADED is the only broadcast
		// expected, and the old 3 bytes stay.
		List<String> actions = run(request("/files/kept.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
		assertEquals(Arrays.asList("DOWNLOADED"), actions);
		assertEquals("old", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void requestWithoutTargetEndsInInvalidParameters() {
		// Without EXTRA_TO_PATH, ERROR is the only broadcast, with no DOWNLOADING before it, and
		// it carries the app's invalid-parameters string.
		assertEquals(Arrays.asList("ERROR"), run(request("/files/a.mp3", null)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}
}
