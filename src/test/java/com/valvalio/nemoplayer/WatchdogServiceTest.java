/*
 * Calls WatchdogService through its AIDL binder, as other apps do. setUp boots the device, clears
 * the static loading flag and binds. loadFiles is checked to index an MP3 and then import a WPL
 * playlist into an .nmpl file. parsePlaylist is checked for untitled and malformed playlists. The
 * tests also cover the scan broadcast and a restart with a null intent.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.valvalio.device.Device;
import com.valvalio.taglib.Mp3Files;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watchdog's binder, called as other apps call it. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final File dir = new File("/sdcard/i11wd"), lists = new File("/sdcard/playlist");
	IWatchdogService svc;

	@Before
	public void setUp() throws Exception {
		Device.boot();
		// The flag is static, so it is cleared before binding and each test starts idle.
		WatchdogService.mIsLoading = false;
		app.bindService(new Intent(app, WatchdogService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) { svc = IWatchdogService.Stub.asInterface(b); }
			public void onServiceDisconnected(ComponentName n) {}
		}, Context.BIND_AUTO_CREATE);
		// The connection is delivered asynchronously; the wait lets svc be set before a test uses
		// it.
		Device.wait(100);
	}

	@After
	public void tearDown() {
		// Files come before their folders, because File.delete leaves a non-empty directory in
		// place.
		for (File f : new File[] { new File(dir, "i11road.mp3"), dir, new File(lists, "trip.wpl"), new File(lists, "Night.wpl"),
				new File(lists, "Day.wpl"), new File(lists, "bad.wpl"), lists })
			f.delete();
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) { w.write(text); }
	}

	@Test
	public void loadFilesIndexesSongsThenImportsPlaylists() throws Exception {
		File song = Mp3Files.write(new File(dir, "i11road.mp3"), "Road Song", "Band", "Album", null, "1", null);
		// One entry is a Windows path to the song and one names a missing file. The output must
		// hold only the indexed song's path.
		write(new File(lists, "trip.wpl"), "<?wpl version=\"1.0\"?><smil><head><title>Trip</title></head>"
				+ "<body><seq><media src=\"C:\\Music\\i11road.mp3\"/><media src=\"gone.mp3\"/></seq></body></smil>");
		assertFalse(svc.isMediaScannerScanning());
		svc.loadFiles();
		Device.wait(300);
		// Loading runs in the background; this polls for up to 100 × 100 ms until it ends.
		for (int i = 0; i < 100 && svc.isLoading(); i++)
			Device.wait(100);
		assertFalse(svc.isLoading());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("media_index").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT title, duration FROM mp3_index WHERE path=?", new String[] { song.getPath() });
		c.moveToFirst();
		assertEquals("Road Song", c.getString(0));
		assertEquals(song.length() / 128 / 128 + 6, c.getInt(1));
		c.close();
		db.close();
		// The output file is named after the playlist's title, Trip, not after trip.wpl.
		assertEquals(song.getPath() + "\n", new String(Files.readAllBytes(new File(app.getFilesDir(), "Trip.nmpl").toPath())));
	}

	@Test
	public void playlistWithoutTitleIsNamedAfterItsFile() throws Exception {
		write(new File(lists, "Night.wpl"), "<smil><head><title/></head><body><seq><media src=\"x.mp3\"/></seq></body></smil>");
		svc.parsePlaylist(new File(lists, "Night.wpl").getPath());
		// An empty title falls back to the file name. The file exists but stays empty, because
		// x.mp3 matches no indexed song.
		assertEquals(0, new File(app.getFilesDir(), "Night.nmpl").length());
		assertEquals(true, new File(app.getFilesDir(), "Night.nmpl").exists());
		// A playlist with no head at all is named after its file too.
		write(new File(lists, "Day.wpl"), "<smil><body><seq><media src=\"x.mp3\"/></seq></body></smil>");
		svc.parsePlaylist(new File(lists, "Day.wpl").getPath());
		assertTrue(new File(app.getFilesDir(), "Day.nmpl").exists());
	}

	@Test
	public void malformedPlaylistIsSkipped() throws Exception {
		write(new File(lists, "bad.wpl"), "<smil><head><title>Bad</title></head><body>");
		svc.parsePlaylist(new File(lists, "bad.wpl").getPath());
		// A playlist cut off mid-body writes no file.
		assertFalse(new File(app.getFilesDir(), "Bad.nmpl").exists());
	}

	@Test
	public void appScanBroadcastRunsTheScanner() throws Exception {
		WatchdogService.mIsLoading = true;
		app.sendBroadcast(new Intent(WatchdogService.BROADCAST_WATCHDOG_TO_SCAN));
		// After the broadcast the scan runs and clears the flag within 2.6 s.
		Device.wait(2600);
		assertFalse(WatchdogService.mIsLoading);
	}

	@Test
	public void restartWithoutIntentKeepsRunning() {
		// A restart passes a null intent. The test passes as long as onStartCommand returns
		// without throwing.
		Robolectric.buildService(WatchdogService.class).create().get().onStartCommand(null, 0, 1);
	}
}
