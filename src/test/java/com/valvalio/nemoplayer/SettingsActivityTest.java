/*
 * Drives the home screen's options menu. One test switches video gestures off in Settings, then
 * checks that the closing gesture no longer closes the player. The other types a URL into the Open
 * URL dialog and checks that the player receives it unchanged. setUp writes a clip, boots the
 * device, launches the home screen and waits for it to settle.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.lp4parser.LightMP4ParserTest;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's options menu: Settings and Open URL. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	final File dir = new File("/sdcard/i11set"), clip = new File(dir, "clip.mp4");

	@Before
	public void setUp() throws Exception {
		dir.mkdirs();
		LightMP4ParserTest.writeMp4(clip, 60, 320, 240, 1000);
		Device.boot();
		Screen.launch();
		Device.wait(3000);
	}

	@After
	public void tearDown() {
		clip.delete();
		dir.delete();
	}

	@Test
	public void gesturesSwitchedOffInSettingsLeaveThePlayerOpen() throws Exception {
		Screen.menu("menu_preference");
		assertEquals(SettingsActivity.class, Screen.front().getClass());
		Screen.tap("Video gestures");
		// The preference is read with a default of true, so the check passes only if the tap
		// stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(Screen.front()).getBoolean("pref_use_gestures_key", true));
		Screen.back();
		VideoPlayActivity.launch(Screen.front(), clip.getPath());
		Screen.settle();
		// down then right: the gesture that closes the player
		View v = Screen.front().findViewById(R.id.videoplay);
		long t = SystemClock.uptimeMillis();
		// Five points: 80 px down, then 80 px right, 20 ms apart. The first becomes DOWN, the last
		// UP, and the rest MOVE.
		float[][] path = { { 100, 100 }, { 100, 140 }, { 100, 180 }, { 140, 180 }, { 180, 180 } };
		for (int i = 0; i < path.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
					: i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, path[i][0], path[i][1], 0));
		Device.wait(500);
		// With gestures off, the player must still be in front after the stroke.
		assertEquals(VideoPlayActivity.class, Screen.front().getClass());
	}

	@Test
	public void openUrlPlaysTheTypedAddress() {
		Screen.menu("menu_open_url");
		((EditText) Screen.find("input_url")).setText("http://127.0.0.1/live.mp4");
		Screen.tap("url_OK");
		assertEquals(VideoPlayActivity.class, Screen.front().getClass());
		// The loopback address is never fetched; the test only checks the path the VideoView was
		// given.
		assertEquals("http://127.0.0.1/live.mp4", shadowOf((VideoView) Screen.find("videoplay")).getVideoPath());
	}
}
