package com.EvleVex;

/**
 * Passes RemoteInfoTask events for one AudioItem on to the owning Audio409585.
 */
final class TrackInfoDownloadCallback implements RemoteInfoTask.ResultListener {
    private final Audio409585 owner;
	private final AudioItem audioItem;

    TrackInfoDownloadCallback(final Audio409585 owner, final AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    /**
     * Pass the download result on to the owner.
     */
	@Override
	public final void onResult(final TrackInfo2 result) {
		// The item captured at construction is passed along, so each result stays paired with the
		// request that made it.
		owner.showTrackInfo(audioItem, result);
	}
	/**
	 * Keep the url reported with an error status.
	 * 
	 * @param url Stream URL whose status page failed.
	 * @param errorCode Error code reported by the downloader.
	 */
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only the error statuses -3 and -1 are kept
		if (errorCode == -3 || errorCode == -1) {
			// Other statuses leave any earlier lastBadUrl in place.
			owner.lastBadUrl = url;
		}
	}
}
