/*
 * Defines how cache clients hear of changes: a listener gets the track uri and the record's new
 * CacheState on each change.
 */
package com.EvleVex;

/**
 * The cache service as its clients hold it (AudioCacheService implements it), and the callback
 * that hears of item state changes.
 */
public interface CacheSession {

	/**
	 * Told the new state of a cache record each time the record changes.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
