/*
 * Shared fixture for the photo tests. boot wipes the test folder and puts the thumbnail directory
 * inside it. It then writes three small JPEGs with fixed modification times, splices an EXIF
 * segment into one of them, and boots the device. The remaining helpers poll the screen for up to
 * 5 s before acting and then pause so worker threads can catch up. close backs out of the app and
 * deletes the folder again, thumbnails included.
 */
package com.valvalio.nemoplayer;

import android.graphics.Bitmap;
import android.widget.GridView;
import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import org.robolectric.RuntimeEnvironment;

/** The photo tests' card: JPEGs in two folders of the test's own over two months, one with EXIF GPS, make and model. */
class Photos {
	/**
	 * Both the photos and the thumbnail directory live under this folder, so one recursive delete
	 * clears everything a test left behind.
	 */
	static final File DIR = new File(Device.SDCARD, "phototest");

	/** pt1/march.jpg (2019-03-20), pt1/april.jpg (2019-04-01 00:30, EXIF), pt2/april2.jpg (2019-04-15); the phone booted. */
	static void boot() throws Exception {
		delete(DIR);
		Utils.thumbnailDirectory = DIR + "/.thumbnails";
		// These static flags are set explicitly at each boot, so every test starts from the same
		// state.
		Utils.timeToRefresh = Utils.folderToRefresh = false;
		jpeg("pt1/march.jpg", 0xffff0000, 3, 20, 12);
		File f = jpeg("pt1/april.jpg", 0xff00ff00, 4, 1, 0);
		byte[] jpeg = Files.readAllBytes(f.toPath());
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The EXIF segment goes right after the first two bytes, the JPEG start marker, and
			// ahead of everything the encoder wrote.
			out.write(jpeg, 0, 2);
			out.write(exif());
			out.write(jpeg, 2, jpeg.length - 2);
		}
		// Rewriting the file reset its modification time, so the time jpeg() set is applied again.
		// GregorianCalendar months are zero-based, so 3 here is the same month as jpeg's month
		// argument of 4.
		f.setLastModified(new GregorianCalendar(2019, 3, 1, 0, 30).getTimeInMillis());
		jpeg("pt2/april2.jpg", 0xff0000ff, 4, 15, 12);
		// The device boots only after all three files exist on the card.
		Device.boot();
	}

	/** Back out of every screen, as the user leaves the app, and the test's files gone. */
	static void close() throws Exception {
		// At most 10 backs, half a second apart. The loop stops early once no screen is in front.
		for (int i = 0; i < 10 && Screen.front() != null; i++) {
			Screen.back();
			Device.wait(500);
		}
		delete(DIR);
	}

	/**
	 * A camera's EXIF segment, its tags in ascending order: make Acme, model "Snap 1", GPS N 37 33' 12.5",
	 * E 126 58' 30".
	 */
	private static byte[] exif() {
		// The buffer size must equal the bytes put, or put overflows. The second short is the JPEG
		// segment length, which counts itself and the body but not the two-byte marker: 176 - 2 =
		// 174.
		ByteBuffer b = ByteBuffer.allocate(176);
		b.putShort((short) 0xffe1).putShort((short) 174).put("Exif\0\0MM".getBytes()).putShort((short) 42).putInt(8);
		b.putShort((short) 3);
		b.putShort((short) 0x010f).putShort((short) 2).putInt(5).putInt(50);
		b.putShort((short) 0x0110).putShort((short) 2).putInt(7).putInt(56);
		b.putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(64).putInt(0);
		b.put("Acme\0\0Snap 1\0\0".getBytes());
		b.putShort((short) 4);
		b.putShort((short) 1).putShort((short) 2).putInt(2).putInt('N' << 24);
		b.putShort((short) 2).putShort((short) 5).putInt(3).putInt(118);
		b.putShort((short) 3).putShort((short) 2).putInt(2).putInt('E' << 24);
		b.putShort((short) 4).putShort((short) 5).putInt(3).putInt(142).putInt(0);
		b.putInt(37).putInt(1).putInt(33).putInt(1).putInt(1250).putInt(100);
		b.putInt(126).putInt(1).putInt(58).putInt(1).putInt(30).putInt(1);
		return b.array();
	}

	/**
	 * Writes a 40×30 solid-colour JPEG at quality 90 and creates missing parent folders. The month
	 * argument is one-based (month - 1 converts it) and the minute is always 30.
	 */
	static File jpeg(String name, int color, int month, int day, int hour) throws Exception {
		File f = new File(DIR, name);
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		f.setLastModified(new GregorianCalendar(2019, month - 1, day, hour, 30).getTimeInMillis());
		return f;
	}

	/**
	 * Deletes depth-first. listFiles returns null for a plain file or a missing path, so this
	 * works on files, folders and absent paths alike.
	 */
	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}

	/** From the home screen's photo tab (which other tests may have left on another tab), the row's screen. */
	static void open(String row) throws Exception {
		Screen.launch();
		tap("ImageView03");
		tap(row);
	}

	/** A tap on the view with that id or text once it is shown, and the worker threads' time after. */
	static void tap(String idOrText) throws Exception {
		// Polls for up to 50 × 100 ms. The tap is attempted even if the view never appears.
		for (int i = 0; i < 50 && Screen.find(idOrText) == null; i++)
			Device.wait(100);
		Screen.tap(idOrText);
		Device.wait(1000);
	}

	/** The screen's text once it holds that part (or after 5 s). */
	static String screenWith(String part) throws Exception {
		for (int i = 0; i < 50 && !Screen.text().contains(part); i++)
			Device.wait(100);
		return Screen.text();
	}

	/** The viewer's index of the photo it shows, as it hands it back to the wall. */
	static int shown() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("path", 0).getInt("path", -1);
	}

	/** The wall's tile at that slot tapped, and the viewer's start. */
	static void tapTile(int slot) throws Exception {
		// Waits until the grid has laid out more than slot children, taps the child at that slot,
		// then waits up to 5 s for the viewer to come to the front.
		for (int i = 0; i < 50 && ((GridView) Screen.find("gridview")).getChildCount() <= slot; i++)
			Device.wait(100);
		Screen.tap(((GridView) Screen.find("gridview")).getChildAt(slot));
		for (int i = 0; i < 50 && !(Screen.front() instanceof ImageViewer); i++)
			Device.wait(100);
		Device.wait(500);
	}
}
