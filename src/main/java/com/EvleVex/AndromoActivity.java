/*
 * Runs the setup every screen shares in onCreate. It first calls the subclass's setContentView().
 * Then, if isToolbarEnabled() and the layout holds R.id.toolbar, it makes that toolbar the action
 * bar, showing Up when isParentReachable(). parentIntent walks getParentClassNamesArray() and
 * takes the first name the package manager can resolve. onOptionsItemSelected starts that intent
 * and finishes this screen. Subclasses supply the layout, the parent names and the flags.
 */
package com.EvleVex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's layout, puts its toolbar up as the action bar
 * and takes the toolbar's Up button to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached with Up: a parent named by
	 * getParentClassNamesArray() is an activity of this app.
	 */
	public static class ParentChecker {

		/**
		 * navStyle is the app's navigation style; every screen passes "material", the toolbar's
		 * Up button, the only style there is.
		 */
		public boolean isReachable(AndromoActivity activity, String navStyle) {
			// Reachable exactly when parentIntent finds a resolvable parent; navStyle does not
			// affect the answer.
			return parentIntent(activity) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, because the toolbar exists only once the subclass has set
		// its layout.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar gets no support action bar from here and no Up arrow.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/** The toolbar's Up button goes back to the parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops the
			// screens above it, instead of stacking a new copy. finish() then also closes this
			// screen.
			startActivity(parentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** An intent for the first parent named by the activity that is an activity of this app. */
	static Intent parentIntent(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				// Each name is taken as a full class name, and the component is built in this
				// app's package.
				Intent intent = new Intent().setClassName(activity, name);
				// resolveActivity gives null for a name with no matching activity, so such names
				// are skipped rather than handed to startActivity.
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					return intent;
				}
			}
		}
		// No names at all, or none that resolve: Up stays hidden and is ignored.
		return null;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The screens inflate their own menu and end here. flag: every screen passes false; the
	 * base adds no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hook for loading the ad once the screen is up; the screens load it into
	 * R.id.contentAdLayout. Ads are not built (AdHelper shows none), so nothing calls it late.
	 */
	public void onDelayedAdLoad() {
	}

	/** Sets the screen's layout (one holding the R.id.toolbar Toolbar). */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** Class names of the screen's parents, the first one reachable being the Up target. */
	public abstract String[] getParentClassNamesArray();

	/** A detail screen (one item) rather than a list; the playlist screens are lists. Not read here. */
	protected abstract boolean isDetailActivity();

	/** The screen colours the window itself; otherwise the theme does (this base sets no colour). */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called with a toolbar colour swatch taken from a header image (-1 for none) and its text
	 * colour. This app shows no header image, so the screens keep their theme colours.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();
}
