package com.briravio.bangalex.erangel44;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader keeps it in a small private file; PlaylistExpander builds
 * it from string-array resources.
 */
class Playlist {
	final String id;
	String name;
	String description;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads and writes a playlist file: the time it was saved, the playlist's texts, then each
	 * track. The state may be set to CANCELLED from another thread to stop a load.
	 */
	static final class PlaylistLoader {
		enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in milliseconds. */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				timestamp = in.readLong();
				Playlist read = new Playlist(readString(in), readString(in));
				read.description = readString(in);
				for (int count = in.readInt(); count > 0; count--) {
					if (state == LoadState.CANCELLED)
						return;
					read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				playlist = read;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			if (state == LoadState.RUNNING)
				state = LoadState.DONE;
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.description);
				out.writeInt(playlist.tracks.size());
				for (AudioItem item : playlist.tracks) {
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.path);
					writeString(out, item.type);
				}
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			state = LoadState.DONE;
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** True when the load did not finish. */
		boolean hasFailed() {
			return state != LoadState.DONE;
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null)
				out.writeUTF(value);
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types, one
	 * track a row. cancel() may be called from another thread to stop it.
	 */
	static final class PlaylistExpander {
		private final Playlist playlist;
		String description;
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistLoader.LoadState.PENDING)
				state = PlaylistLoader.LoadState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
			return this;
		}

		Playlist build() {
			if (!isCancelled())
				state = PlaylistLoader.LoadState.DONE;
			playlist.description = description;
			return playlist;
		}

		void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}
}
