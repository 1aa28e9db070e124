/*
 * Holds one playlist as public mutable fields plus a track list, and converts it to and from a
 * single JSON object whose keys the two private methods share. PlaylistLoader reads or writes that
 * JSON and records the file's save timestamp. PlaylistExpander appends tracks and copies playback
 * settings into a new playlist. Both nested classes keep a volatile state that is moved forward by
 * compareAndSet, so another thread can cancel them by writing the state while the work runs.
 */
package com.sylario.dancemonkey;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The shared playlist: its settings and tracks. PlaylistLoader reads and writes it as JSON in the
 * app's private files; PlaylistExpander builds one from parallel string arrays.
 */
public class Playlist {
	public String id;
	public String name;
	public int repeatMode;
	public int shuffleMode;
	public int trackIndex;
	public long trackPosition;
	/**
	 * The list object never changes, but its content does, and it is not synchronized.
	 */
	public final List<Track> tracks = new ArrayList<Track>();

	public static class Track {
		public String file;
		public String title;
		public String description;
		public String type;

		public Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Copies the playlist that the loader has read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// Requires a loader whose load ended with a playlist, or one built with a playlist;
		// otherwise loader.playlist is null.
		this(loader.playlist.id, loader.playlist.name);
		repeatMode = loader.playlist.repeatMode;
		shuffleMode = loader.playlist.shuffleMode;
		trackIndex = loader.playlist.trackIndex;
		trackPosition = loader.playlist.trackPosition;
		// The list is new, but the Track objects are shared with the loader's playlist, so editing
		// a Track changes both.
		tracks.addAll(loader.playlist.tracks);
	}

	// The file format, used by both save and load
	private JSONObject toJson(long timestamp) throws JSONException {
		JSONArray trackArray = new JSONArray();
		for(Track track : tracks) {
			trackArray.put(new JSONObject()
					.put("file", track.file)
					.put("title", track.title)
					.put("description", track.description)
					.put("type", track.type));
		}
		// The timestamp comes from the caller, so save can record the same value it keeps in the
		// loader.
		return new JSONObject()
				.put("timestamp", timestamp)
				.put("id", id)
				.put("name", name)
				.put("repeatMode", repeatMode)
				.put("shuffleMode", shuffleMode)
				.put("trackIndex", trackIndex)
				.put("trackPosition", trackPosition)
				.put("tracks", trackArray);
	}

	// A null string is left out by toJson, so it reads back as null
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist(json.optString("id", null),
				json.optString("name", null));
		// getInt and getLong throw JSONException for a missing key, which load turns into FAILED.
		playlist.repeatMode = json.getInt("repeatMode");
		playlist.shuffleMode = json.getInt("shuffleMode");
		playlist.trackIndex = json.getInt("trackIndex");
		playlist.trackPosition = json.getLong("trackPosition");
		JSONArray trackArray = json.getJSONArray("tracks");
		for(int i = 0; i < trackArray.length(); i++) {
			JSONObject track = trackArray.getJSONObject(i);
			playlist.tracks.add(new Track(track.optString("file", null),
					track.optString("title", null),
					track.optString("description", null),
					track.optString("type", null)));
		}
		return playlist;
	}

	/**
	 * Reads or writes one file; a loader loads at most once, because load begins only from
	 * PENDING.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Other threads may set CANCELLED directly, so the loader only moves the state on with
		 * compareAndSet and never overwrites CANCELLED.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class,
						LoadState.class, "state");

		/**
		 * Written after timestamp and playlist on success, so a thread that reads DONE also sees
		 * both.
		 */
		public volatile LoadState state = LoadState.PENDING;
		// When the file was saved, in milliseconds
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException and a read failure IOException; content
		 * that is not a playlist ends FAILED without throwing.
		 */
		public void load(Context context, String filename) throws IOException {
			// A second call, or a call after a cancel, returns at once without reading, which is
			// why PlaylistManager makes a new loader per load.
			if(!STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING)) {
				return;
			}
			String text;
			// FileNotFoundException is an IOException, so a missing file also sets FAILED before
			// it is thrown again.
			try(InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} catch(IOException e) {
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				// A file without a timestamp fails here even if the playlist parsed; playlist is
				// set only after both succeed.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				// If CANCELLED was written meanwhile, this compareAndSet fails and the state stays
				// CANCELLED, though playlist and timestamp are already set.
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
			} catch(JSONException e) {
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
			}
		}

		public void save(Context context, String filename) throws IOException {
			// The same instant goes into the file and into timestamp, and timestamp is set only
			// once the write has finished without error.
			long now = System.currentTimeMillis();
			byte[] bytes;
			try {
				// Needs a playlist from the constructor or from a finished load; save neither
				// checks nor changes state.
				bytes = playlist.toJson(now).toString().getBytes(StandardCharsets.UTF_8);
			} catch(JSONException e) {
				// Only a non-finite number makes put fail, and the fields are all integral
				throw new IOException(e);
			}
			try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(bytes);
			}
			timestamp = now;
		}
	}

	/**
	 * Builds a new playlist from the given id and name, the tracks added and the settings copied
	 * in build.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

		private static final AtomicReferenceFieldUpdater<PlaylistExpander, ExpandState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class,
						ExpandState.class, "state");

		public int repeatMode;
		public int shuffleMode;
		public int trackIndex;
		public long trackPosition;
		public volatile ExpandState state = ExpandState.PENDING;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		public void cancel() {
			// A plain write, not compareAndSet, so it overrides any state, DONE included.
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * One track per index present in all four arrays; stops once cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles,
				String[] descriptions, String[] trackTypes) {
			// Does nothing when the state is not PENDING: a second call or a cancelled expander
			// keeps its state, and a second call still appends tracks.
			STATE.compareAndSet(this, ExpandState.PENDING, ExpandState.RUNNING);
			// Example: arrays of 5, 5, 4 and 5 entries give tracks for indexes 0 to 3; the extra
			// entries are ignored.
			int count = Math.min(Math.min(files.length, titles.length),
					Math.min(descriptions.length, trackTypes.length));
			// Cancellation is seen between tracks, so a cancel partway leaves a partial list.
			for(int i = 0; i < count && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i],
						trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.trackIndex = trackIndex;
			playlist.trackPosition = trackPosition;
			STATE.compareAndSet(this, ExpandState.RUNNING, ExpandState.DONE);
			// Returns the same internal playlist on every call, partial or not, and also when
			// cancelled; the state then stays CANCELLED.
			return playlist;
		}
	}
}
