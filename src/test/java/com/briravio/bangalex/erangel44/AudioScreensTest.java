/*
 * Runs the same tests once for each of ten playlist screens under Robolectric, using real asset
 * tracks and a shadowed media player and metadata retriever. StartedServices runs the services a
 * screen starts and exposes the AudioService it made. waitFor repeats that run until a condition
 * holds. The tests cover expanding on first start and loading on later starts; play, pause, resume
 * and moving to the next track; messages for tracks that cannot play; and the track info dialog.
 */
package com.briravio.bangalex.erangel44;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Each audio screen from its own start, with its manager and AudioService run as Android would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
	/**
	 * "{0}" labels each run with the screen's simple name, the first element of its row.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (Class<?> screen : Arrays.asList(Audio487891.class, Audio487892.class, Audio487895.class, Audio487899.class,
				Audio487557.class, Audio487559.class, Audio487563.class, Audio487880.class, Audio487885.class, Audio487897.class))
			screens.add(new Object[] { screen.getSimpleName(), screen });
		return screens;
	}

	final Class<? extends AudioPlaylistActivity> screen;
	final Application app = RuntimeEnvironment.getApplication();
	final StartedServices services = new StartedServices();
	/**
	 * Alias of the list of started service actions, which tests check and clear between starts.
	 */
	final List<String> started = services.actions;
	AudioService audio;
	AudioPlaylistActivity activity;
	ActivityController<? extends AudioPlaylistActivity> controller;

	public AudioScreensTest(String name, Class<? extends AudioPlaylistActivity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// These fields are static, so they are reset here; otherwise one screen's run would start
		// with the state the previous run left.
		AudioService.playing = false;
		AudioService.playlist = null;
		// Every data source reports a 1000 ms media with no preparation delay, so any path can be
		// prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keys a descriptor source by its offset, so a source made here and the one the app opens
		// for the same asset compare equal.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource one = source("audio/one.wav");
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Trio");
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		// Reading tags for the second track throws; the third track has no tags registered.
		ShadowMediaMetadataRetriever.addException(source("audio/two.wav"), new IllegalArgumentException("unreadable tags"));
	}

	/** The data source that an asset track's file descriptor gives. */
	private DataSource source(String path) throws Exception {
		// Passes descriptor, offset and length just as TrackInfo.read does, so the registered tags
		// match what the app asks for.
		try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	private void runServices() {
		services.run(app);
		audio = services.audio;
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			runServices();
		}
		// The failure message shows the started actions, the status text and the player state, to
		// tell where things stalled.
		assertTrue(started + " " + status() + " " + (audio == null ? null : shadowOf(audio.player).getState()), condition.getAsBoolean());
	}

	/** Starts the screen, as a new launch after the one before has ended. */
	private void start() {
		if (controller != null)
			controller.destroy();
		// setup takes the activity through create, start and resume, and runServices then runs
		// what it started.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		runServices();
	}

	@After
	public void tearDown() {
		controller.destroy();
		if (audio != null)
			audio.onDestroy();
	}

	private List<View> rows() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
		// Measures and lays out the list at 480 by 1600 px so the RecyclerView creates its rows;
		// before layout it has no children.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (View row : rows())
			titles.add(((TextView) row.findViewById(R.id.track_title)).getText().toString());
		return titles;
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.status)).getText().toString();
	}

	private String button() {
		return ((Button) activity.findViewById(R.id.play_pause)).getText().toString();
	}

	private List<String> infoTexts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		// This order fixes the indexes: 0 name, 1 title, 2 artist, 3 album, 4 year and genre, 5
		// comment, 6 details. So subList(2, 4) is artist and album.
		for (int id : new int[] { R.id.info_name, R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year_genre, R.id.info_comment, R.id.info_details })
			texts.add(((TextView) dialog.findViewById(id)).getText().toString());
		return texts;
	}

	@Test
	public void firstStartExpandsAndNextStartLoads() {
		start();
		assertEquals(Arrays.asList("Morning", "Evening", "Night Stream"), titles());
		// The first launch starts two services, the second of them EXPAND; the next launch starts
		// only one, a LOAD.
		assertEquals(2, started.size());
		assertTrue(started.get(1).endsWith("action.EXPAND"));
		started.clear();
		start();
		assertEquals(Arrays.asList("Morning", "Evening", "Night Stream"), titles());
		assertEquals(1, started.size());
		assertTrue(started.get(0).endsWith("action.LOAD"));
	}

	@Test
	public void tappingPlaysPausesResumesAndGoesOn() throws Exception {
		start();
		start();
		rows().get(0).performClick();
		waitFor(() -> audio != null && AudioService.playing);
		// Row 0 is the asset audio/one.wav.
		assertEquals("audio/one.wav", audio.currentPath);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
		assertEquals(app.getString(R.string.pause), button());

		// Each tap toggles the player between PAUSED and STARTED, and the button label between
		// pause and play.
		activity.findViewById(R.id.play_pause).performClick();
		runServices();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(audio.player).getState());
		assertEquals(app.getString(R.string.play), button());
		activity.findViewById(R.id.play_pause).performClick();
		runServices();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
		assertEquals(app.getString(R.string.pause), button());

		// Completing the first track moves playback to audio/two.wav.
		shadowOf(audio.player).invokeCompletionListener();
		runServices();
		assertEquals("audio/two.wav", audio.currentPath);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audio.player).getState());
	}

	@Test
	public void trackThatCannotBeOpenedShowsTheKeptMessage() throws Exception {
		Playlist broken = new Playlist("broken", "Broken");
		broken.tracks.add(new AudioItem("Lost", "Not shipped", "audio/lost.wav", "asset"));
		broken.tracks.add(new AudioItem("Film", "A video", "video/film.mp4", "video"));
		// A file named after the screen class plus ".playlist" makes the screen load these two
		// tracks instead of expanding its own.
		new Playlist.PlaylistLoader(broken).save(app, screen.getSimpleName() + ".playlist");
		start();
		rows().get(0).performClick();
		// The missing asset gives the unable_to_open_track text with its title; the video type
		// gives unsupported_track_type with the type.
		waitFor(() -> status().equals(app.getString(R.string.unable_to_open_track, "Lost")));
		rows().get(1).performClick();
		waitFor(() -> status().equals(app.getString(R.string.unsupported_track_type, "video")));
		// Neither failure starts a play action or sets playing.
		assertFalse(started.contains(AudioService.ACTION_PLAY));
		assertFalse(AudioService.playing);
	}

	@Test
	public void trackInfoShowsTagsBlankDetailsOrToast() throws Exception {
		start();
		rows().get(0).findViewById(R.id.track_info).performClick();
		// A progress dialog shows while the tags are read.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		List<String> texts = infoTexts(ShadowDialog.getLatestDialog());
		assertTrue(texts.toString(), texts.contains("Dawn Trio") && texts.contains("First Light"));
		// The alternatives allow title, year and genre to appear in different fields.
		assertTrue(texts.toString(), texts.contains("Sunrise") || texts.contains("2021") || texts.contains("Ambient"));

		rows().get(2).findViewById(R.id.track_info).performClick();
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		texts = infoTexts(ShadowDialog.getLatestDialog());
		// The third track has no registered tags, so artist and album come out blank.
		assertTrue(texts.toString(), texts.contains("Night Stream") || texts.contains("three.mp3"));
		assertEquals(Arrays.asList("", ""), texts.subList(2, 4));

		ShadowDialog.getLatestDialog().dismiss();
		// The retriever throws for row 1's track, so a toast reports that the info could not be
		// read.
		rows().get(1).findViewById(R.id.track_info).performClick();
		waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
		// No info dialog after the loading one (Robolectric's removeDialog does not dismiss it).
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
