/*
 * Relays a RemoteInfoTask's outcome for one track to an Audio409597 screen, which shows the info
 * and records the stream URL of lasting faults.
 */
package com.EvleVex;

/**
 * Passes results of a RemoteInfoTask for one item back to the activity.
 */
final class RemoteTrackInfoListener implements RemoteInfoTask.ResultListener {

	/**
	 * <code>this</code> pointer of the enclosing instance.
	 */
	final Audio409597 activity;

	/**
	 * An <code>AudioItem</code>.
	 */
	final AudioItem item;

	RemoteTrackInfoListener(Audio409597 outer, AudioItem item) {
		activity = outer;
		this.item = item;
	}

	/*
	 * @see com.EvleVex.RemoteInfoTask.ResultListener#onResult(com.EvleVex.TrackInfo2)
	 */
	@Override
    public final void onResult(TrackInfo2 info) {
		// After a failure onError has already run, and info is then TrackInfo2.empty(), never
		// null.
		activity.showTrackInfo(item, info);
	}

	/*
	 * @see com.EvleVex.RemoteInfoTask.ResultListener#onError(java.lang.String, int)
	 */
	@Override
    public final void onError(String response, int code) {
		/* Keep the response text only for these result codes. */
		if(code == -3 || code == -1) {
			// Each such response overwrites lastBadUrl. Other codes leave the previous value.
			activity.lastBadUrl = response;
		}
	}
}
