/*
 * Plays the part of another app's widget. setUp writes two Road Album songs, track 2 before track
 * 1, plus one Sea Album song, then boots the device. The test reads the album's id from the media
 * store and starts GeneralPlaylistActivity with it.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.valvalio.device.Device;
import com.valvalio.taglib.Mp3Files;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A widget of another app opens the song list of an album id. */
@RunWith(RobolectricTestRunner.class)
public class GeneralPlaylistActivityWidgetTest {
	final Application app = RuntimeEnvironment.getApplication();
	final File dir = new File("/sdcard/i11gp");

	@Before
	public void setUp() throws Exception {
		Mp3Files.write(new File(dir, "x.mp3"), "Road Two", "Band", "Road Album", null, "2", null);
		Mp3Files.write(new File(dir, "y.mp3"), "Road One", "Band", "Road Album", null, "1", null);
		Mp3Files.write(new File(dir, "z.mp3"), "Other", "Band", "Sea Album", null, "1", null);
		Device.boot();
	}

	@After
	public void tearDown() {
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@Test
	public void listsTheAlbumsSongsInTrackOrder() throws Exception {
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "album_id" }, "album=?", new String[] { "Road Album" }, null);
		c.moveToFirst();
		Intent i = new Intent().setClassName(app, GeneralPlaylistActivity.class.getName())
				.putExtra("caller", "WidgetAudioPlay").putExtra("id", c.getString(0));
		c.close();
		// setup() takes the activity through create, start and resume; the wait gives its list
		// time to fill.
		ListActivity a = Robolectric.buildActivity(GeneralPlaylistActivity.class, i).setup().get();
		Device.wait(300);
		assertEquals("Road Album", ((TextView) a.findViewById(R.id.TextView02)).getText().toString());
		assertEquals(2, a.getListAdapter().getCount());
		// Road One was written second but has track 1, so it leads only if rows follow track
		// order. Sea Album's song is left out, which gives two rows.
		assertEquals("Road One", ((TextView) a.getListView().getChildAt(0).findViewById(R.id.TextView01)).getText().toString());
	}
}
