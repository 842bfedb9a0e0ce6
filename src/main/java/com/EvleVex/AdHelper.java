/*
 * Gives the screens ad hooks with empty bodies: loadContentAd leaves the given container
 * untouched, and refresh does nothing.
 */
package com.EvleVex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: ads are not part of this build, so it shows no ad and the
 * screens' ad container R.id.contentAdLayout stays empty.
 */
public class AdHelper {

	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Called when a screen restarts. */
	public static void refresh() {
	}
}
