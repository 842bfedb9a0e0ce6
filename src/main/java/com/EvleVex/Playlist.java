/*
 * Holds a list of audio tracks with a current position, and walks it either in list order or in a
 * stored random order, following the repeat rules. PlaylistExpander gathers tracks from resource
 * arrays, replaces each remote M3U entry with the tracks it lists, and build() turns them into a
 * Playlist, shuffled at once under SHUFFLE. PlaylistLoader saves a Playlist as JSON wrapped with a
 * write timestamp, and reads one back in two steps: load() then getPlaylist(). Both helpers use
 * the LoaderState values, and cancel() or a CANCELLED state set from another thread stops their
 * work.
 */
package com.EvleVex;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks, the current track, the shuffle and repeat modes and the play
 * order. Built by a PlaylistExpander (from the screen's resource arrays, expanding remote M3U
 * playlists), written to and read from the app's files by a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistLoadMode {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	private static final String TAG = "Playlist";

	/** Identity of the playlist, e.g. "Audio398829/playlist_31". */
	public String id;
	public String name;
	/** Assets folder of the asset tracks: an asset uri is opened at folder + "/" + uri. */
	public String folder;
	/** Class name of the screen that owns the playlist. */
	public String ownerClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** Last player state the screen saw for this playlist. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Owned by the playlist: build() passes a copy of the expander's list and fromJson a fresh
	 * list, and no method here adds or removes items, so indexes stay valid.
	 */
	private final List<AudioItem> items;
	/** Play order under SHUFFLE (item indexes); null until shuffle() is called. */
	private int[] order;
	/**
	 * setCurrentIndex and fromJson store any value unchecked, which is why getCurrentItem checks
	 * the range.
	 */
	private int currentIndex;

	/**
	 * An empty list starts with no current track (-1), any other list on its first item.
	 */
	private Playlist(List<AudioItem> items) {
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Index of the current track, -1 for none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	/** Uri of the track at index, its key in the audio cache. */
	public String getUri(int index) {
		return items.get(index).uri;
	}

	/** Index of the track (see AudioItem.areSame), -1 if absent. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first track with this uri, -1 if absent. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A track that ended (reason COMPLETED) is played
	 * again under ONE_TRACK. Past the last track, ALL_TRACKS starts over, a manual move stays on
	 * the last track, and an ended track leaves no current track (-1): playback is over.
	 */
	public void next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			currentIndex = -1;
			return;
		}
		// Only an automatic advance repeats a single track: a manual next under ONE_TRACK still
		// moves on, and with no current track the move starts at the first position.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		// Works on play-order positions, not item indexes: with SHUFFLE and order [2, 0, 1], index
		// 0 sits at position 1, so the next position is 2 and the new current index is order[2] =
		// 1.
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
		// From index 1 at position 2 in that order, position 3 reaches count 3: ALL_TRACKS wraps
		// to position 0 (index 2), MANUAL stays at position 2 (index 1), and COMPLETED clears the
		// current track.
		if (position >= count) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				position = 0;
			} else if (reason == AdvanceReason.MANUAL) {
				position = count - 1;
			} else {
				currentIndex = -1;
				return;
			}
		}
		currentIndex = indexAt(position);
	}

	/**
	 * Moves to the previous track in play order. Before the first track, ALL_TRACKS goes on to the
	 * last one; otherwise the first track stays current.
	 */
	public void previous() {
		int count = items.size();
		if (count == 0) {
			currentIndex = -1;
			return;
		}
		// Steps back one play-order position; with order [2, 0, 1] and current index 2 (position
		// 0) this gives -1.
		int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
		if (position < 0) {
			// So -1 becomes the last position under ALL_TRACKS and position 0 otherwise.
			position = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * Makes a new random play order for SHUFFLE, starting with the current track. The items keep
	 * their places in the list.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf selects remove(Object), which drops the value currentIndex;
			// remove(int) would drop whatever sits at that position.
			indexes.remove(Integer.valueOf(currentIndex));
			// With the current track first, positionOf(currentIndex) is 0, so next() goes on to
			// order[1] and the playing track is not repeated.
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	/**
	 * Builds an order lazily when SHUFFLE is set without one, e.g. after shuffleMode was assigned
	 * directly; under SEQUENTIAL a stored order is kept but ignored.
	 */
	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (order == null) {
			shuffle();
		}
		return true;
	}

	private int indexAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	/**
	 * The reverse of indexAt, found by a linear search of order.
	 */
	private int positionOf(int index) {
		if (isShuffled()) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == index) {
					return i;
				}
			}
		}
		return index;
	}

	/** The same logical playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		// Playlists with null ids are never the same, not even two of them.
		return other != null && id != null && id.equals(other.id);
	}

	/** o is this very playlist object. */
	public boolean matches(Object o) {
		return o == this;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		// Arrays.equals treats two null orders as equal, so an unshuffled playlist and a shuffled
		// copy of the same tracks differ.
		if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called by the screens before they compare playlists. The comparisons need no preparation,
	 * so it does nothing.
	 */
	public static void checkState() {
	}

	/**
	 * True when the screen's arrays name a playlist to expand (type PLAYLIST with a file): such a
	 * playlist is loaded and expanded through the screen's PlaylistManager.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesRes);
		String[] files = res.getStringArray(trackFilesRes);
		// Stops at the shorter array; a PLAYLIST entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.PLAYLIST.name().equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores exactly the fields fromJson reads; playerState is not stored, so a loaded playlist
	 * starts Stopped.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", nullable(id));
		json.put("name", nullable(name));
		json.put("folder", nullable(folder));
		json.put("ownerClassName", nullable(ownerClassName));
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("currentIndex", currentIndex);
		// order is written only once shuffle() has built one, and fromJson leaves it null when the
		// key is missing.
		if (order != null) {
			JSONArray orderJson = new JSONArray();
			for (int index : order) {
				orderJson.put(index);
			}
			json.put("order", orderJson);
		}
		JSONArray itemsJson = new JSONArray();
		for (AudioItem item : items) {
			JSONObject itemJson = new JSONObject();
			itemJson.put("title", item.title);
			itemJson.put("description", item.description);
			itemJson.put("artist", item.artist);
			itemJson.put("album", item.album);
			itemJson.put("year", item.year);
			itemJson.put("uri", item.uri);
			itemJson.put("source", item.source.name());
			itemsJson.put(itemJson);
		}
		json.put("items", itemsJson);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// A missing key, a wrong type or an unknown enum name throws here (JSONException, or
		// IllegalArgumentException from valueOf); getPlaylist turns both into an IOException.
		JSONArray itemsJson = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < itemsJson.length(); i++) {
			JSONObject itemJson = itemsJson.getJSONObject(i);
			items.add(new AudioItem(itemJson.getString("title"), itemJson.getString("description"),
					itemJson.getString("artist"), itemJson.getString("album"), itemJson.getString("year"),
					itemJson.getString("uri"), AudioItem.Source.valueOf(itemJson.getString("source"))));
		}
		Playlist playlist = new Playlist(items);
		playlist.id = string(json, "id");
		playlist.name = string(json, "name");
		playlist.folder = string(json, "folder");
		playlist.ownerClassName = string(json, "ownerClassName");
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		// Taken as stored, without checking it against the item count.
		playlist.currentIndex = json.getInt("currentIndex");
		JSONArray orderJson = json.optJSONArray("order");
		if (orderJson != null) {
			playlist.order = new int[orderJson.length()];
			for (int i = 0; i < playlist.order.length; i++) {
				playlist.order[i] = orderJson.getInt(i);
			}
		}
		return playlist;
	}

	/**
	 * JSONObject.put with a null value removes the key, so null is written as JSONObject.NULL and
	 * string() turns it back into null.
	 */
	private static Object nullable(String value) {
		return value != null ? value : JSONObject.NULL;
	}

	/**
	 * isNull is true both for a missing key and for JSONObject.NULL, so both read back as null.
	 */
	private static String string(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	/**
	 * Builds a playlist: on a screen from its four resource arrays, in a PlaylistManager from the
	 * same arrays of a loaded playlist's shell. An entry of type PLAYLIST is a remote M3U file,
	 * fetched over HTTP and replaced by its tracks.
	 */
	public static class PlaylistExpander {

		/**
		 * Connect and read timeout of each M3U fetch.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String name;
		/** Assets folder; the playlist's id when not set. */
		public String folder;
		public String ownerClassName;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		/**
		 * Collects tracks across addTracks calls; build() copies it, so later additions do not
		 * change a built playlist.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel() may run on another thread while addTracks runs: PENDING until
		 * addTracks, then RUNNING, and finally FINISHED, FAILED or CANCELLED.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * The open M3U connection, kept so cancel() can disconnect it; null between fetches.
		 */
		private volatile HttpURLConnection connection;

		/** A screen's builder; the screen is the playlist's owner. */
		public PlaylistExpander(Context context) {
			ownerClassName = context.getClass().getName();
		}

		/** A PlaylistManager's expander of the playlist with this id and name. */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the four resource arrays (see addTracks). */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
		}

		/**
		 * Adds one track per entry; the types are AudioItem.Source names. A PLAYLIST entry is
		 * fetched and its tracks are added in its place, with the entry's description. Fetching
		 * blocks: call it off the main thread when the arrays hold a playlist. A failed fetch
		 * makes build() return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancelled expander adds nothing more, so build() keeps returning null.
			if (state == PlaylistLoader.LoaderState.CANCELLED) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				// The arrays are indexed in step, so titles, descriptions and trackTypes must be
				// at least as long as files; valueOf throws IllegalArgumentException for a type
				// that is not a Source name, and that is not caught here.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Source source = AudioItem.Source.valueOf(trackTypes[i]);
					if (source == AudioItem.Source.PLAYLIST) {
						// The PLAYLIST entry's title is not used; only its description is given to
						// each fetched track.
						addPlaylistTracks(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], "", "", "", files[i], source));
					}
				}
			} catch (IOException e) {
				Log.w(TAG, "Expanding " + id + " failed", e);
				// When cancel() disconnects the connection, the read throws; the state then stays
				// CANCELLED rather than FAILED.
				if (state != PlaylistLoader.LoaderState.CANCELLED) {
					state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			// Only a run that was neither cancelled nor failed becomes FINISHED.
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/**
		 * Reads an M3U playlist: "#EXTINF:duration,title" names the next entry (a negative
		 * duration marks a live stream, "Artist - Title" gives the artist); other "#" lines are
		 * skipped; entries are URLs, relative ones resolved against the playlist's URL.
		 */
		private void addPlaylistTracks(String playlistUrl, String description) throws IOException {
			URL base = new URL(playlistUrl);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			// Published before any network step, so a cancel() from another thread can break even
			// the connect.
			connection = conn;
			try {
				conn.setConnectTimeout(TIMEOUT_MILLIS);
				conn.setReadTimeout(TIMEOUT_MILLIS);
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + playlistUrl);
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String title = null;
				boolean live = false;
				String line;
				// Checked on each line, so a cancel stops the loop even before the disconnect
				// makes readLine fail.
				while ((line = in.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// 8 is the length of "#EXTINF:". "#EXTINF:-1,Band - Song" gives duration
						// "-1" (live) and title "Band - Song"; without a comma the whole rest is
						// the duration and there is no title.
						String duration = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
						live = duration.startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(base, line).toString();
						String artist = "";
						if (title == null || title.length() == 0) {
							title = uri.substring(uri.lastIndexOf('/') + 1);
						} else if (title.indexOf(" - ") > 0) {
							artist = title.substring(0, title.indexOf(" - "));
							title = title.substring(title.indexOf(" - ") + 3);
						}
						items.add(new AudioItem(title, description, artist, "", "", uri,
								live ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE_FILE));
						// Reset so each #EXTINF applies only to the entry right after it.
						title = null;
						live = false;
					}
				}
			} finally {
				// Cleared before the disconnect, so a later cancel() does not touch a finished
				// connection.
				connection = null;
				conn.disconnect();
			}
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			// With no folder set, asset tracks are looked up in a folder named after the id.
			playlist.folder = folder != null ? folder : id;
			playlist.ownerClassName = ownerClassName;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// A SHUFFLE playlist gets its order here, with item 0, the current one, at position 0.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** Stops expanding, dropping a playlist fetch in progress. */
		public void cancel() {
			// The state is set first, so the loops in addTracks and addPlaylistTracks see
			// CANCELLED and the I/O error caused by the disconnect is not recorded as FAILED.
			state = PlaylistLoader.LoaderState.CANCELLED;
			// Read once into a local, because addPlaylistTracks may clear the field between the
			// check and the call.
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Not started yet. */
		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/** Adding tracks. */
		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Writes a playlist to a file in the app's files dir (JSON, with the time it was written) and
	 * reads it back: load() reads the file and its timestamp, getPlaylist() makes the playlist.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED (from any thread) to stop the work. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was written, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * The loaded file's "playlist" object, set by a successful load() and turned into a
		 * Playlist by getPlaylist().
		 */
		private JSONObject content;

		/** A loader for load(). */
		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist toSave) {
			playlist = toSave;
		}

		/**
		 * Reads the file. It throws FileNotFoundException when there is no such file; a file that
		 * holds no playlist leaves the loader failed.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			String text;
			// A missing file raises FileNotFoundException, an IOException; the state becomes
			// FAILED and the exception goes to the caller.
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			try {
				// Expects {"timestamp": ms, "playlist": {...}}, the layout save() writes.
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				content = json.getJSONObject("playlist");
			} catch (JSONException e) {
				Log.w(TAG, fileName + " holds no playlist", e);
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FAILED;
				}
				// A malformed file is reported only through the state: load() returns normally, so
				// callers check isFailed().
				return;
			}
			// A cancel during the read is kept, since only a RUNNING state becomes FINISHED.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		/** The playlist of the loaded file. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				// Needs a load() that finished first; each call parses content again and returns a
				// new Playlist.
				return fromJson(content);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String fileName) throws IOException {
			// A cancel before saving starts aborts it with InterruptedIOException, which is an
			// IOException.
			if (state == LoaderState.CANCELLED) {
				throw new InterruptedIOException("Saving " + fileName + " was cancelled");
			}
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("playlist", playlist.toJson());
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				// JSONException is wrapped, so callers handle only IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** The load or save failed. */
		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
