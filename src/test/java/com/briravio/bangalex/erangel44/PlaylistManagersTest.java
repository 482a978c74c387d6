/*
 * Runs the same tests against each playlist manager, passing in per manager its id, its class and
 * the static accessors, which each one names differently. The id fixes the manager's action,
 * broadcast and preferences names, while the extras share one key prefix for all managers. setUp
 * registers a receiver for the five broadcasts and seeds the current playlist. run handles a list
 * of intents on one service instance, where the earlier ones (cancels) only reach onStartCommand,
 * and it returns the broadcast names. Files land in the app's files directory, and the static
 * status queries are checked against what the last run left behind.
 */
package com.briravio.bangalex.erangel44;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Runs each of the ten playlist managers through its own intents, as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra keys carry no id, unlike action and broadcast names, so every manager is expected to
	 * read the same keys.
	 */
	static final String EXTRA = "com.briravio.bangalex.erangel44.PlaylistManager.extra.";

	/**
	 * Naming each case by its id, the first row element, shows which manager failed.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(
				row(487557, Audio487557_PlaylistManager.class, Audio487557_PlaylistManager::getCurrentPlaylist, Audio487557_PlaylistManager::setCurrentPlaylist,
						Audio487557_PlaylistManager::readStatus, Audio487557_PlaylistManager::isExpanding, Audio487557_PlaylistManager::isLoadingOrExpanding, Audio487557_PlaylistManager::isSavingOrExpanding),
				row(487559, Audio487559_PlaylistManager.class, Audio487559_PlaylistManager::getCurrentPlaylist, Audio487559_PlaylistManager::setCurrentPlaylist,
						Audio487559_PlaylistManager::getStatus, Audio487559_PlaylistManager::isExpanding, Audio487559_PlaylistManager::isLoading, Audio487559_PlaylistManager::isSaving),
				row(487563, Audio487563_PlaylistManager.class, Audio487563_PlaylistManager::getCurrentPlaylist, Audio487563_PlaylistManager::setCurrentPlaylist,
						Audio487563_PlaylistManager::getStatus, Audio487563_PlaylistManager::isExpanding, Audio487563_PlaylistManager::isLoading, Audio487563_PlaylistManager::isSaving),
				row(487880, Audio487880_PlaylistManager.class, Audio487880_PlaylistManager::getLastPlaylist, Audio487880_PlaylistManager::setLastPlaylist,
						Audio487880_PlaylistManager::getStatus, Audio487880_PlaylistManager::isExpanding, Audio487880_PlaylistManager::isLoading, Audio487880_PlaylistManager::isSaving),
				row(487885, Audio487885_PlaylistManager.class, Audio487885_PlaylistManager::getCurrentPlaylist, Audio487885_PlaylistManager::setCurrentPlaylist,
						Audio487885_PlaylistManager::readStatus, Audio487885_PlaylistManager::isExpanding, Audio487885_PlaylistManager::isLoading, Audio487885_PlaylistManager::isSaving),
				row(487891, Audio487891_PlaylistManager.class, Audio487891_PlaylistManager::getCurrentPlaylist, Audio487891_PlaylistManager::setCurrentPlaylist,
						Audio487891_PlaylistManager::readStatus, Audio487891_PlaylistManager::isExpanding, Audio487891_PlaylistManager::isLoadingOrExpanding, Audio487891_PlaylistManager::isSavingOrExpanding),
				row(487892, Audio487892_PlaylistManager.class, Audio487892_PlaylistManager::getCurrentPlaylist, Audio487892_PlaylistManager::setCurrentPlaylist,
						Audio487892_PlaylistManager::readStatus, Audio487892_PlaylistManager::isExpanding, Audio487892_PlaylistManager::isLoading, Audio487892_PlaylistManager::isSaving),
				row(487895, Audio487895_PlaylistManager.class, Audio487895_PlaylistManager::getLoadedPlaylist, Audio487895_PlaylistManager::setLoadedPlaylist,
						Audio487895_PlaylistManager::readStatus, Audio487895_PlaylistManager::isExpanding, Audio487895_PlaylistManager::isLoadingOrExpanding, Audio487895_PlaylistManager::isSavingOrExpanding),
				row(487897, Audio487897_PlaylistManager.class, Audio487897_PlaylistManager::getCurrentPlaylist, Audio487897_PlaylistManager::setCurrentPlaylist,
						Audio487897_PlaylistManager::readStatus, Audio487897_PlaylistManager::isExpanding, Audio487897_PlaylistManager::isLoading, Audio487897_PlaylistManager::isSaving),
				row(487899, Audio487899_PlaylistManager.class, Audio487899_PlaylistManager::getCurrentPlaylist, Audio487899_PlaylistManager::setCurrentPlaylist,
						Audio487899_PlaylistManager::readStatus, Audio487899_PlaylistManager::isExpanding, Audio487899_PlaylistManager::isLoading, Audio487899_PlaylistManager::isSaving));
	}

	/**
	 * Packs the arguments in the constructor's order; the runner passes each array back to that
	 * constructor.
	 */
	private static Object[] row(int id, Class<? extends IntentService> manager, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
			Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
		return new Object[] { id, manager, current, setCurrent, status, expanding, loading, saving };
	}

	final String prefix;
	final Class<? extends IntentService> manager;
	final Supplier<Playlist> current;
	final Consumer<Playlist> setCurrent;
	final Function<ContextWrapper, PlaylistStatus> status;
	final Predicate<ContextWrapper> expanding;
	final Predicate<ContextWrapper> loading;
	final Predicate<ContextWrapper> saving;
	final List<Intent> received = new ArrayList<>();
	final Context context = RuntimeEnvironment.getApplication();

	public PlaylistManagersTest(int id, Class<? extends IntentService> manager, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
			Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
		// For id 487557 this gives "com.briravio.bangalex.erangel44.Audio487557.PlaylistManager.",
		// which is followed by "action." or "broadcast.", and without its last dot it is the
		// preferences name.
		this.prefix = "com.briravio.bangalex.erangel44.Audio" + id + ".PlaylistManager.";
		this.manager = manager;
		this.current = current;
		this.setCurrent = setCurrent;
		this.status = status;
		this.expanding = expanding;
		this.loading = loading;
		this.saving = saving;
	}

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// These five names are the only broadcasts recorded; any other action would not reach
		// received.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The seeded playlist gives SAVE something to write and supplies the id, name and
		// description that expansion and a later load are expected to keep.
		Playlist playlist = new Playlist("pl", "My tracks");
		playlist.description = "Tracks of the day";
		setCurrent.accept(playlist);
	}

	private Intent intent(String action, String filename) {
		// The explicit component routes the intent to this row's manager; a null filename is put
		// as a null extra.
		return new Intent(prefix + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Resource arrays supply the tracks' files, titles, descriptions and types; with
	 * SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED is expected to be followed by PLAYLIST_SAVED.
	 */
	private Intent expand(String filename) {
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Handles the intents in order on one service instance; a CANCEL goes through onStartCommand first. */
	private List<String> run(Intent... intents) {
		received.clear();
		// The last intent is built into the controller and handled; the rest are matched by
		// identity, so each earlier one reaches only onStartCommand, with startId 1.
		Intent last = intents[intents.length - 1];
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, last).create();
		for (Intent intent : intents)
			if (intent != last)
				controller.get().onStartCommand(intent, 0, 1);
		controller.handleIntent();
		// Broadcasts go out through the main looper, so they are in received only after idle.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
		return actions;
	}

	/**
	 * Status of the last broadcast; this throws an index error if the run broadcast nothing.
	 */
	private String statusExtra() {
		return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		// A missing file is not an error: it gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", "missing")));
		assertEquals("NOT_FOUND", statusExtra());
	}

	@Test
	public void expandSavesAndLoadsBack() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("tracks")));
		Playlist expanded = current.get();
		// The three tracks come from the resource arrays by index, so the second track pairs the
		// second entry of each array.
		assertEquals(3, expanded.tracks.size());
		AudioItem item = expanded.tracks.get(1);
		assertEquals("Evening", item.title);
		assertEquals("A calm close", item.description);
		assertEquals("audio/two.wav", item.path);
		assertEquals("two.wav", item.fileName);
		assertEquals("asset", item.type);
		assertEquals("Tracks of the day", expanded.description);
		// The expanded playlist is expected to be handed to AudioService as the very same
		// instance.
		assertSame(expanded, AudioService.playlist);
		assertTrue(context.getFileStreamPath("tracks").exists());

		// Clearing the current playlist makes the next LOAD read it back from the file written
		// above.
		setCurrent.accept(null);
		// A max age of 0 is expected to load, with status FRESH, even though the file was written
		// before this run.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", "tracks").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
		Playlist loaded = current.get();
		assertEquals("pl", loaded.id);
		assertEquals("My tracks", loaded.name);
		// The third track's path is a web URL rather than an asset path, and it must survive the
		// save and load round trip.
		assertEquals("https://example.com/audio/three.mp3", loaded.tracks.get(2).path);
		assertEquals("Streamed from the web", loaded.tracks.get(2).description);
		assertEquals(PlaylistStatus.FRESH, status.apply((ContextWrapper) context));
		assertSame(loaded, AudioService.playlist);

		// After sleeping 20 ms the file is at least 20 ms old, more than the 10 ms allowed, so the
		// load is refused with status STALE.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", "tracks").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		assertEquals("STALE", statusExtra());
	}

	@Test
	public void saveAndItsErrors() {
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", "saved")));
		assertTrue(context.getFileStreamPath("saved").exists());
		// An empty filename makes SAVE fail with ERROR_SAVING and LOAD fail with ERROR_LOADING,
		// not with NOT_FOUND.
		assertEquals(Arrays.asList("ERROR"), run(intent("SAVE", "")));
		assertEquals("ERROR_SAVING", statusExtra());
		assertEquals(Arrays.asList("ERROR"), run(intent("LOAD", "")));
		assertEquals("ERROR_LOADING", statusExtra());
		setCurrent.accept(null);
		// With no current playlist, expanding fails with ERROR_EXPANDING even though the resource
		// ids are valid.
		assertEquals(Arrays.asList("ERROR"), run(expand("tracks")));
		assertEquals("ERROR_EXPANDING", statusExtra());
	}

	@Test
	public void cancelStopsLoadAndExpansion() {
		// Saving first leaves a loadable file and a known playlist instance to compare against.
		run(intent("SAVE", "cancelled"));
		Playlist before = current.get();
		// A CANCEL sent ahead of EXPAND ends it in ERROR with CANCELLED_EXPANDING, which the
		// status query then also reports, and the current playlist stays the same instance.
		assertEquals(Arrays.asList("ERROR"), run(intent("CANCEL", null), expand("cancelled")));
		assertEquals("CANCELLED_EXPANDING", statusExtra());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply((ContextWrapper) context));
		assertSame(before, current.get());
		// The same holds for LOAD: the saved file exists, yet the cancel keeps it from replacing
		// the playlist.
		assertEquals(Arrays.asList("ERROR"), run(intent("CANCEL", null), intent("LOAD", "cancelled")));
		assertEquals("CANCELLED_LOADING", statusExtra());
		assertSame(before, current.get());
	}

	@Test
	public void cancelDuringLoadStopsIt() throws Exception {
		// The expansion writes a complete playlist file, whose bytes are then fed through the
		// FIFO.
		run(expand("whole"));
		byte[] file = Files.readAllBytes(context.getFileStreamPath("whole").toPath());
		File fifo = context.getFileStreamPath("piped");
		// mkfifo needs a POSIX system; exit status 0 means the named pipe now sits at the
		// files-directory path for "piped".
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		received.clear();
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent("LOAD", "piped")).create();
		// The first half of the file goes in while the load waits for the rest, then CANCEL.
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(fifo)) {
				out.write(file, 0, file.length / 2);
				out.flush();
				controller.get().onStartCommand(intent("CANCEL", null), 0, 2);
				out.write(file, file.length / 2, file.length - file.length / 2);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// handleIntent runs the load on the test thread while the writer feeds it; join makes sure
		// the writer is done before the broadcasts are checked.
		controller.handleIntent();
		writer.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast is expected, and it carries CANCELLED_LOADING.
		assertEquals(1, received.size());
		assertEquals("CANCELLED_LOADING", statusExtra());
	}

	@Test
	public void staticQueriesReportTheLastStatus() {
		ContextWrapper wrapper = (ContextWrapper) context;
		run(intent("LOAD", "missing"));
		assertEquals(PlaylistStatus.NOT_FOUND, status.apply(wrapper));
		// After a not-found load, none of the busy predicates holds.
		assertFalse(loading.test(wrapper) || saving.test(wrapper) || expanding.test(wrapper));
		run(intent("SAVE", "saved"));
		assertEquals(PlaylistStatus.SAVED, status.apply(wrapper));
		// Writes STATUS straight into the manager's preferences, named by the prefix without its
		// final dot; commit writes at once, so the queries see the change.
		context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
				.putString("STATUS", "EXPANDING").commit();
		// While the stored status is EXPANDING, every row's loading and saving predicates are
		// expected to hold too, including those named just isLoading or isSaving.
		assertTrue(expanding.test(wrapper) && loading.test(wrapper) && saving.test(wrapper));
	}
}
