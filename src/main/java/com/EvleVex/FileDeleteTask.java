/*
 * Takes the paths passed to execute, deletes them in a background loop, and hands one combined
 * result to the listener once the loop ends.
 */
package com.EvleVex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread, then tells its listener on the UI thread whether they are
 * all gone (a file that was already missing counts as deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Told the result of the delete.
	 */
	public interface DeleteResultListener {
		void onResult(boolean deleted);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Starts true, so an empty path list reports success.
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A missing file is skipped rather than failed, and one failed delete doesn't stop the
			// rest: with paths a, b and c where b can't be deleted, a and c are still removed and
			// false is reported.
			if (file.exists() && !file.delete()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the UI thread, so the listener may touch views.
		listener.onResult(deleted);
	}
}
