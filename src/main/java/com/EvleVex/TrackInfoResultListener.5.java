/*
 * Passes the outcome of a remote track-info request to the activity, showing a result together
 * with the item given at construction.
 */
package com.EvleVex;

final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
	
	TrackInfoResultListener(Audio521087 remoteMediaActivity, AudioItem trackInfo) {
		this.remoteMediaActivity = remoteMediaActivity;
		this.trackInfo = trackInfo;
	}

	final Audio521087 remoteMediaActivity;
	final AudioItem trackInfo;

	@Override
	public final void onError(String html, int responseCode) {
		// keep the fetched page for these response codes
		if (responseCode == -3 || responseCode == -1) {
			remoteMediaActivity.lastBadUrl = html;
		}
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		// show the track info
		remoteMediaActivity.showTrackInfo(trackInfo, result);
	}

}
