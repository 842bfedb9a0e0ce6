package com.EvleVex;

/**
 * Receives the result of a remote track info request for an audio item.
 */
final class AudioItemDownloadCallback implements RemoteInfoTask.ResultListener {
	final Audioplayer_1589326262_ed5c080986 owner;

	final AudioItem item;

	AudioItemDownloadCallback(Audioplayer_1589326262_ed5c080986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 result) {
		this.owner.onTrackInfoDownloaded(this.item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only these two codes are stored in remoteError; other errors are dropped.
		if ((code == -3) 
				|| (code == -1)) {
			// Remember the error message
			this.owner.remoteError = error;
		}
	}
}
