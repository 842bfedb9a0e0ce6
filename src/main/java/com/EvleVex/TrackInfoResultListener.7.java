package com.EvleVex;

/**
 * <h1>TrackInfoResultListener</h1>
 * <p>
 * Defines a pair of callback methods used to provide the results
 * of a track information lookup request. 
 */
final class TrackInfoResultListener implements TrackInfoLookup.ResultListener {
	final Audio589019 owner;
	final AudioItem item;
	TrackInfoResultListener(final Audio589019 theOwner,final AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	@Override
	public final void onResult(TrackInfo2 exTrackInfo) {
		owner.showTrackInfo(item,exTrackInfo);
	}

	@Override
	public final void onStatus(String sHTML, int iStatusCode) {
		// Only status codes -3 and -1 store the returned HTML on the owner as lastBadUrl. Every
		// other status is ignored.
		if (iStatusCode == -3 || iStatusCode == -1) {
			owner.lastBadUrl = sHTML;
		}
	}
}
