/*
 * Immutable record of five text tags of one audio file, with one shared empty instance.
 */
package com.EvleVex;

/**
 * The tags (ID3 or the like) of an audio file, as read by AssetInfoTask and StreamInfoTask. A tag
 * the file lacks is null.
 */
public class TrackInfo {

	/**
	 * Its fields are "" rather than null, so it is not the same as a result whose file lacks every
	 * tag.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "");

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	TrackInfo(String title, String artist, String album, String year, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/** The shared "no tags" instance; screens compare with it by ==. */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
