/*
 * Opens AllMediaActivity on its video lists (all, camera, recent) and reads the rows from the
 * screen text. setUp writes two clips in a test folder and one under DCIM/Camera, then boots the
 * device. Queries check what the lists wrote back to the media store: thumbnail paths and
 * durations. tearDown deletes the thumbnails recorded there before deleting the clips and the
 * folder.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.lp4parser.LightMP4ParserTest;
import java.io.File;
import java.io.FileWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListsTest {
	final File dir = new File("/sdcard/videolists"), camera = new File("/sdcard/DCIM/Camera/videolists-cam.mp4");
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		dir.mkdirs();
		camera.getParentFile().mkdirs();
		// The list shows bee as 0:01:15 and ant as 0:00:05, so ant sorts first by name despite
		// being shorter.
		LightMP4ParserTest.writeMp4(new File(dir, "bee.mp4"), 75, 320, 240, 1000);
		LightMP4ParserTest.writeMp4(new File(dir, "ant.mp4"), 5, 320, 240, 1000);
		LightMP4ParserTest.writeMp4(camera, 62, 320, 240, 1000);
		Device.boot();
	}

	@After
	public void tearDown() {
		for (String thumb : new String[] { thumb(dir + "/ant.mp4"), thumb(dir + "/bee.mp4"), thumb(camera.getPath()) })
			if (thumb != null)
				new File(thumb).delete();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
		camera.delete();
	}

	String thumb(String path) {
		Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { "mini_thumb_data", "duration" }, "_data=?", new String[] { path }, null);
		c.moveToFirst();
		String s = c.getString(0) + "|" + c.getInt(1);
		c.close();
		// A null column concatenates as the text "null", which is mapped back to null. For
		// example, "/t/a.jpg|5000" gives "/t/a.jpg".
		return s.substring(0, s.indexOf('|')).equals("null") ? null : s.substring(0, s.indexOf('|'));
	}

	void open(String media) {
		app.startActivity(new Intent(app, AllMediaActivity.class).putExtra("media", media).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
	}

	Drawable keyFrame(String row) {
		return ((ImageView) Screen.find(row).findViewById(R.id.video_photo)).getDrawable();
	}

	@Test
	public void allVideosByNameWithTheirKeyFrames() throws Exception {
		open("VIDEO_ALL");
		// Key frames load in the background, so this polls up to 20 × 500 ms until both rows have
		// one.
		for (int i = 0; i < 20 && (keyFrame("ant.mp4") == null || keyFrame("bee.mp4") == null); i++)
			Device.wait(500);
		String screen = Screen.text();
		assertTrue(screen, screen.indexOf("ant.mp4 | 0:00:05  VIDEO/MP4") < screen.indexOf("bee.mp4 | 0:01:15  VIDEO/MP4"));
		for (String row : new String[] { "ant.mp4", "bee.mp4" }) {
			String thumb = thumb(dir + "/" + row);
			assertTrue(thumb, thumb.startsWith(Utils.thumbnailDirectory + "/"));
			// The thumbnail on disk and the row's drawable are both 61 px wide.
			assertEquals(61, BitmapFactory.decodeFile(thumb).getWidth());
			assertEquals(61, keyFrame(row).getIntrinsicWidth());
		}
	}

	@Test
	public void cameraVideosGetTheirDurationWrittenBack() throws Exception {
		ContentValues v = new ContentValues();
		// With the stored duration zeroed, the list has to work out 0:01:02 from the file and
		// write 62000 ms back.
		v.put("duration", 0);
		app.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v, "_data=?", new String[] { camera.getPath() });
		open("VIDEO_CAMERA");
		Device.wait(300);
		String screen = Screen.text();
		assertTrue(screen, screen.contains("videolists-cam.mp4 | 0:01:02  VIDEO/MP4"));
		// The camera list holds only videos under DCIM/Camera, so the test folder's clips must not
		// appear.
		assertTrue(screen, !screen.contains("ant.mp4"));
		Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { "duration" }, "_data=?", new String[] { camera.getPath() }, null);
		c.moveToFirst();
		assertEquals(62000, c.getInt(0));
		c.close();
		assertTrue(new File(thumb(camera.getPath())).exists());
	}

	@Test
	public void recentVideosNewestFirstWithTheirAge() throws Exception {
		long now = System.currentTimeMillis();
		try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "recents_video"))) {
			// One path::millis line per entry: bee played 3 hours ago, ant 10 days ago. Bee is
			// expected first with an age of 3 hours, and ant with 1 week.
			w.write(dir + "/bee.mp4::" + (now - 3 * 3600000L) + "\n" + dir + "/ant.mp4::" + (now - 10 * 86400000L) + "\n");
		}
		open("VIDEO_RECENT");
		Device.wait(300);
		String screen = Screen.text();
		assertTrue(screen, screen.contains("row 0: bee.mp4 | " + app.getString(R.string.time_year_bf) + 3 + app.getString(R.string.time_hour)));
		assertTrue(screen, screen.contains("row 1: ant.mp4 | " + app.getString(R.string.time_year_bf) + 1 + app.getString(R.string.time_week)));
	}
}
