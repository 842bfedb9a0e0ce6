/*
 * Turns milliseconds into a minutes:seconds label; integer division drops the leftover
 * milliseconds, so 59999 gives "0:59", not "1:00".
 */
package com.EvleVex;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public class TimeFormat {

	/** ms as "m:ss" (minutes are not folded into hours): 0 gives "0:00", 3725000 "62:05". */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
