/*
 * Starts PreloadVideoActivity the way another app's widget would, with a caller extra and a
 * MediaStore id. setUp writes a clip and boots the device so the media store holds it. The test
 * looks up the clip's _id and checks that the activity finishes at once. It then builds the player
 * from the intent that was started and checks that the player's VideoView plays the clip's path.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.valvalio.device.Device;
import com.valvalio.lp4parser.LightMP4ParserTest;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A widget of another app starts the video of a MediaStore id. */
@RunWith(RobolectricTestRunner.class)
public class PreloadVideoActivityTest {
	final Application app = RuntimeEnvironment.getApplication();
	final File dir = new File("/sdcard/i11pv"), clip = new File(dir, "clip.mp4");

	@Before
	public void setUp() throws Exception {
		dir.mkdirs();
		LightMP4ParserTest.writeMp4(clip, 30, 320, 240, 1000);
		// The clip exists before the device boots, so the _data query below can find its row.
		Device.boot();
	}

	@After
	public void tearDown() {
		clip.delete();
		dir.delete();
	}

	@Test
	public void playsTheVideoOfTheId() {
		Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "_data=?", new String[] { clip.getPath() }, null);
		// Assumes the clip was indexed. The id is passed as a string extra.
		c.moveToFirst();
		Intent i = new Intent(Intent.ACTION_VIEW).setClassName(app, PreloadVideoActivity.class.getName())
				.putExtra("caller", "WidgetVideoPlay").putExtra("id", c.getString(0));
		c.close();
		Activity a = Robolectric.buildActivity(PreloadVideoActivity.class, i).setup().get();
		assertTrue(a.isFinishing());
		// Robolectric only records the started intent, so the test builds the player activity from
		// it to inspect the VideoView.
		Activity player = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(clip.getPath(), shadowOf((VideoView) player.findViewById(R.id.videoplay)).getVideoPath());
	}
}
