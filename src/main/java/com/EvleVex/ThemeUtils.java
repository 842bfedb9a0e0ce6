package com.EvleVex;

import android.content.Context;

/**
 * Theme and screen-size helpers shared by the screens.
 */
public class ThemeUtils {

	/** Width of the screen in pixels. */
	public static int getLayoutWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** True on a screen at least 600dp wide (a tablet, or a phone in landscape). */
	public static boolean isWideLayout(Context context) {
		return context.getResources().getConfiguration().screenWidthDp >= 600;
	}
}
