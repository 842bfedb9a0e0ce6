/*
 * Runs SetRingtoneService directly, one intent per call, and checks the default sound it sets and
 * the local broadcast it sends. The three cases are an asset track, a downloaded remote track and
 * a download that fails. setUp registers a receiver that appends each broadcast action to results
 * in arrival order, so the indexes in results follow the order of the setSound calls.
 */
package com.EvleVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * JUnit builds a new instance per test, so each test starts with an empty list.
	 */
	private final List<String> results = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, AudioServiceTest.filter(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR));
	}

	@Test
	public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
		// The service reads the asset at folder plus "/" plus uri, here
		// "Audio398829/playlist_31/track1.wav".
		AudioItem item = new AudioItem("Clip", "", "", "", "", "track1.wav", AudioItem.Source.ASSET);
		setSound(item, "Audio398829/playlist_31", RingtoneManager.TYPE_RINGTONE);

		assertEquals(1, results.size());
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream asset = app.getAssets().open("Audio398829/playlist_31/track1.wav")) {
			// The file behind the default ringtone URI must be an exact copy of the asset.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(uri.getPath()).toPath()));
		}
	}

	@Test
	public void aRemoteTrackIsDownloadedAndAFailedDownloadIsAnError() throws Exception {
		byte[] body = { 1, 2, 3, 4 };
		try (LocalServer server = new LocalServer().serve("/sounds/bell.mp3", "audio/mpeg", body)) {
			// A remote track needs no asset folder, so the folder is empty.
			setSound(new AudioItem("Bell", "", "", "", "", LocalServer.BASE + "/sounds/bell.mp3", AudioItem.Source.REMOTE_FILE), "", RingtoneManager.TYPE_ALARM);
			Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
			assertArrayEquals(body, Files.readAllBytes(new File(alarm.getPath()).toPath()));

			// gone.mp3 is not served, so this second call must end in the ERROR broadcast, results
			// index 1.
			setSound(new AudioItem("Gone", "", "", "", "", LocalServer.BASE + "/sounds/gone.mp3", AudioItem.Source.REMOTE_FILE), "", RingtoneManager.TYPE_NOTIFICATION);
		}
		assertEquals(2, results.size());
		assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(1));
		// A failed download must leave no file behind in the notifications folder.
		assertFalse(new File(app.getExternalFilesDir("Notifications"), "gone.mp3").exists());
	}

	private void setSound(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// handleIntent runs onHandleIntent on this thread; the idle then delivers the broadcasts
		// it sent.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
