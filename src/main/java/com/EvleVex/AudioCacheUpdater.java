/*
 * Marks one track downloaded in a given cache file and persists it. The map registered under that
 * name is preferred, so an in-memory cache sees the change. Otherwise the file is read, or a new
 * empty map is made when the file does not exist, and only the file gets the change. The record is
 * then written back, and the reply carries the original KEY in every case.
 */
package com.EvleVex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY = track uri, PATH = its file) in a cache file other than the
 * current one (AUDIO_CACHE_FILENAME): in the map registered under that name if there is one,
 * else in the map read from the file, then writes the file. Reports SAVED (with the autoplay
 * extras of the download) or ERROR by local broadcast.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and no broadcast is sent.
		if (!"com.EvleVex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.EvleVex.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.EvleVex.extra.KEY");
		String path = intent.getStringExtra("com.EvleVex.extra.PATH");
		Intent reply = new Intent("com.EvleVex.AudioCacheUpdater.broadcast.ERROR");
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// setFilePath creates the record if it is missing, which can evict the oldest one; the
			// next two calls then find it.
			cache.setFilePath(key, path);
			cache.setItemDownloaded(key, true);
			cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.write(file);
			// Reached only after write() succeeds; the PATH and autoplay extras are added only to
			// a SAVED reply.
			reply.setAction("com.EvleVex.AudioCacheUpdater.broadcast.SAVED");
			reply.putExtra("com.EvleVex.extra.PATH", path);
			reply.putExtra("com.EvleVex.extra.AUTOPLAY", intent.getBooleanExtra("com.EvleVex.extra.AUTOPLAY", false));
			reply.putExtra("com.EvleVex.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.EvleVex.extra.AUTOPLAY_INTENT"));
		} catch (IOException | JSONException e) {
			// reported as ERROR
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.EvleVex.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
