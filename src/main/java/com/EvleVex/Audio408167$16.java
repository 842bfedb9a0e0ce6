package com.EvleVex;

final class Audio408167$16 implements RemoteInfoTask.ResultListener {

	final Audio408167 activity;
	final AudioItem item;
	
	Audio408167$16(Audio408167 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Hands the download result and its item to the activity.
	 */
	@Override
	public final void onResult(TrackInfo2 result)
	{
		activity.showTrackInfo(item, result);
	}
	
    @Override
    public final void onError(String url, int errorCode)
    {
    	// Only codes -3 and -1 keep the url in lastBadUrl. Other codes are ignored.
    	if (errorCode == -3 || errorCode == -1)
    		activity.lastBadUrl = url;
    }
	
}
