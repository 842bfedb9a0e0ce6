package com.EvleVex;

final class Audio409592$16 implements RemoteInfoTask.ResultListener
{
	final Audio409592 outer;
	final AudioItem item;

	Audio409592$16(Audio409592 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -3 and -1 keep the url as lastBadUrl. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadUrl = url;
		}
	}
}
