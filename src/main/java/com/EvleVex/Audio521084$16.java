package com.EvleVex;

/**
 * Receives the results of a remote info task for an item.
 */
final class Audio521084$16
		implements RemoteInfoTask.ResultListener
{
	final Audio521084 audio;
	final AudioItem item;

	Audio521084$16(Audio521084 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 results)
	{
		// Passes the result on together with the item this listener was created for.
		audio.showTrackInfo(item, results);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Keep the url only for these result codes.
		if (errorCode == -3 || errorCode == -1)
		{
			// Each such status overwrites the stored url. Other codes leave it unchanged.
			audio.lastBadUrl = url;
		}
	}
}
