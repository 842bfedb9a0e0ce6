package com.EvleVex;

final class Audio408167$16 implements RemoteInfoTask.ResultListener {

	final Audio408167 this$0;
	final AudioItem item;
	
	Audio408167$16(Audio408167 a0, AudioItem a1)
	{
		super();
		this.this$0 = a0;
		this.item = a1;
	}

	/**
	 * Hands the download result and its item to the activity.
	 */
	@Override
	public final void onResult(TrackInfo2 result)
	{
		final Audio408167 this$0 = this.this$0;
		final AudioItem item = this.item;
		this$0.showTrackInfo(item, result);
	}
	
    @Override
    public final void onError(String errorMessage, int result)
    {
    	// Only codes -3 and -1 keep the error text in lastBadHtml. Other codes are ignored.
    	if (result == -3 || result == -1)
    		this$0.lastBadHtml = errorMessage;
    }
	
}
