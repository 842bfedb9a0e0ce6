package com.EvleVex;

final class Audio409592$16 implements RemoteInfoTask.ResultListener
{
	final Audio409592 outer;
	final AudioItem item;

	Audio409592$16(Audio409592 outer1, AudioItem audioitem)
	{
		outer = outer1;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the returned text as lastBadHtml. Other errors are ignored.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
