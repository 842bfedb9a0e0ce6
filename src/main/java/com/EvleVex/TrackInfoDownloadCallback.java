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
	 * Keep the text reported with an error status.
	 * 
	 * @param badHtml Text reported by the downloader.
	 * @param status Status from which this method was invoked from the downloader.
	 */
	@Override
	public final void onError(final String badHtml, final int status) {
		// Only the error statuses -3 and -1 are kept
		if (status == -3 || status == -1) {
			// Other statuses leave any earlier lastBadHtml in place.
			owner.lastBadHtml = badHtml;
		}
	}
}
