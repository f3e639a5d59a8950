/*
 * Tests the video player reached from the all-videos list. setUp writes ant (shown as 0:01:15) and
 * bee (5 s), boots the device, opens the list and taps ant, so every test starts in the player on
 * ant with bee next. Helpers read the VideoView's shadow, pull the title out of the screen-text
 * dump and send touch strokes. The tests cover next and auto-close, hiding of the controls,
 * recents, pausing, resume position, timer threads, sharing and the closing gesture.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;
import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.lp4parser.LightMP4ParserTest;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
	final File dir = new File("/sdcard/videoplay");
	final String ant = dir + "/ant.mp4", bee = dir + "/bee.mp4";
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		dir.mkdirs();
		LightMP4ParserTest.writeMp4(new File(ant), 75, 320, 240, 1000);
		LightMP4ParserTest.writeMp4(new File(bee), 5, 320, 240, 1000);
		Device.boot();
		app.startActivity(new Intent(app, AllMediaActivity.class).putExtra("media", "VIDEO_ALL").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
		Device.wait(300);
		Screen.tap("ant.mp4");
	}

	@After
	public void tearDown() {
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	ShadowVideoView video() {
		return shadowOf(player());
	}

	VideoView player() {
		return (VideoView) Screen.find("videoplay");
	}

	String title() {
		// Extracts the quoted text after "video_name TextView" from the dump. If no such label is
		// shown, the whole text comes back unchanged.
		return Screen.text().replaceAll("(?s).*video_name TextView \"([^\"]*)\".*", "$1");
	}

	@Test
	public void rowPlaysTheListAndNextMovesOn() throws Exception {
		assertEquals(ant, video().getVideoPath());
		// Tapping the video shows the controls, which include the title and the next button.
		Screen.tap("videoplay");
		assertEquals("ant", title());
		Screen.tap("next");
		assertEquals("bee", title());
		assertEquals(bee, video().getVideoPath());
		// the five seconds of bee play out and the player closes
		Device.wait(4000);
		// Bee lasts 5 s, so the player is still in front at 4 s and the list is back by 6 s.
		assertTrue(Screen.front() instanceof VideoPlayActivity);
		Device.wait(2000);
		assertTrue(Screen.front() instanceof AllMediaActivity);
	}

	@Test
	public void controlsHideFiveSecondsAfterTheLastTouch() throws Exception {
		Screen.tap("videoplay");
		// The end time shows ant's 75 s length.
		assertTrue(Screen.text().contains("end_time TextView \"0:01:15\""));
		Device.wait(4000);
		assertTrue(Screen.find("play") != null);
		Device.wait(1500);
		// The controls are still up 4 s after the tap and gone by 5.5 s.
		assertTrue(Screen.find("play") == null);
	}

	@Test
	public void playedFileIsRecentAndNowPlayingReturnsToIt() throws Exception {
		Device.wait(2500);
		// After 2.5 s of play, ant heads the video recents as a "path::time" entry.
		assertTrue(RecentlyController.getRecentPlayedByType(app, "video").get(0).startsWith(ant + "::"));
		Screen.tap("videoplay");
		Screen.tap("return_formerpage");
		assertTrue(Screen.front() instanceof AllMediaActivity);
		Screen.tap("now_playing");
		assertEquals(ant, video().getVideoPath());
	}

	@Test
	public void playPausesAndPositionIsSavedOnLeavingAndResumed() throws Exception {
		Screen.tap("videoplay");
		Device.wait(1000);
		Screen.tap("play");
		int paused = player().getCurrentPosition();
		// At least a second has played, and the position must not move while paused.
		assertTrue(paused >= 1000 && !player().isPlaying());
		Device.wait(300);
		assertEquals(paused, player().getCurrentPosition());
		Screen.tap("play");
		assertTrue(player().isPlaying());
		Screen.tap("seekimg");
		int at = player().getCurrentPosition();
		assertTrue(at > paused);
		Screen.tap("return_formerpage");
		Screen.tap("ant.mp4");
		Device.wait(300);
		int resumed = player().getCurrentPosition();
		// Leaving saved the position, and reopening must resume at it, within a second after.
		assertTrue(resumed + " after " + at, resumed >= at && resumed < at + 1000);
	}

	@Test
	public void closingThePlayerEndsItsTimers() throws Exception {
		Screen.tap("videoplay");
		Screen.tap("return_formerpage");
		// Threads are snapshotted before reopening, so only the new player's threads named Timer-
		// are kept for the check.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Screen.tap("ant.mp4");
		Device.wait(1000);
		Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		timers.removeIf(t -> !t.getName().startsWith("Timer-"));
		assertFalse(timers.isEmpty());
		Screen.tap("videoplay");
		Screen.tap("return_formerpage");
		Device.wait(300);
		// Each of those timers must have ended within 300 ms of closing the player.
		for (Thread t : timers)
			assertFalse(t.getName(), t.isAlive());
	}

	@Test
	public void shareSendsTheFile() {
		shadowOf(Screen.front()).clickMenuItem(R.id.menu_share);
		// Share goes through a chooser, so the send intent is the one wrapped in EXTRA_INTENT.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		assertEquals(Uri.parse("file://" + ant), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	void stroke(float... xy) {
		View v = Screen.find("videoplay");
		long t = SystemClock.uptimeMillis();
		// xy holds x,y pairs. Since i steps by 2, i * 10 spaces the events 20 ms apart. The first
		// pair is DOWN, the last UP, and the rest MOVE.
		for (int i = 0; i < xy.length; i += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		Screen.settle();
	}

	@Test
	public void downRightGestureClosesThePlayerWhileGesturesAreOn() {
		// 60 px down, then 60 px right, with the last point repeated so that UP lands where the
		// stroke ended.
		float[] dr = { 100, 100, 100, 130, 100, 160, 130, 160, 160, 160, 160, 160 };
		// commit writes the preference before the stroke, so the player sees the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_gestures_key", false).commit();
		stroke(dr);
		assertTrue(Screen.front() instanceof VideoPlayActivity);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_gestures_key", true).commit();
		stroke(dr);
		assertTrue(Screen.front() instanceof AllMediaActivity);
	}
}
