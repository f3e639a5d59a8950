// Stands in for the phone around the app under Robolectric: the SD card at /sdcard with the media provider's
// thumbnail folder, the media provider and its scanner with the scanner broadcasts, the system's delivery of
// services (created once, start intents handed over, bindService answered with the service's binder), the media
// player's knowledge of each file's length and the default music volume.
package com.valvalio.device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Device {
	public static final File SDCARD = new File("/sdcard");

	private static Application app;
	private static Map<String, Service> services;
	private static Map<String, IBinder> binders;
	/**
	 * One counter serves every service, so a service's start ids need not begin at 1 or follow on
	 * without gaps, whereas Android counts start ids per service.
	 */
	private static int startId;

	/**
	 * Boots the phone for the app: the SD card with the media provider's thumbnail folder, the media provider filled
	 * by a scan, services, the media player and the music volume.
	 */
	public static void boot() throws Exception {
		app = RuntimeEnvironment.getApplication();
		services = new HashMap<String, Service>();
		binders = new HashMap<String, IBinder>();
		new File(SDCARD, "DCIM/.thumbnails").mkdirs();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MediaScanner.duration(file(source)), 0));
		deliverServices();
		scan();
	}

	/** The media scanner's run over /sdcard, between its started and finished broadcasts. */
	public static void scan() {
		Uri sdcard = Uri.parse("file://" + SDCARD.getPath());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, sdcard));
		new MediaScanner(app.getContentResolver()).scan(SDCARD);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, sdcard));
	}

	/** Real time for the app's worker threads, with the main looper's work as it falls due. */
	public static void wait(int ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			long step = Math.max(1, Math.min(50, end - System.currentTimeMillis()));
			Thread.sleep(step);
			ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
			Screen.settle();
		}
		ShadowLooper.idleMainLooper();
	}

	/** The file a media player's data source names. */
	private static File file(DataSource source) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return file((String) f.get(source));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The file a path, a file:// URI or a media provider's content:// URI names. */
	static File file(String s) {
		if (s.startsWith("file:"))
			s = Uri.parse(s).getPath();
		else if (s.startsWith("content:")) {
			Cursor c = app.getContentResolver().query(Uri.parse(s), new String[] { "_data" }, null, null, null);
			s = c != null && c.moveToFirst() ? c.getString(0) : "";
			if (c != null)
				c.close();
		}
		return new File(s);
	}

	/**
	 * Robolectric only records startService and bindService. The phone creates the service once, hands it each
	 * start intent on the main thread, and answers bindService with the binder its onBind gives.
	 */
	@SuppressWarnings("serial")
	private static void deliverServices() throws Exception {
		ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Field started = ShadowInstrumentation.class.getDeclaredField("startedServices");
		started.setAccessible(true);
		started.set(si, new ArrayList<Intent.FilterComparison>() {
			@Override
			public boolean add(Intent.FilterComparison intent) {
				// bindService records its intent here too; it starts nothing
				if (!StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getMethodName().equals("bindService")))) {
					Intent i = intent.getIntent();
					new Handler(Looper.getMainLooper()).post(() -> {
						Service s = service(i);
						if (s != null)
							s.onStartCommand(i, 0, ++startId);
					});
				}
				return super.add(intent);
			}
		});
		Field bound = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
		bound.setAccessible(true);
		bound.set(si, new HashMap<Object, Object>() {
			@Override
			public Object getOrDefault(Object key, Object none) {
				Intent i = ((Intent.FilterComparison) key).getIntent();
				Service s = service(i);
				if (s != null) {
					String name = s.getClass().getName();
					// There is one binder per service class, taken from the first bound intent,
					// whereas Android calls onBind again for an intent that is not filterEquals to
					// one already bound.
					if (!binders.containsKey(name))
						binders.put(name, s.onBind(i));
					Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, name), binders.get(name));
				}
				return super.getOrDefault(key, none);
			}
		});
	}

	/** The app's service that the intent names, created on first use; null for none of the app's. */
	private static Service service(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri == null)
				return null;
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		Service s = services.get(cn.getClassName());
		if (s == null && cn.getPackageName().equals(app.getPackageName())) {
			ServiceController<? extends Service> c;
			try {
				c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				return null;
			}
			// known before create(), which runs the main looper's queue after onCreate
			services.put(cn.getClassName(), s = c.get());
			c.create();
		}
		return s;
	}
}
