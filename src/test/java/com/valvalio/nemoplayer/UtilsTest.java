/*
 * Tests Utils' static helpers: service binding, image scaling and the status notification. Binding
 * is checked against a preset service interface and a counting callback. Scaling uses a PNG
 * written to the card and a missing path. The notification is checked through the notification
 * manager's shadow.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void boundServiceIsHandedToTheCallbackOnce() {
		Utils.unbindFromService(app); // never bound: nothing to do
		Binder binder = new Binder();
		// A preset sService lets bindToService hand the binder to the callback. The finally block
		// clears it so later tests do not inherit it.
		Utils.sService = IMediaPlaybackService.Stub.asInterface(binder);
		final ArrayList<IBinder> got = new ArrayList<IBinder>();
		ServiceConnection sc = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) { got.add(service); }
			public void onServiceDisconnected(ComponentName name) {}
		};
		try {
			assertTrue(Utils.bindToService(app, sc));
			Utils.unbindFromService(app);
			// Idling the main looper runs any posted callbacks before counting. Exactly one
			// delivery is expected across the bind and the unbind.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Utils.sService = null;
		}
		assertEquals(1, got.size());
		assertSame(binder, got.get(0));
		assertEquals(MusicPlaybackService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scaledImageIsSizedAndTurned() throws Exception {
		File dir = new File("/sdcard/UtilsTest");
		dir.mkdirs();
		File png = new File(dir, "wide.png");
		File none = new File(dir, "NoAlbumArt");
		try {
			// A path with no file gives null rather than a bitmap.
			assertNull(Utils.getScaledImage(none.getPath(), 280, 280, false, 0));
			FileOutputStream out = new FileOutputStream(png);
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// A 400×200 image scaled to 40×30 and turned 90 degrees comes out 30 wide and 40 tall,
			// because the turn swaps the sides.
			Bitmap b = Utils.getScaledImage(png.getPath(), 40, 30, true, 90);
			assertEquals(30, b.getWidth());
			assertEquals(40, b.getHeight());
		} finally {
			png.delete();
			none.delete();
			dir.delete();
		}
	}

	@Test
	public void notificationForAServiceStartsTheService() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Utils.setNotify(app, R.drawable.icon, "loading", MusicPlaybackService.class);
		// Passing a service class makes the notification's content intent a service PendingIntent
		// rather than an activity one.
		assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).isServiceIntent());
		Utils.clearNotify();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
