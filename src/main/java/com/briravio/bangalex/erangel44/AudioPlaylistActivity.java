/*
 * onCreate builds the list and button, derives the manager's action prefix from the load intent,
 * registers for AudioService's state broadcast and the manager's replies, and then starts the
 * load. A loaded or expanded reply refills the list from currentPlaylist. The first NOT_LOADED or
 * ERROR reply instead asks the manager to expand the playlist from the resource arrays. Rows start
 * playback or a tag read, and the results come back on the main thread.
 */
package com.briravio.bangalex.erangel44;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * What the ten audio screens share: the playlist from the screen's manager in a list, playback
 * through TrackDataLoader and AudioService, the play/pause button, and the track-info dialogs
 * (2 shows the info, 3 shows that it is loading). Each screen supplies its manager, its callbacks
 * and the fields they fill.
 */
abstract class AudioPlaylistActivity extends Activity {
	static final String MANAGER_EXTRA = "com.briravio.bangalex.erangel44.PlaylistManager.extra.";
	/**
	 * This order must match showTrackFields' parameters, because fillInfoView pairs trackFields[i]
	 * with INFO_VIEWS[i].
	 */
	private static final int[] INFO_VIEWS = { R.id.info_name, R.id.info_title, R.id.info_artist, R.id.info_album,
			R.id.info_year_genre, R.id.info_comment, R.id.info_details };

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast(intent.getAction());
		}
	};
	private final Handler main = new Handler(Looper.getMainLooper());
	private Intent loadIntent;
	private String managerPrefix;
	/**
	 * This makes the resources get expanded at most once per activity instance; a failure after
	 * that expansion is ignored.
	 */
	private boolean expandRequested;
	private TrackAdapter adapter;
	private TextView statusView;
	private Button playPause;
	private View infoView;
	/**
	 * It holds the latest values even before dialog 2 exists, so the first showing can fill them
	 * in.
	 */
	private String[] trackFields = new String[INFO_VIEWS.length];
	private Future<?> trackInfoRequest;

	/** The screen's manager's intent that loads the playlist file. */
	abstract Intent createLoadIntent(String fileName);

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract TrackDataLoader.PlaybackCallback playbackCallback(AudioItem item);

	/** The message the screen's playback callback kept. */
	abstract String keptError();

	abstract LoadCallback trackInfoCallback(AudioItem item);

	/** Shows the info dialog with no tags, for a track with nothing to read. */
	abstract Runnable blankTrackInfo(AudioItem item);

	/** Tells that the tags could not be read. */
	abstract Runnable unableToGetTrackInfo();

	String playlistFileName() {
		// This uses the runtime subclass, so Audio487899 gets "Audio487899.playlist".
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_screen);
		statusView = findViewById(R.id.status);
		playPause = findViewById(R.id.play_pause);
		playPause.setOnClickListener(view -> togglePlayback());
		RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		adapter = new TrackAdapter();
		list.setAdapter(adapter);
		refreshPlayButton();

		loadIntent = createLoadIntent(playlistFileName());
		// The trailing "action.LOAD" is cut off, so an action "P.action.LOAD" gives "P.". This
		// requires the manager's load action to end with that text.
		managerPrefix = loadIntent.getAction().substring(0, loadIntent.getAction().length() - "action.LOAD".length());
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(managerPrefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the manager's reply cannot be
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(loadIntent);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void onBroadcast(String action) {
		if (AudioService.BROADCAST_STATE.equals(action)) {
			refreshPlayButton();
		} else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
			Playlist playlist = currentPlaylist();
			adapter.setTracks(playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList());
		} else if (!expandRequested) {
			// The playlist file is missing, stale or unreadable: build it from the resources.
			expandRequested = true;
			setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
			// This copies the load intent, keeping its target and extras, and swaps in the EXPAND
			// action with the four resource array ids.
			startService(new Intent(loadIntent).setAction(managerPrefix + "action.EXPAND")
					.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.audio_files)
					.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.audio_titles)
					.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
					.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
					.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
		}
	}

	/** Plays the item: the loader, then the screen's callback, then AudioService. */
	void play(AudioItem item) {
		// The screen's callback is fetched once and wrapped. On error it runs first, so keptError
		// then returns the message it has just kept.
		final TrackDataLoader.PlaybackCallback callback = playbackCallback(item);
		TrackDataLoader.load(this, item, new TrackDataLoader.PlaybackCallback() {
			@Override
			public void onTrackData(TrackData data) {
				callback.onTrackData(data);
			}

			@Override
			public void onError(String message, int code) {
				callback.onError(message, code);
				statusView.setText(keptError());
			}
		});
	}

	/** Reads the item's tags off the main thread, showing dialog 3 meanwhile. */
	void requestTrackInfo(final AudioItem item) {
		// Dialog 3 goes up before either branch. In the callbacks shown, removing it is the first
		// thing done when a result arrives.
		showDialog(3);
		if (!TrackDataLoader.TYPE_ASSET.equals(item.type)) {
			// Only asset tracks are read. Other types get the blank runnable, which is posted so
			// it runs after this method returns.
			main.post(blankTrackInfo(item));
			return;
		}
		final LoadCallback callback = trackInfoCallback(item);
		final Runnable unable = unableToGetTrackInfo();
		// The future is kept so endTrackInfoRequest can cancel it. Both outcomes are posted
		// through the main-thread handler, because they touch dialogs and views.
		trackInfoRequest = TrackDataLoader.EXECUTOR.submit(() -> {
			try {
				TrackInfo info = TrackInfo.read(this, item);
				main.post(() -> callback.onLoaded(info));
			} catch (Exception e) {
				main.post(unable);
			}
		});
	}

	/** Ends the pending track-info request. */
	void endTrackInfoRequest() {
		if (trackInfoRequest != null)
			trackInfoRequest.cancel(false);
		trackInfoRequest = null;
	}

	/** Puts the track's info into dialog 2's views; null shows as blank. */
	void showTrackFields(String name, String title, String artist, String album, String yearOrGenre, String comment, String details) {
		trackFields = new String[] { name, title, artist, album, yearOrGenre, comment, details };
		// infoView stays null until dialog 2 is first created; until then the values wait in
		// trackFields for onPrepareDialog.
		if (infoView != null)
			fillInfoView();
	}

	private void fillInfoView() {
		for (int i = 0; i < INFO_VIEWS.length; i++)
			((TextView) infoView.findViewById(INFO_VIEWS[i])).setText(trackFields[i] == null ? "" : trackFields[i]);
	}

	/** Brings the play/pause button up to date with AudioService. */
	void refreshPlayButton() {
		// This reads AudioService's static flag, which is false before the service has ever
		// played, so the button then shows Play.
		boolean playing = AudioService.playing;
		playPause.setText(playing ? R.string.pause : R.string.play);
		playPause.setCompoundDrawablesWithIntrinsicBounds(playing ? R.drawable.ic_pause : R.drawable.ic_play, 0, 0, 0);
	}

	/** Hands the track to AudioService. */
	void playTrackData(AudioItem item, TrackData data) {
		statusView.setText(item.title);
		startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
				.putExtra(AudioService.EXTRA_PATH, data.path).putExtra(AudioService.EXTRA_TYPE, data.type));
	}

	private void togglePlayback() {
		// The action is chosen from the flag at tap time. AudioService ignores RESUME while it has
		// no current track.
		startService(new Intent(AudioService.playing ? AudioService.ACTION_PAUSE : AudioService.ACTION_RESUME, null, this, AudioService.class));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The inflated view is kept so that later showTrackFields calls can update an open
			// dialog.
			infoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// This runs on every showDialog(2), so a reused dialog shows the latest trackFields.
		if (id == 2)
			fillInfoView();
	}

	/** The track list: tapping a row plays it, its info button asks for its tags. */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Row> {
		/**
		 * The list starts empty, so getItemCount is 0 until the playlist arrives.
		 */
		private List<AudioItem> tracks = Collections.emptyList();

		final class Row extends RecyclerView.ViewHolder {
			final TextView title;
			final TextView description;
			final View info;

			Row(View view) {
				super(view);
				title = view.findViewById(R.id.track_title);
				description = view.findViewById(R.id.track_description);
				info = view.findViewById(R.id.track_info);
			}
		}

		void setTracks(List<AudioItem> tracks) {
			this.tracks = tracks;
			notifyDataSetChanged();
		}

		@Override
		public Row onCreateViewHolder(ViewGroup parent, int viewType) {
			return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(Row row, int position) {
			final AudioItem item = tracks.get(position);
			row.title.setText(item.title);
			row.description.setText(item.description);
			// Listeners are rebound on each bind, because recycled rows would otherwise keep an
			// earlier item.
			row.itemView.setOnClickListener(view -> play(item));
			row.info.setOnClickListener(view -> requestTrackInfo(item));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
