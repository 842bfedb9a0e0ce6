/*
 * Loads a saved cache file into memory on a worker thread and announces the outcome. The map read
 * from the file is registered with AudioCacheService before the reply goes out, so receivers of
 * LOADED can fetch it by the FILENAME extra. MERGE_AND_DELETE is copied unchanged from the request
 * and defaults to false.
 */
package com.EvleVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (in the app's files directory) into an AudioCacheMap, registers the map
 * with AudioCacheService under the file's name, and reports LOADED, FILE_NOT_FOUND or ERROR by
 * local broadcast, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.EvleVex.extra.FILENAME");
		// Starts as ERROR, so a read that throws leaves this value in place.
		String result = "com.EvleVex.AudioCacheLoader.broadcast.ERROR";
		// Resolves the name inside the app's files directory, the same place AudioCacheSaver
		// writes to.
		File file = getFileStreamPath(fileName);
		if (!file.exists()) {
			result = "com.EvleVex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				// Registered before LOADED goes out: the service takes the map from getCache.
				AudioCacheService.registerCache(fileName, AudioCacheMap.read(file));
				result = "com.EvleVex.AudioCacheLoader.broadcast.LOADED";
			} catch (IOException | JSONException e) {
				// reported as ERROR
			}
		}
		Intent reply = new Intent(result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.EvleVex.extra.FILENAME", fileName);
		reply.putExtra("com.EvleVex.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.EvleVex.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
