/*
 * Robolectric tests of the home-screen widget MainWidget, run with the WidgetManager shadow
 * installed. setUp clears the shared service handle and writes two tagged songs with
 * MusicPlayActivityTest.song. It then boots the device, launches the app and creates one widget,
 * keeping its id. shown() reads a TextView from that widget's current view. The tests click the
 * widget's views and check its text, the playback service behind it and the music stream volume.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.TextView;

import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.device.WidgetManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetManager.class)
public class MainWidgetTest {
	static final File DIR = new File("/sdcard/mainwidgettest");
	final ArrayList<String> list = new ArrayList<String>();
	Application app;
	ShadowAppWidgetManager widgets;
	int id;

	@Before
	public void setUp() throws Exception {
		// Cleared before the app launches, so each test starts with no playback service handle.
		Utils.sService = null;
		list.add(MusicPlayActivityTest.song(new File(DIR, "one.mp3"), "One"));
		list.add(MusicPlayActivityTest.song(new File(DIR, "two.mp3"), "Two"));
		app = RuntimeEnvironment.getApplication();
		Device.boot();
		Screen.launch();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		id = widgets.createWidget(MainWidget.class, R.layout.widget);
		// Lets the widget receive its first update before any test reads it.
		Device.wait(100);
	}

	@After
	public void tearDown() {
		for (File f : DIR.listFiles())
			f.delete();
		DIR.delete();
	}

	String shown(int view) {
		// The view is fetched on every call, so it reflects the latest widget update after a
		// click.
		return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
	}

	@Test
	public void withNoSongOpensTheApp() throws Exception {
		assertEquals("No song is playing", shown(R.id.title));
		widgets.getViewFor(id).findViewById(R.id.title).performClick();
		// With no song, tapping the title must start StartupActivity, not the player.
		assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsThePlayingSongAndControlsIt() throws Exception {
		MusicPlayActivity.launch(app, list.get(0), "list", list);
		Screen.settle();
		Device.wait(300);
		assertEquals("One", shown(R.id.title));
		assertEquals("Artist One", shown(R.id.artist));
		widgets.getViewFor(id).findViewById(R.id.control_next).performClick();
		Device.wait(300);
		assertEquals("Two", shown(R.id.title));
		// Next must move the service itself, not just the widget's label.
		assertEquals(list.get(1), Utils.sService.getPath());
		widgets.getViewFor(id).findViewById(R.id.control_play).performClick();
		Device.wait(300);
		assertFalse(Utils.sService.isPlaying());
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		widgets.getViewFor(id).findViewById(R.id.vol_up).performClick();
		Device.wait(100);
		// up one from the phone's default, the middle of the range
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
