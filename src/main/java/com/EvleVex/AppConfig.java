package com.EvleVex;

import android.content.Context;

/**
 * The app's name for the "listening to %s" texts.
 */
public class AppConfig {

	/**
	 * The string id of the app's name, to hand to getAppName. (Not a colour, despite the name the
	 * screens call it by: they keep the id in a field called a colour.)
	 */
	public static int getDefaultColor(Context context) {
		return R.string.app_name;
	}

	/** The app's name under the id from getDefaultColor. */
	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
