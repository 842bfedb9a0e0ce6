/*
 * Repeats a callback on the main thread: the constructor wraps the tick in a runnable that posts
 * itself again, start restarts that chain and stop drops its pending post.
 */
package com.EvleVex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second until stopped; the screens blink the current
 * time with it while playback is paused.
 */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	/**
	 * Bound to the main looper, so ticks run on the UI thread whichever thread calls start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public BlinkTimer(final Runnable tick) {
		loop = new Runnable() {
			public void run() {
				tick.run();
				// The next tick is posted only after this one returns, so ticks are spaced by the
				// interval plus the tick's own running time.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Ticks now and then every interval; a second start doesn't add a second chain. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
