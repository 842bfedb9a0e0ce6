package com.EvleVex;

/**
 * Passes fetched track information on to the activity and keeps the
 * message of the failures reported with codes -3 and -1.
 */
final class Audio620139$16 implements RemoteInfoTask.ResultListener
{
	
	final Audio620139 this$0;
	final AudioItem val$item;
	

	Audio620139$16(Audio620139 audio620139, AudioItem audioitem)
	{
		this$0 = audio620139;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2) 
	{
		this$0.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i) 
	{
		if(i == -3)
		{
			this$0.lastBadHtml = s;
		}
		else if(i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
