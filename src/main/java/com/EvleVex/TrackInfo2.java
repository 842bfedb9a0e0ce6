/*
 * Immutable snapshot of a stream server's counters and current song title, set once through the
 * package-private constructor.
 */
package com.EvleVex;

/**
 * The statistics of a live stream's server, as read from its status page by RemoteInfoTask.
 */
public class TrackInfo2 {

	/**
	 * Every counter is 0, so by the status rule it reads as offline, and the title is "" as
	 * getSongTitle allows.
	 */
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	/** 0 = the server has no source (offline), else online. */
	public final int status;
	public final int currentListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	TrackInfo2(int status, int currentListeners, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The song now playing; "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The shared "no info" instance; screens compare with it by ==. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}
}
