/*
 * Persists an in-memory cache map to disk on a worker thread. onStartCommand promotes the service
 * to the foreground with workNotification before queuing the intent. onHandleIntent then looks up
 * the map by the FILENAME extra, overwrites that file in the files directory, and broadcasts SAVED
 * or ERROR with the file name.
 */
package com.EvleVex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that file (in
 * the app's files directory) and reports SAVED or ERROR by local broadcast. It is started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache's foreground workers, on AudioCacheService's channel.
	 */
	static Notification workNotification(Context context) {
		// AudioCacheUpdater uses the same builder, under its own notification id.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startForegroundService needs its startForeground, on the main thread at once.
		startForeground(R.id.audio_cache_save_notification, workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
		String result = "com.EvleVex.AudioCacheSaver.broadcast.ERROR";
		// When no map is registered under the name, this is null, which is reported as ERROR
		// without touching the file.
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache != null) {
			try {
				// This is the same directory AudioCacheLoader reads from, so a saved file can be
				// loaded back by name.
				cache.write(getFileStreamPath(fileName));
				result = "com.EvleVex.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException e) {
				// reported as ERROR
			}
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.EvleVex.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
