/*
 * Reads the chosen player type from the default shared preferences; a stored name that is not a
 * PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.EvleVex;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The app's stored playback settings.
 */
public class PodcastPreferences {

	/** The stored player type (preference "player_type"), STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
