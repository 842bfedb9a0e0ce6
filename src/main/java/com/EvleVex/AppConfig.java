/*
 * Supplies the app-name string id and resolves it through the given context. getAppNameId ignores
 * its context and always returns R.string.app_name.
 */
package com.EvleVex;

import android.content.Context;

/**
 * The app's name for the "listening to %s" texts.
 */
public class AppConfig {

	/** The string id of the app's name, to hand to getAppName. */
	public static int getAppNameId(Context context) {
		return R.string.app_name;
	}

	/** The app's name under the id from getAppNameId. */
	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
