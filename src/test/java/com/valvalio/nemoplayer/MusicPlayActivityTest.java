/*
 * Robolectric tests of the music player screen: playing, seeking, skipping, pausing, shuffle and
 * repeat, lyrics, the web link, the ringtone, the Music-To-Go playlist and title search. song()
 * writes a tagged MP3 and returns its path; MainWidgetTest reuses it. setUp writes three songs
 * (only the first has lyrics and a URL frame), boots the device and launches the app. play() opens
 * the player on one path and returns the front activity once the screen has settled. Tests check
 * the shared Utils.sService to see what the service did behind the screen.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.taglib.Mp3Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayActivityTest {
	static final File DIR = new File("/sdcard/musicplaytest");
	static final String URL = "http://example.com/songs/one";
	final ArrayList<String> list = new ArrayList<String>();

	/** A 30 s MP3 (MPEG-1 layer III, 32 kbit/s) titled title, with artist, album and the extra raw frames. */
	static String song(File f, String title, byte[]... extra) throws Exception {
		// At 32 kbit/s, or 4000 bytes per second, 120000 bytes last 30 s, which the "00:30" length
		// check relies on.
		byte[] audio = new byte[120000];
		// Only the first frame header is filled in; the rest of the audio stays zero.
		audio[0] = (byte) 0xFF;
		audio[1] = (byte) 0xFB;
		audio[2] = 0x10;
		byte[] frames = Mp3Files.join(Mp3Files.frame("TIT2", text(title)), Mp3Files.frame("TPE1", text("Artist " + title)),
				Mp3Files.frame("TALB", text("Album " + title)), Mp3Files.join(extra));
		// Returns the written path, the same string the service's getPath() is compared against.
		return Mp3Files.writeRaw(f, Mp3Files.tag(3, frames), audio).getPath();
	}

	static byte[] text(String s) {
		// Text frame body: a zero encoding byte (ISO-8859-1 in ID3v2 text frames), followed by the
		// Latin-1 bytes of s.
		return Mp3Files.join(new byte[1], s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Before
	public void setUp() throws Exception {
		// Cleared before launch, so no service handle from earlier is used.
		Utils.sService = null;
		// lyrics in UTF-16 (encoding 1, language, empty descriptor), and a plain URL frame
		byte[] uslt = Mp3Files.join(new byte[] { 1, 'e', 'n', 'g', (byte) 0xFF, (byte) 0xFE, 0, 0 },
				"\uFEFFLa la la\nSecond line".getBytes(StandardCharsets.UTF_16LE));
		// Only the first song carries lyrics and a URL, so the lyric and web tests play
		// list.get(0).
		list.add(song(new File(DIR, "one.mp3"), "One", Mp3Files.frame("USLT", uslt),
				Mp3Files.frame("WOAF", URL.getBytes(StandardCharsets.ISO_8859_1))));
		list.add(song(new File(DIR, "two.mp3"), "Two"));
		list.add(song(new File(DIR, "three.mp3"), "Three"));
		Device.boot();
		Screen.launch();
	}

	@After
	public void tearDown() {
		for (File f : DIR.listFiles())
			f.delete();
		DIR.delete();
	}

	/** Starts the player as the lists do (with a list) or as a single file. */
	static Activity play(String path, ArrayList<String> list) throws Exception {
		// A null list opens the path as a single file, as the unscanned-song case needs.
		if (list == null)
			MusicPlayActivity.launch(RuntimeEnvironment.getApplication(), path);
		else
			MusicPlayActivity.launch(RuntimeEnvironment.getApplication(), path, "list", list);
		// Settling and 300 ms more let the service bind and the labels fill before callers read
		// them.
		Screen.settle();
		Device.wait(300);
		return Screen.front();
	}

	static String shown(String id) {
		return ((TextView) Screen.find(id)).getText().toString();
	}

	@Test
	public void playsTheSongAndReturns() throws Exception {
		Activity a = play(list.get(0), list);
		assertTrue(a instanceof MusicPlayActivity);
		assertEquals("One", shown("song"));
		assertEquals("Album One", shown("album"));
		// TextView01 shows the song's length as mm:ss: 30 s gives "00:30".
		assertEquals("00:30", shown("TextView01"));
		assertTrue(Utils.sService.isPlaying());
		assertEquals("00:00", shown("timenow"));
		// 1.5 s of main-looper time must move the elapsed label from 00:00 to 00:01.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals("00:01", shown("timenow"));
		Screen.tap("return_button");
		assertTrue(Screen.front() instanceof MainActivity);
		// Returning to the home screen leaves playback running.
		assertTrue(Utils.sService.isPlaying());
	}

	@Test
	public void seeksSkipsAndGoesBack() throws Exception {
		play(list.get(0), list);
		Screen.tap("next");
		assertEquals("Two", shown("song"));
		assertEquals(list.get(1), Utils.sService.getPath());
		Screen.tap("back");
		assertEquals("One", shown("song"));
		Screen.tap("seekimg");
		// The tap lands near the bar's middle, so the service seeks to about 15000 of 30000 ms,
		// within 1 s either way.
		assertEquals(15000, Utils.sService.position(), 1000);
		// past 2 s, previous restarts the song
		Screen.tap("back");
		assertEquals("One", shown("song"));
		assertTrue(Utils.sService.position() < 1000);
	}

	@Test
	public void pausesAndPlaysAgainAtTheEnd() throws Exception {
		play(list.get(0), list);
		Screen.tap("pause");
		assertFalse(Utils.sService.isPlaying());
		Screen.tap("pause");
		assertTrue(Utils.sService.isPlaying());
		// at the end of the list's last song, play starts it again
		Screen.tap("next");
		Screen.tap("next");
		// Seeking to 29.8 s and idling 1 s runs past the end; with repeat off, playback stops.
		Utils.sService.seek(29800);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertFalse(Utils.sService.isPlaying());
		Screen.tap("pause");
		assertTrue(Utils.sService.isPlaying());
		// Play after the end restarts the same last song; it does not wrap to the first.
		assertEquals(list.get(2), Utils.sService.getPath());
		assertEquals("Three", shown("song"));
	}

	@Test
	public void opensOnTheEndedListsSong() throws Exception {
		play(list.get(2), list);
		// Playback runs to the end of the list's last song before the player is left.
		Utils.sService.seek(29800);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		Screen.tap("return_button");
		// the home-screen widget's title opens the player without a file
		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
				MusicPlayActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
		// The 1 s idle between settles lets the binding and any delayed refresh run before the
		// title is read.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		Screen.settle();
		assertTrue(Screen.front() instanceof MusicPlayActivity);
		assertEquals("Three", shown("song"));
		Screen.tap("pause");
		assertTrue(Utils.sService.isPlaying());
	}

	@Test
	public void seekAndMenuBeforeTheServiceConnects() throws Exception {
		Utils.sService = null;
		MusicPlayActivity.launch(RuntimeEnvironment.getApplication(), list.get(0));
		// shown, the binding not yet answered
		ActivityController<MusicPlayActivity> c = Robolectric.buildActivity(MusicPlayActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().start().postCreate(null).resume();
		Activity a = c.get();
		long t = SystemClock.uptimeMillis();
		// A touch on the seek bar at x = 100 must do nothing harmful while there is no service
		// yet.
		a.findViewById(R.id.seekimg).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// With no service, the menu key shows a "No songs" toast instead of a menu.
		assertEquals("No songs", ShadowToast.getTextOfLatestToast());
		// Once visible, the pending binding is answered and the title fills in.
		c.visible();
		assertEquals("One", ((TextView) a.findViewById(R.id.song)).getText().toString());
	}

	@Test
	public void cyclesShuffleAndRepeat() throws Exception {
		play(list.get(0), list);
		// Shuffle goes from off to on (mode 1).
		Screen.find("randomclose").performClick();
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Utils.sService.getShuffleMode());
		View repeat = Screen.find("repeatclose");
		// Repeat cycles all (2), then this song (1), then off (0). Choosing "this song" also turns
		// shuffle back to 0.
		repeat.performClick();
		assertEquals("Repeat all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Utils.sService.getRepeatMode());
		repeat.performClick();
		assertEquals("Repeat this song", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Utils.sService.getRepeatMode());
		assertEquals(0, Utils.sService.getShuffleMode());
		repeat.performClick();
		assertEquals(0, Utils.sService.getRepeatMode());
	}

	@Test
	public void showsTheLyricsAndOpensTheLink() throws Exception {
		Activity a = play(list.get(0), list);
		Screen.menu("menu_lyric");
		// The UTF-16 byte order mark is dropped, and the text gains a final newline.
		assertEquals("La la la\nSecond line\n", shown("lyric"));
		// reading the lyrics and the link left the song closed
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(list.get(0).equals(fd.getCanonicalPath()));
		// a right swipe closes them
		View lyric = Screen.find("lyric");
		long t = SystemClock.uptimeMillis();
		// Down at (10,10) and up 100 ms later at (110,20) is a move of 100 px right and 10 px
		// down, which hides the lyric view.
		lyric.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lyric.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 110, 20, 0));
		assertEquals(View.INVISIBLE, lyric.getVisibility());
		shadowOf(a).clickMenuItem(R.id.menu_web);
		// menu_web must start ACTION_VIEW on the song's URL frame.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(URL, view.getDataString());
	}

	@Test
	public void setsTheRingtone() throws Exception {
		Activity a = play(list.get(1), list);
		Screen.menu("menu_ringtone");
		// Looks up the media-store id of the second song; the ringtone setting must be the
		// external audio URI followed by "/" and that id.
		Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "_data=?", new String[] { list.get(1) }, null);
		c.moveToFirst();
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0),
				Settings.System.getString(a.getContentResolver(), Settings.System.RINGTONE));
		c.close();
	}

	@Test
	public void addsToMusicToGo() throws Exception {
		Activity a = play(list.get(2), list);
		Screen.menu("menu_addplaylist");
		assertEquals("Added to Music-To-Go", ShadowToast.getTextOfLatestToast());
		Cursor c = a.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "name=?", new String[] { "Music-To-Go" }, null);
		c.moveToFirst();
		Cursor m = a.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)),
				new String[] { "_data" }, null, null, null);
		// moveToLast checks only the newest member, so members added earlier do not matter.
		assertTrue(m.moveToLast());
		assertEquals(list.get(2), m.getString(0));
		m.close();
		c.close();
		// a song the media store does not know is not added
		Screen.back();
		String unknown = song(new File(DIR, "unscanned.mp3"), "Unscanned");
		// Opened as a single file, outside any list.
		play(unknown, null);
		Screen.menu("menu_addplaylist");
		assertEquals("Could not add to Music-To-Go", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchesForTheTitle() throws Exception {
		Activity a = play(list.get(0), list);
		// A long press on the title opens a chooser titled "Search for <title>" that wraps an
		// ACTION_SEARCH intent with the title as its query.
		Screen.find("song").performLongClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Search for One", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("One", search.getStringExtra(SearchManager.QUERY));
	}
}
