package com.EvleVex;

/** ResultListener that handles audio downloads. */
final class Audio409595$16 implements RemoteInfoTask.ResultListener {
	/** Outer parent class */
	final Audio409595 audio;
	/** The item being fetched. */
	final AudioItem item;
	/**
	 * Captures the activity and item for the callbacks.
	 */
	Audio409595$16(Audio409595 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Custom onResult listener for the main audio download, callback
	 * receives results for the item.
	 */
	@Override
	public final void onResult(TrackInfo2 result) {
		// Passes the result on with the item it was fetched for.
		audio.showTrackInfo(item, result);
	}

	/** Keeps the url for the error codes -3 and -1. */
	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes store the url in lastBadUrl; all other errors are ignored.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			audio.lastBadUrl = url;
		}
	}
}
