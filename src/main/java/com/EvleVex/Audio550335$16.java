package com.EvleVex;

final class Audio550335$16
	implements RemoteInfoTask.ResultListener
{

	final Audio550335 activity;

	@Override
	public final void onResult(final TrackInfo2 result)
	{
		// Passes the result on together with the item this listener was created for.
		activity.showTrackInfo(item, result);
	}

	/**
	 * Only failures -3 and -1 store the url in lastBadUrl. Other failures are ignored,
	 * and an earlier value stays.
	 */
	@Override
	public final void onError(final String url, final int errorCode)
	{
		// remember the url for failures -3 and -1
		if ( errorCode==-3 ||
			 errorCode==-1 ) activity.lastBadUrl = url;
	}

	final AudioItem
		item;

	Audio550335$16(final Audio550335 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
