package com.torbelio.chebadjel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A PlaylistExpander makes one from the app's track arrays; a
 * PlaylistLoader saves it to the app's private file of a given name, as JSON, and reads it back.
 */
public class Playlist {
	public String id;
	public String name;
	public String title;
	public String description;
	public String subtitle;
	public String image;
	public final List<Track> tracks = new ArrayList<Track>();

	public static final class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * Only the expander uses this; title and the other fields stay null until build.
	 */
	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The playlist that the loader has read; the context and flags are not used.
	 */
	public Playlist(PlaylistLoader loader, Context context, byte flags) {
		// json is set only by a load that parsed, so the loader must have reached LOADED.
		final JSONObject json = loader.json;
		id = json.optString("id");
		name = json.optString("name");
		title = json.optString("title");
		description = json.optString("description");
		subtitle = json.optString("subtitle");
		image = json.optString("image");
		// Missing fields read as "". A missing tracks array gives no tracks; every entry must be
		// an object.
		final JSONArray array = json.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject track = array.optJSONObject(i);
			tracks.add(new Track(track.optString("file"), track.optString("title"),
					track.optString("description"), track.optString("trackType")));
		}
	}

	/**
	 * Loads a playlist from a file, or saves one to it. Another thread may set state to CANCELLED
	 * while it runs.
	 */
	public static class PlaylistLoader {
		public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		/**
		 * Volatile so a CANCELLED set on another thread is seen.
		 */
		public volatile State state = State.IDLE;
		// When the playlist was saved, in milliseconds.
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * A file that can't be parsed leaves the state FAILED.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			final String text;
			try (InputStream in = context.openFileInput(filename)) {
				// A read failure propagates and leaves the state LOADING.
				text = AudioCacheMap.readText(in);
			}
			try {
				final JSONObject loaded = new JSONObject(text);
				// A missing or non-numeric timestamp makes the file count as unparsable.
				timestamp = loaded.getLong("timestamp");
				json = loaded;
				// Only LOADING moves on, so a CANCELLED set meanwhile stands even though json is
				// kept.
				if (state == State.LOADING)
					state = State.LOADED;
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			timestamp = System.currentTimeMillis();
			final JSONObject saved = new JSONObject();
			try {
				// Needs the playlist given to the constructor. In org.json, put with a null value
				// drops the key, so null fields are left out and load back as "".
				saved.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("description", playlist.description)
						.put("subtitle", playlist.subtitle).put("image", playlist.image);
				final JSONArray array = new JSONArray();
				for (Track track : playlist.tracks) {
					array.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				saved.put("tracks", array);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(saved.toString().getBytes("UTF-8"));
			}
			// A cancel during the save does not stop the write; it only keeps the state CANCELLED.
			if (state == State.SAVING)
				state = State.SAVED;
		}
	}

	/**
	 * Makes a playlist of the given id and name from the app's track arrays.
	 */
	public static class PlaylistExpander {
		public enum State { STARTED, EXPANDING, EXPANDED, CANCELLED }

		public volatile State state = State.STARTED;
		public String title;
		public String description;
		public String subtitle;
		public String image;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Takes track i from the i-th entry of each array; a cancel stops it.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Cancelled before it starts, the playlist keeps no tracks.
			if (isCancelled())
				return this;
			state = State.EXPANDING;
			// Every array needs at least files.length entries; a shorter one throws. A cancel is
			// seen before each track.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			if (state == State.EXPANDING)
				state = State.EXPANDED;
			return this;
		}

		/**
		 * Returns the same instance each time, and a later expand adds to its tracks.
		 */
		public Playlist build() {
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.image = image;
			return playlist;
		}
	}
}
