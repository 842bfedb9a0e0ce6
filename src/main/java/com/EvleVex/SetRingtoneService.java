/*
 * An IntentService that, on its worker thread, copies one track that is not a live stream into an
 * app sound folder and makes that file the system default for the requested sound type. The track,
 * its assets folder and the type come as intent extras. Afterwards it sends exactly one local
 * broadcast: RINGTONE_SET on success, or ERROR for a missing item, a live stream or any failure.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies the asset or the remote
 * file into a sound file of the app, makes it the default sound of that type, and broadcasts
 * RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";
	private static final int TIMEOUT_MILLIS = 15000;

	static final String EXTRA_AUDIO_ITEM = "com.EvleVex.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.EvleVex.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.EvleVex.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.EvleVex.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.EvleVex.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without a type extra, the track becomes the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		// Live streams are not copied; they go straight to the ERROR broadcast.
		if (item != null && !item.source.isLiveStream()) {
			try {
				File file = saveSound(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
				result = BROADCAST_RINGTONE_SET;
			} catch (IOException | SecurityException e) {
				Log.w(TAG, "Can't set " + item.uri + " as sound type " + type, e);
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the track (the asset, the downloaded file in the audio cache, or else the remote file)
	 * into the app's Ringtones, Notifications or Alarms folder (external files, or internal files
	 * without external storage), named after the last part of its uri.
	 */
	private File saveSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm, e.g. TYPE_ALL, is saved in the ringtones
		// folder.
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = getExternalFilesDir(dirName);
		// getExternalFilesDir returns null when external storage is not available.
		if (dir == null) {
			dir = new File(getFilesDir(), dirName);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can't make " + dir);
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name != null && name.length() > 0 ? name : "sound");

		HttpURLConnection connection = null;
		InputStream in;
		// An asset is opened at folder + "/" + uri; other tracks use the cached download when
		// there is one, and otherwise fetch the uri.
		String cachedFile = AudioService.getCachedFile(item.uri);
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.uri);
		} else if (cachedFile != null) {
			in = new FileInputStream(cachedFile);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Disconnected here because the finally below only covers the copy.
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}
			in = connection.getInputStream();
		}
		// Both streams are closed even when the copy fails, and the connection is dropped
		// afterwards.
		try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return file;
	}
}
