package com.EvleVex;

/**
 * owner.lastBadUrl is only written for error codes -3 and -1; every other code leaves it
 * untouched.
 */
final class TrackDownloadCallback implements RemoteInfoTask.ResultListener { // track info callback

	final Audio408079 owner;
	final AudioItem item;

	TrackDownloadCallback(Audio408079 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch(errorCode) {
			case -3:
			case -1:
				owner.lastBadUrl = url;
				break;
			default:
				break;
		}
	}
}
