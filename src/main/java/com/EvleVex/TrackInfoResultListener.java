package com.EvleVex;

/**
 * Passes RemoteInfoTask results for one AudioItem on to p.
 */
final class TrackInfoResultListener implements RemoteInfoTask.ResultListener {
	final Audio408177 p;
	final AudioItem item;

	TrackInfoResultListener(final Audio408177 aparam, final AudioItem aitemparam) {
		p = aparam;
		item = aitemparam;
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public final void onResult(TrackInfo2 info) {
		p.showTrackInfo(item, info);
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	public final void onError(String html, int disp) {
		// keep the loaded page only for these result codes
		if (disp == -3 || disp == -1) {
			// Any other code leaves the previously stored page in place.
			p.lastInfoHtml = html;
		}
	}
	
}
