/*
 * Reads resource ids and colours from a context's theme and reports the screen's width. Every
 * colour lookup goes through colorOf, which reads one attribute into a TypedArray and falls back
 * to a given default. Passing the context from getThemedContext makes the toolbar style answer
 * instead of the screen's own theme.
 */
package com.EvleVex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and screen-size helpers shared by the screens. The screens tint their playback controls
 * with the colours of the toolbar's style: resolveResourceId(R.attr.toolbar_theme), then
 * getThemedContext on that style, then getPrimaryColor / getSecondaryColor of it.
 */
public class ThemeUtils {

	/** The resource id (e.g. a style) that theme attribute attr holds; 0 when it holds none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference is followed to its end and resourceId names the
		// final resource; an attribute the theme does not define makes the call return false.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** context with style styleRes laid over its theme. */
	public static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The primary text colour of the themed context (icons and texts on the toolbar). */
	public static int getPrimaryColor(Context themed) {
		return colorOf(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The secondary (dimmed) text colour of the themed context, or fallback when it has none. */
	public static int getSecondaryColor(Context themed, int fallback) {
		return colorOf(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of theme attribute colorAttr (e.g. R.attr.colorPrimary); 0 when it has none. */
	public static int resolveColor(Context context, int colorAttr) {
		return colorOf(context, colorAttr, 0);
	}

	private static int colorOf(Context context, int attr, int fallback) {
		// The one-element array puts the attribute at index 0; recycle runs in finally so the
		// TypedArray is given back even when getColor throws.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	/** Width of the screen in pixels. */
	public static int getLayoutWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** True on a screen at least 600dp wide (a tablet, or a phone in landscape). */
	public static boolean isWideLayout(Context context) {
		// screenWidthDp is the width in the current orientation, so a phone 640dp wide in
		// landscape counts as wide while the same phone at 360dp in portrait does not.
		return context.getResources().getConfiguration().screenWidthDp >= 600;
	}
}
