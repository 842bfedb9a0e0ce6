package com.EvleVex;

final class Audio550335$16
	implements RemoteInfoTask.ResultListener
{

	final Audio550335 this$0;

	@Override
	public final void onResult(final TrackInfo2 result)
	{
		// Passes the result on together with the item this listener was created for.
		this$0.showTrackInfo(item, result);
	}

	/**
	 * Only failures -3 and -1 store the returned HTML in lastBadHtml. Other failures are ignored,
	 * and an earlier value stays.
	 */
	@Override
	public final void onError(final String html, final int failure)
	{
		// remember the returned text for failures -3 and -1
		if ( failure==-3 ||
			 failure==-1 ) this$0.lastBadHtml = html;
	}

	final AudioItem
		item;

	Audio550335$16(final Audio550335 audio550335, final AudioItem audioitem)
	{
		this$0 = audio550335;
		item = audioitem;
	}
}
