/*
 * Holds the fixed description of one playlist track and carries it between components as a
 * Parcelable. The constructor sets all seven fields once. writeToParcel writes them in a fixed
 * order, with the source as its enum name, and CREATOR reads them back in exactly that order, so
 * the two must change together. areSame compares by uri and title rather than by identity, so a
 * reloaded copy of a playlist still recognises the item that is playing.
 */
package com.EvleVex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an audio file in the app's assets, a remote file, or a live stream.
 * The uri is an asset path (relative to the playlist's folder) or a URL, and is also the track's
 * key in the audio cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of track; a screen's R.array.*_track_types holds these names.
	 */
	public enum Source {
		/** an audio file in the app's assets, at playlist folder + "/" + uri */
		ASSET,
		/** a remote audio file that can be downloaded into the cache */
		REMOTE_FILE,
		/** a live radio stream: it has no end, so it is neither cached nor set as a ringtone */
		LIVE_STREAM,
		/** a remote M3U playlist, replaced by its tracks when the playlist is expanded */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Shared instance returned by empty(); its text fields are empty strings rather than null, and
	 * its source is ASSET.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Source.ASSET);

	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final String uri;
	public final Source source;

	public AudioItem(String title, String description, String artist, String album, String year, String uri, Source source) {
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.uri = uri;
		this.source = source;
	}

	/** The shared "no item" instance. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when a and b are both items of the same track (same uri and title). */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return false;
		}
		// Identity settles the check at once; otherwise TextUtils.equals treats two null uris or
		// two null titles as equal, so two items that both lack a title still match on their uri.
		return a == b || (TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title));
	}

	/** The track is a file in the app's assets. */
	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** The track can be downloaded into the audio cache. */
	public boolean isCacheable() {
		return source == Source.REMOTE_FILE;
	}

	/** The uri is a web link, worth showing in shared and now-playing texts. */
	public boolean isRemote() {
		return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		// The source is written as its enum name, so reading back a name that no Source constant
		// has makes Source.valueOf in CREATOR throw.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the order of
			// writeToParcel: title, description, artist, album, year, uri, then source.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Source.valueOf(in.readString()));
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
