/*
 * Keeps one track's cache record as public fields with defaults; empty() hands out a default
 * record for a track the cache has no entry for.
 */
package com.EvleVex;

/**
 * The cache record of one track: its state, the name of its cached file in the cache directory,
 * whether that file is fully downloaded, and the playback position kept for it.
 */
public class CacheItem {

	/**
	 * What a cached track is doing: its download and its playback.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean downloaded;
	public int progress;

	/**
	 * A record for a track the cache does not know.
	 */
	public static CacheItem empty() {
		// A new instance on every call, with state NONE, downloaded false and progress 0, so a
		// caller may change it without touching any other record.
		return new CacheItem();
	}
}
