/*
 * Listens for a remote track-info lookup: a result opens the owner's track-info dialog for the
 * item, and an error with one of two codes stores the failing url on the owner.
 */
package com.EvleVex;

final class Audio521092$16 implements RemoteInfoTask.ResultListener {
	final Audio521092 owner;
	final AudioItem item;
	
	Audio521092$16(Audio521092 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// keep the url only for these two failure codes
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadUrl = url;
		}
	}
}
