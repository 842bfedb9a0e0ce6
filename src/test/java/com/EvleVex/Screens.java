/*
 * Test fixture that runs one playlist screen as the app would under Robolectric. The constructor
 * makes async tasks run inline, gives every clip a 2 s length, serves the remote files on
 * LocalServer, records local broadcasts and hands the screen the AudioService and
 * AudioCacheService controllers' instances when it binds. launch opens the screen through the
 * launcher, and the UI helpers act, then call runServices to drain every started service
 * synchronously. The instance changes process-wide state, so it must be closed; close undoes the
 * receiver, services, tmpdir, DataSource transform and server.
 */
package com.EvleVex;

import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist screens in the build, and one of them run as the app runs it: opened from the
 * launcher, bound to AudioService and AudioCacheService, its remote tracks, playlist and
 * live-stream status page served by LocalServer. Every job test (ScreenJobsTest) runs over LIST.
 */
final class Screens implements AutoCloseable {

	/** The screens in the build: every screen the launcher lists. */
	static final String[] LIST = Activity000.SCREENS;

	/**
	 * One single-element array per screen name, the shape the parameterized runner passes to a
	 * one-argument constructor.
	 */
	static Collection<Object[]> parameters() {
		List<Object[]> parameters = new ArrayList<>();
		for (String screen : LIST) {
			parameters.add(new Object[] { screen });
		}
		return parameters;
	}

	/**
	 * Served as the screen's track2.mp3, so downloads are compared byte for byte; playback never
	 * decodes it, since the media info provider supplies the length.
	 */
	static final byte[] CLIP = "ID3 not really an mp3, but bytes to cache".getBytes();
	/** The live stream's SHOUTcast status page. */
	static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";

	final String name;
	final Application app;
	final LocalServer server;
	final ServiceController<AudioService> audio;
	final ServiceController<AudioCacheService> cache;
	/**
	 * Null until launch, which close checks before tearing the activity down.
	 */
	ActivityController<? extends Activity> controller;
	AndromoActivity activity;
	/**
	 * The property's value before the constructor changed it, put back by close.
	 */
	private final String tmpdir;

	/**
	 * The local broadcasts seen, by the last part of their action: the manager's (e.g.
	 * "PLAYLIST_EXPANDED"), the player's states ("STATE_CHANGED:Playing"), "RINGTONE_SET".
	 */
	final List<String> broadcasts = new ArrayList<>();
	/**
	 * Keeps only what follows the action's last '.', e.g.
	 * "com.EvleVex.<name>.PlaylistManager.broadcast.PLAYLIST_EXPANDED" gives "PLAYLIST_EXPANDED",
	 * and appends ":" and the state when EXTRA_STATE is present.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String state = intent.getStringExtra(AudioService.EXTRA_STATE);
			broadcasts.add(state != null ? action + ":" + state : action);
		}
	};
	/**
	 * Kept to recognise binds in runServices through filterEquals, which compares action, data,
	 * type, component and categories.
	 */
	private final Intent audioBind;
	private final Intent cacheBind;

	/** Serves the screen's remote files and starts the services it binds. */
	Screens(String name) throws IOException {
		this.name = name;
		app = RuntimeEnvironment.getApplication();
		// As Android does in every app process: the temp directory is the app's cache directory.
		tmpdir = System.getProperty("java.io.tmpdir");
		// Saved first, then overwritten; close restores it.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		// Tasks run their background part at once; their results come with the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every clip, asset, remote or cached, plays for 2 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Paths are per screen name except the status page, which the live stream's server info
		// reads at /7.html.
		server = new LocalServer()
				.serve("/" + name + "/track2.mp3", "audio/mpeg", CLIP)
				.serve("/" + name + "/playlist.m3u", "audio/x-mpegurl", ScreenTracksTest.M3U.getBytes("UTF-8"))
				.serve("/7.html", "text/html", STATUS_PAGE.getBytes("UTF-8"));
		audioBind = new Intent("com.EvleVex.audio.action.START", null, app, AudioService.class);
		cacheBind = new Intent(app, AudioCacheService.class);
		IntentFilter filter = AudioServiceTest.filter(AudioService.BROADCAST_STATE_CHANGED, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
		// PlaylistManager actions embed the screen name, so only this screen's manager is heard.
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction("com.EvleVex." + name + ".PlaylistManager.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Created once, before launch, so every bind and every runServices call reaches these two
		// instances.
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// A screen binds AudioService (with its START or PLAY intent) and AudioCacheService (with
		// new Intent(context, AudioCacheService.class)).
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
		// The cache bind is matched by this exact intent, the one a screen uses.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.get().onBind(cacheBind));
	}

	/** Taps the screen's entry in the launcher and starts the screen with the launcher's intent. */
	AndromoActivity launch() throws ClassNotFoundException {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		RecyclerView entries = LauncherTest.findRecycler(launcher);
		// Lays out a tall area so the screen's row has a view holder; rows outside the layout get
		// null from findViewHolderForAdapterPosition.
		entries.measure(0, 0);
		entries.layout(0, 0, 1000, 100000);
		entries.findViewHolderForAdapterPosition(Arrays.asList(Activity000.SCREENS).indexOf(name)).itemView.performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The activity class comes from the launcher's intent, and the intent is passed along so
		// the screen gets its extras.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = (AndromoActivity) controller.get();
		// Lets the playlist load or expansion that the screen started finish before the test
		// looks.
		runServices();
		return activity;
	}

	/** The screen's track list. */
	RecyclerView list() {
		// Measured and laid out on every call so the holders reflect the adapter's current rows,
		// e.g. after a refresh.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 10000);
		return list;
	}

	/** The track at position in the screen's list. */
	AudioItem item(int position) {
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	/** The screen's playlist comes through its PlaylistManager (see Playlist.isExpandable). */
	boolean expandable() {
		return Playlist.isExpandable(app, ScreenTracksTest.array(app, name, "types"), ScreenTracksTest.array(app, name, "files"));
	}

	String text(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/** Text of the view viewId in the row at position. */
	String rowText(int position, int viewId) {
		return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
	}

	/** Taps the row at position, then runs the services started. */
	void tap(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		runServices();
	}

	/** Clicks the view, then runs the services started. */
	void click(int viewId) {
		activity.findViewById(viewId).performClick();
		runServices();
	}

	/** Selects the options menu item, then runs the services started. */
	void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		runServices();
	}

	/** Selects the context menu item of the row at position (group = action, item id = row). */
	void select(int position, int group) {
		// A real context menu filled by the row itself, so the groups offered are the screen's
		// own.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// If several items share the group, the last one wins.
			if (menu.getItem(i).getGroupId() == group) {
				item = menu.getItem(i);
			}
		}
		assertNotNull("the row's context menu offers group " + group, item);
		// Only selects; running the started services is left to the caller, so trackInfo can see
		// the progress dialog first.
		activity.onContextItemSelected(item);
	}

	/** Selects the context menu items of the row one after the other, then runs the services started. */
	void contextMenu(int position, int... groups) {
		// All selections happen before a single runServices, so their starts are queued together
		// and a CANCEL can overtake earlier work.
		for (int group : groups) {
			select(position, group);
		}
		runServices();
	}

	/** The user allows (or not) the app to write system settings, with storage access. */
	void allowWriteSettings(boolean allowed) {
		// Denial uses MODE_ERRORED; passing false does not revoke storage permission granted
		// earlier.
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		if (allowed) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** Gives the asset track the tag, for whichever descriptor the screen opens it with. */
	void tagAsset(AudioItem track, int key, String value) throws IOException {
		// Keys the shadow's data sources by offset only, so whatever descriptor the screen opens
		// on this asset maps to the same "asset at <offset>" key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Requires the service to hold a playlist already, i.e. after launch.
		try (AssetFileDescriptor asset = app.getAssets().openFd(audio.get().getPlaylist().folder + "/" + track.uri)) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), key, value);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the services started so far, and those they start, as Android would: a start reaches
	 * onStartCommand at once (so a CANCEL overtakes the work queued before it); IntentService work
	 * then runs in order, each intent on a new instance, with its broadcasts delivered.
	 */
	void runServices() {
		// Idles first so work posted on the main looper gets to start its services.
		idle();
		List<Intent> started = new ArrayList<>();
		// Drains the started-service queue, so later iterations see only what the handling below
		// starts.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
		}
		if (started.isEmpty()) {
			return;
		}
		for (Intent intent : started) {
			// Cancels reach a throwaway instance before any queued work runs; they are also
			// handled again by the loop below, like any other start.
			if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
				Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1).destroy();
			}
		}
		for (Intent intent : started) {
			Class<? extends Service> type = serviceClass(intent);
			if (intent.filterEquals(cacheBind) || intent.filterEquals(audioBind)) {
				// Robolectric lists a bind among the started services; it calls no onStartCommand.
			} else if (type == AudioService.class) {
				audio.get().onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.get().onStartCommand(intent, 0, 1);
			} else {
				runIntentService(intent);
			}
			// Idles after each intent so its broadcasts and posted results land before the next
			// intent.
			idle();
		}
		// Recurses until a pass finds nothing started, so services started by services also run.
		runServices();
	}

	/**
	 * An unknown class becomes an AssertionError that fails the test.
	 */
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs an IntentService's work for intent on this thread, then delivers its broadcasts. */
	static void runIntentService(Intent intent) {
		// Each intent gets a new instance, whose onHandleIntent runs on this thread before
		// destroy.
		Robolectric.buildIntentService(serviceClass(intent).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
		idle();
	}

	/**
	 * The activity goes first, while the services it is bound to still exist.
	 */
	@Override
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		audio.destroy();
		cache.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		DataSource.reset();
		server.close();
		// Must follow the constructor's save, so it is restored even after the server and services
		// are gone.
		System.setProperty("java.io.tmpdir", tmpdir);
	}
}
