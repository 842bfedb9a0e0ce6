/*
 * Answers both cache switches with constants, so every caller sees caching, and the refetching of
 * queued tracks, as always on.
 */
package com.EvleVex;

/**
 * The app's cache switches. The app has no settings screen for them, so they are fixed: the
 * cache is on, and downloads left queued are fetched again.
 */
public class CachePrefs {

	/**
	 * Whether tracks may be downloaded to the cache and cached files are kept.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * Whether tracks left in state QUEUED are downloaded again without being asked.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
