package com.EvleVex;

/**
 * Passes RemoteInfoTask results for one AudioItem on to activity.
 */
final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
	final Audio408177 activity;
	final AudioItem item;

	TrackInfoResultListener(final Audio408177 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public final void onResult(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public final void onError(String url, int errorCode) {
		// keep the url only for these result codes
		if (errorCode == -3 || errorCode == -1) {
			// Any other code leaves the previously stored url in place.
			activity.lastBadUrl = url;
		}
	}
	
}
