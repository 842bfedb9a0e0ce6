package com.EvleVex;

final class Audioplayer_1610795478_43706ee32b$16  implements RemoteInfoTask.ResultListener {
	final AudioItem item;
	final Audioplayer_1610795478_43706ee32b outer;
	
	Audioplayer_1610795478_43706ee32b$16(final Audioplayer_1610795478_43706ee32b outer,
	final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 ti) {
		this.outer.showTrackInfo(this.item, ti);
	} // onResult() function
	
	@Override
	public final void onError(final String url,
	final int errorCode) {
		// Only codes -3 and -1 keep the url in lastErrorMessage. Any other code is dropped
		// without being recorded.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastErrorMessage = url;
		}
	} // onError() function
} // Audioplayer_1610795478_43706ee32b$16 class
