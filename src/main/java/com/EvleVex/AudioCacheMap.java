/*
 * Keeps the per-track download records of one cache file in insertion order, bounded by maxItems.
 * Every setter goes through item(), which creates a missing record and calls trim(). Adding past
 * the limit therefore evicts the oldest record and hands its downloaded file to a FileDeleteTask,
 * whose result reaches deleteListener. Each setter then calls changed() to notify statusListener.
 * write() and read() turn the records into a JSON array and back, and merge() folds a newer map
 * into this one; all record access is synchronized on the map.
 */
package com.EvleVex;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records of one cache file: a CacheItem per track uri, in the order they were added,
 * at most maxItems of them. When a new record passes the limit, the oldest one is dropped and its
 * downloaded file deleted (reported to deleteListener). Every change of a record is reported to
 * statusListener. Cached files live in getBasePath(); a record keeps only its file's name.
 */
public class AudioCacheMap {

	/**
	 * Told when the map has deleted the file of a record it dropped.
	 */
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean deleted);
	}

	/** A file being downloaded is written under its path plus this suffix, then renamed. */
	static final String TEMP_SUFFIX = ".part";

	/**
	 * With maxItems 0, item() adds a record and trim() drops it at once, so setters on EMPTY
	 * change a record the map does not keep and the map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public CacheSession.StatusListener statusListener;
	private final int maxItems;
	/**
	 * Keys are track uris. Iteration order is insertion order, which trim() reads as age, and
	 * putting an existing key again keeps its place.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean containsItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * The record of uri, or CacheItem.empty() for a track the map does not know.
	 */
	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getItemStatus(String uri) {
		return getCacheItem(uri).state;
	}

	public synchronized boolean isDownloaded(String uri) {
		return getCacheItem(uri).downloaded;
	}

	/**
	 * The cache directory: "audio_cache" in the app's cache directory, which Android gives every
	 * app process as java.io.tmpdir (the map has no Context).
	 */
	public String getBasePath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * The full path of a cached file, from a track uri (its record's file) or from a record's
	 * fileName. "" for a known track with no file.
	 */
	public synchronized String getFilePath(String uriOrFileName) {
		CacheItem item = items.get(uriOrFileName);
		// A uri that is a key yields its record's fileName; anything else is taken as a fileName
		// itself, e.g. "abc.mp3" gives the base path plus /abc.mp3.
		String fileName = item != null ? item.fileName : uriOrFileName;
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		return new File(getBasePath(), fileName).getPath();
	}

	/**
	 * Where the file of uri is written while it downloads; "" when it has no file.
	 */
	public synchronized String getTempPath(String uri) {
		String path = getFilePath(uri);
		return path.length() > 0 ? path + TEMP_SUFFIX : "";
	}

	/**
	 * The path uri is cached at: a name made from the uri (so one track always gets the same
	 * file), with the extension of the uri's last path segment.
	 */
	public String generateFilePath(String uri) {
		String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
		String segment = Uri.parse(uri).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		// Keeps an extension of one to five letters or digits. For the last segment "song.mp3",
		// dot is 4 and 8 - 4 = 4, so ".mp3" is appended; for "clip.download", 13 - 4 = 9, so no
		// extension is added.
		if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
			name += segment.substring(dot);
		}
		return new File(getBasePath(), name).getPath();
	}

	public synchronized void setFilePath(String uri, String path) {
		// Only the last name element is kept, so getFilePath later resolves it under getBasePath()
		// whatever directory the path named.
		item(uri).fileName = new File(path).getName();
		changed(uri);
	}

	public synchronized void setItemDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
		changed(uri);
	}

	public synchronized void setItemProgress(String uri, int progress) {
		item(uri).progress = progress;
		changed(uri);
	}

	public synchronized void setItemProgressStatus(String uri, int progress, CacheItem.CacheState state) {
		CacheItem item = item(uri);
		item.progress = progress;
		item.state = state;
		changed(uri);
	}

	public synchronized void setItemStatus(String uri, CacheItem.CacheState state) {
		item(uri).state = state;
		changed(uri);
	}

	/**
	 * Takes over the records of other, which are newer than this map's: each replaces this map's
	 * record of the same track, except that a downloaded record here is not replaced by one that
	 * is not downloaded.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// Copies other's records under its lock and releases that lock before locking this map, so
		// no thread holds both locks. The CacheItem objects themselves are shared, so later
		// changes through either map show in both.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// For example, a downloaded record here and a pending one in other: the downloaded
				// record here is kept. A key new to this map is appended as newest, while an
				// existing key keeps its age. No status change is reported.
				if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
			trim();
		}
	}

	/**
	 * Writes the records to file as JSON: an array of {uri, state, fileName, downloaded,
	 * progress}, oldest first.
	 */
	synchronized void write(File file) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject()
					.put("uri", entry.getKey())
					.put("state", item.state.name())
					.put("fileName", item.fileName)
					.put("downloaded", item.downloaded)
					.put("progress", item.progress));
		}
		// FileOutputStream truncates an existing file, so the whole array replaces the old
		// contents.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads a map that write() wrote, with no listeners.
	 */
	static AudioCacheMap read(File file) throws IOException, JSONException {
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
		// The limit comes from AudioCacheService, not from the file, and trim() below drops the
		// oldest records past it, deleting their downloaded files.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			item.fileName = object.getString("fileName");
			item.downloaded = object.getBoolean("downloaded");
			item.progress = object.getInt("progress");
			// A uri that appears twice keeps the later values at the earlier position.
			map.items.put(object.getString("uri"), item);
		}
		map.trim();
		return map;
	}

	/**
	 * The record of uri, added (and the oldest dropped past maxItems) if the map has none.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
			trim();
		}
		return item;
	}

	/**
	 * Drops the oldest records past maxItems and deletes their downloaded files.
	 */
	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		// The iterator starts at the oldest record; removing through it keeps iteration valid
		// while the map shrinks.
		while (items.size() > maxItems && oldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = oldest.next();
			oldest.remove();
			final String uri = entry.getKey();
			CacheItem item = entry.getValue();
			// Only downloaded records with a file name have something to delete; other records are
			// dropped silently.
			if (item.downloaded && item.fileName.length() > 0) {
				final String path = new File(getBasePath(), item.fileName).getPath();
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

					@Override
					public void onResult(boolean deleted) {
						// deleteListener is read when the delete reports back, not when the record
						// was dropped.
						if (deleteListener != null) {
							deleteListener.onDeleted(uri, path, deleted);
						}
					}
				}).execute(path);
			}
		}
	}

	private void changed(String uri) {
		if (statusListener != null) {
			// Runs inside the caller's synchronized setter, so the listener is called while this
			// map's lock is held.
			statusListener.onStatusChanged(uri, getCacheItem(uri).state);
		}
	}
}
