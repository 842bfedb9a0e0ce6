/*
 * Passes a remote info result for one item to the owner's tag check.
 */
package com.EvleVex;

final class DownloadResultListener implements RemoteInfoTask.ResultListener
{
	final Audioplayer_1589322712_e7de14c2f2 owner;
	final AudioItem item;
	
	DownloadResultListener(Audioplayer_1589322712_e7de14c2f2 owner,
			AudioItem item)
	{
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		owner.checkTagsForValues(item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Only codes -3 and -1 store the message on the owner; other codes are dropped.
		if ((errorCode == -3) ||
				(errorCode == -1))
		{
			owner.trackInfoError = errorMessage;
		}
	}
}
