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
	public final void done(final TrackInfo2 ti) {
		Audioplayer_1610795478_43706ee32b.access$3300(this.outer, this.item, ti);
	} // done() function
	
	@Override
	public final void error(final String errorMessage,
	final int errorCode) {
		// Only codes -3 and -1 keep the message in lastErrorMessage. Any other code is dropped
		// without being recorded.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastErrorMessage = errorMessage;
		}
	} // error() function
} // Audioplayer_1610795478_43706ee32b$16 class
