/*
 * Forwards the outcome of a RemoteInfoTask lookup for one item to the Audio620138 it was built
 * with: a result goes to showTrackInfo with that item, and an error may be kept in lastBadUrl.
 */
package com.EvleVex;

/**
 * Receives the result of loading remote info for an audio item.
 */
final class AudioResultListener implements RemoteInfoTask.ResultListener {
	
	final Audio620138 outer;
	final AudioItem item;

	AudioResultListener(Audio620138 audio620138, AudioItem audioItem) 
	{
		outer = audio620138;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 t)
	{
		outer.showTrackInfo(item, t);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message in lastBadUrl; other error codes are dropped.
		if ((code == -3) || (code == -1))
			outer.lastBadUrl = message;
	}
}
