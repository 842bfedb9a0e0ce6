package com.EvleVex;

/**
 * Passes fetched track information on to the activity and keeps the
 * url of the failures reported with codes -3 and -1.
 */
final class Audio620139$16 implements RemoteInfoTask.ResultListener
{
	
	final Audio620139 activity;
	final AudioItem item;
	

	Audio620139$16(Audio620139 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2) 
	{
		activity.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String url, int errorCode) 
	{
		if(errorCode == -3)
		{
			activity.lastBadUrl = url;
		}
		else if(errorCode == -1)
		{
			activity.lastBadUrl = url;
		}
	}
}
