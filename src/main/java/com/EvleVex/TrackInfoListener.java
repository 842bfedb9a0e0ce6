/*
 * Single callback through which an info task hands back its result.
 */
package com.EvleVex;

/**
 * Receives the tags read by an AssetInfoTask or StreamInfoTask, on the UI thread; null when the
 * file could not be read.
 */
public interface TrackInfoListener {

	void onTrackInfo(TrackInfo info);
}
