package com.EvleVex;

/**
 * Passes a remote track result to the owner. On error only the url is kept, in lastBadUrl,
 * and nothing is shown.
 */
final class Audio521090_AudioFetchCallback
implements RemoteInfoTask.ResultListener
{
	final AudioItem item;
	final Audio521090 owner;
	
	Audio521090_AudioFetchCallback(Audio521090 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 track)
	{
		this.owner.showTrackInfo(this.item, track);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// keep the url only for these two result codes
		switch (errorCode)
		{
		case -3:
		case -1:
			this.owner.lastBadUrl = url;
		}
	}
}
