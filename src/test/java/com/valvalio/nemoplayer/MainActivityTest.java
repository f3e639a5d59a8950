/*
 * Robolectric tests drive the home screen: its three tabs and their rows, the moving photo strip
 * on the photo tab, the startup wait dialog, the recently played row and the About menu. Before
 * each test, setUp writes two solid-colour JPEGs and a tagged MP3 into a scratch folder, clears
 * the WatchdogService flags and boots the device. tearDown then empties and removes that folder.
 * Each test starts with Screen.launch() and taps tabs by their view ids. rows() turns the screen's
 * text dump into newline-joined row labels, so a whole tab can be checked with one string
 * comparison.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.nemoplayer.imageutil.PhotoMarqueeHandler;
import com.valvalio.taglib.Mp3Files;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives bitmaps real pixel data, which the marquee test reads back from the
 * decoded photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * Expected rows of the photo tab. The tab test checks them twice: once on first showing, and
	 * again after returning from PhotoFolderActivity.
	 */
	static final String PHOTO_ROWS = "By Month\nBy Folder\nAll Photos\nCamera Photos";
	/**
	 * Scratch folder for all fixtures. tearDown deletes only the files directly inside it and then
	 * the folder, so tests must write flat files here.
	 */
	static final File DIR = new File(Device.SDCARD, "mainactivitytest");

	@Before
	public void setUp() throws Exception {
		// two photos of their own colours, and a tagged song
		int[] colours = { Color.RED, Color.BLUE };
		// File i gets colour i: 0.jpg is red and 1.jpg is blue, each 40x40 at quality 90. The
		// unreadable-image test overwrites exactly these two names.
		for (int i = 0; i < colours.length; i++) {
			Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			bm.eraseColor(colours[i]);
			DIR.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(DIR, i + ".jpg"))) {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// The title and artist here are what the recently played row must show after the service
		// opens this file.
		Mp3Files.write(new File(DIR, "song.mp3"), "Song Title", "Song Artist", "Album", null, "1", null);
		// These are static flags, so they are cleared to start each test from a fresh launch; the
		// dialog test then expects mIsCreated to turn true again.
		WatchdogService.mIsCreated = false;
		WatchdogService.mIsLoading = false;
		Device.boot();
	}

	@After
	public void tearDown() throws Exception {
		for (File f : DIR.listFiles())
			f.delete();
		DIR.delete();
	}

	private static String rows() {
		// The first pass drops every line that does not start with optional spaces and "row ". The
		// second strips the "row N: " prefix, and trim removes the last newline. For example, "
		// row 0: Artists\ntitle\n  row 1: Albums\n" becomes "Artists\nAlbums".
		return Screen.text().replaceAll("(?m)^(?! *row ).*\\n", "").replaceAll("(?m)^ *row \\d+: ", "").trim();
	}

	@Test
	public void tabsShowTheirRowsAndOpenTheirScreens() throws Exception {
		Screen.launch();
		Screen.tap("ImageView01");
		assertEquals("Artists\nAlbums\nPlaylists\nSongs", rows());
		Screen.tap("ImageView02");
		assertEquals("Recently Played\nAll Videos\nCamera Videos", rows());
		Screen.tap("ImageView03");
		assertEquals(PHOTO_ROWS, rows());
		Screen.tap("By Folder");
		assertEquals(PhotoFolderActivity.class, Screen.front().getClass());
		Device.wait(1500);
		// Back must restore MainActivity with the photo tab still selected and the same rows, not
		// a reset to the first tab.
		Screen.back();
		assertEquals(MainActivity.class, Screen.front().getClass());
		assertEquals(PHOTO_ROWS, rows());
	}

	@Test
	public void marqueeShowsEveryImageOnTheCard() throws Exception {
		Screen.launch();
		Screen.tap("ImageView03");
		// Gives the strip 300 ms to fill its slots before their drawables are read.
		Device.wait(300);
		Set<Integer> shown = new HashSet<Integer>();
		// Six slots hold only two photos, so the strip repeats them; the centre pixel of each slot
		// is sampled.
		for (int i = 0; i < 6; i++) {
			ImageView v = (ImageView) Screen.find("photo" + i);
			Bitmap bm = ((BitmapDrawable) v.getDrawable()).getBitmap();
			// The mask keeps alpha and the top two bits of each channel, so JPEG colour drift
			// still compares equal. For example, a decoded 0xfffe0102 masks to 0xffc00000, the
			// same as red.
			shown.add(bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2) & 0xffc0c0c0);
		}
		assertTrue(shown.contains(Color.RED & 0xffc0c0c0));
		assertTrue(shown.contains(Color.BLUE & 0xffc0c0c0));
	}

	@Test
	public void marqueeOfUnreadableImagesGoesOnEmpty() throws Exception {
		// The first photo's bytes are saved before both files are overwritten, so the watcher
		// thread below can restore a readable image.
		File photo = new File(DIR, "0.jpg");
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		for (int i = 0; i < 2; i++)
			Files.write(new File(DIR, i + ".jpg").toPath(), "not a picture".getBytes());
		Device.scan();
		// should the strip's filling spin on for 2 s, a photo is made readable again to end it
		Thread main = Thread.currentThread();
		// up is set once the tab tap returns; spun records that the watcher had to step in.
		AtomicBoolean up = new AtomicBoolean(), spun = new AtomicBoolean();
		new Thread(() -> {
			try {
				// Every 100 ms the watcher samples the main thread's stack. n counts consecutive
				// samples inside initialImageView and resets to 0 otherwise, so 20 in a row means
				// about 2 s stuck. Restoring 0.jpg then lets the tap return instead of hanging the
				// test.
				for (int n = 0; n < 20 && !up.get(); Thread.sleep(100))
					n = Arrays.toString(main.getStackTrace()).contains("initialImageView") ? n + 1 : 0;
				if (!up.get()) {
					spun.set(true);
					Files.write(photo.toPath(), jpeg);
				}
			} catch (Exception e) {
			}
		}).start();
		Screen.launch();
		Screen.tap("ImageView03");
		// Stops the watcher as soon as the tap has returned.
		up.set(true);
		assertFalse("the strip kept decoding until a photo was readable", spun.get());
		// photo0 steps off the strip and goes to its end, where it is to be reloaded
		ImageView v = (ImageView) Screen.find("photo0");
		// Polls for up to 100 × 100 ms = 10 s until photo0's x reaches 300, meaning it has moved
		// to the strip's end.
		for (int i = 0; i < 100 && ((AbsoluteLayout.LayoutParams) v.getLayoutParams()).x < 300; i++)
			Device.wait(100);
		assertTrue(((AbsoluteLayout.LayoutParams) v.getLayoutParams()).x >= 300);
		// Takes a snapshot of live threads, waits 500 ms and keeps only those still alive. A
		// survivor whose class is nested in PhotoMarqueeHandler (its name has a "$" after the
		// handler's name) means the reload is still looping on unreadable files.
		Set<Thread> decoding = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Device.wait(500);
		decoding.retainAll(Thread.getAllStackTraces().keySet());
		for (Thread t : decoding)
			assertFalse("the reload keeps decoding", t.getClass().getName().startsWith(PhotoMarqueeHandler.class.getName() + "$"));
	}

	@Test
	public void stripMovesAgainOnceAnotherHomeScreenCloses() throws Exception {
		Screen.launch();
		Screen.tap("ImageView03");
		ImageView photo = (ImageView) Screen.find("photo0");
		// as the music player with no song opens one over it
		Application app = RuntimeEnvironment.getApplication();
		// A second MainActivity in a new task covers the first one; finishing it must let the
		// covered strip move again.
		app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
		Screen.front().finish();
		Screen.settle();
		// x is read after the covering screen is gone and again 500 ms later; a different value
		// shows the strip is moving.
		int x = ((AbsoluteLayout.LayoutParams) photo.getLayoutParams()).x;
		Device.wait(500);
		assertTrue(x != ((AbsoluteLayout.LayoutParams) photo.getLayoutParams()).x);
	}

	@Test
	public void waitDialogWhileWatchdogStartsAndMusicToGoAfter() throws Exception {
		Screen.launch();
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(Screen.front().getString(R.string.pleasewait), shadowOf(d).getMessage().toString());
		// After 4 s the watchdog service must exist and the dialog must be gone.
		Device.wait(4000);
		assertTrue(WatchdogService.mIsCreated);
		assertFalse(d.isShowing());
		Cursor c = Screen.front().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { "name" }, "name=?", new String[] { "Music-To-Go" }, null);
		// Exactly one row, so a second startup pass that added the playlist again would fail here.
		assertEquals(1, c.getCount());
		c.close();
		// the media scanner runs while the screen is left and returned to: the dialog comes again, and goes after
		Screen.front().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.fromFile(Device.SDCARD)));
		Screen.menu("menu_preference");
		Screen.back();
		assertTrue(d.isShowing());
		Device.scan();
		// Polls for up to 10 s for the dialog to close once the scan ends.
		for (int i = 0; i < 100 && d.isShowing(); i++)
			Device.wait(100);
		assertFalse(d.isShowing());
	}

	@Test
	public void recentlyPlayedShowsThePlayingSongAndOpensThePlayer() throws Exception {
		Screen.launch();
		Screen.tap("ImageView01");
		// Opens the song through the service, not the UI, so the row must pick it up from the
		// service.
		Utils.sService.openfile(new File(DIR, "song.mp3").getPath());
		Screen.settle();
		assertEquals("Song Artist", ((TextView) Screen.find("TextView01")).getText().toString());
		assertEquals("Song Title", ((TextView) Screen.find("TextView02")).getText().toString());
		Screen.tap("TextView02");
		assertEquals(MusicPlayActivity.class, Screen.front().getClass());
	}

	@Test
	public void menuAboutShowsTheAboutText() throws Exception {
		Screen.launch();
		Screen.menu("menu_about");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Reads the raw resource from the source tree, relative to the test's working directory;
		// the dialog message must match it exactly.
		assertEquals(new String(Files.readAllBytes(new File("src/main/res/raw/about").toPath())),
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
	}
}
