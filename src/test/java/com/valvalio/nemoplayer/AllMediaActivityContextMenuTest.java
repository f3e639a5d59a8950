/*
 * Drives the songs list through the device helpers. setUp writes two tagged MP3s and an untagged
 * 4000-byte file, opens the music tab's Songs list and long-presses Amber Song, so every test
 * starts with that song's context menu open. tearDown removes the three files first, then the
 * folder.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.taglib.Mp3Files;
import com.valvalio.taglib.MyID3Tool;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The songs list's context menu: Delete, and Edit tag opening the tag editor. */
@RunWith(RobolectricTestRunner.class)
public class AllMediaActivityContextMenuTest {
	final File dir = new File("/sdcard/i11am");
	File a, b, c;

	@Before
	public void setUp() throws Exception {
		a = Mp3Files.write(new File(dir, "a.mp3"), "Amber Song", "Band", "Album", null, "1", null);
		b = Mp3Files.write(new File(dir, "b.mp3"), "Birch Song", "Band", "Album", null, "2", null);
		c = new File(dir, "Cello.ogg"); // a song without an ID3 tag to read
		Files.write(c.toPath(), new byte[4000]);
		Device.boot();
		Screen.launch();
		Device.wait(3000);
		Screen.tap("ImageView01");
		Screen.tap("Songs");
		Device.wait(500);
		Screen.find("Amber Song").performLongClick();
		Screen.settle();
		// The menu title must be the song title, which proves the long press hit the right row.
		assertEquals("Amber Song", ((TextView) Screen.find("alertTitle")).getText().toString());
	}

	@After
	public void tearDown() {
		a.delete();
		b.delete();
		c.delete();
		dir.delete();
	}

	@Test
	public void deleteRemovesTheFileAndItsRowOnce() throws Exception {
		// The rows are counted while the menu dialog is up; after the delete the count must drop
		// by exactly one.
		int rows = ((ListActivity) Screen.front()).getListAdapter().getCount();
		Screen.tap("Delete");
		Screen.tap("Yes");
		assertFalse(a.exists());
		assertEquals(rows - 1, ((ListActivity) Screen.front()).getListAdapter().getCount());
		assertNull(Screen.find("Amber Song"));
		assertNotNull(Screen.find("Birch Song"));
	}

	@Test
	public void editTagFillsTheFieldsAndSavesTheTypedTitle() throws Exception {
		Screen.tap("Edit tag");
		EditText title = (EditText) Screen.find("edit_title");
		assertEquals("Amber Song", title.getText().toString());
		assertEquals("Band", ((TextView) Screen.find("edit_artist")).getText().toString());
		title.setText("Cedar Song");
		// below the screen's bottom edge: the finger scrolls to it first
		assertTrue(Screen.tap("edit_save"));
		// Only the typed title changes; the artist loaded into the form is written back unchanged.
		assertEquals("Cedar Song", MyID3Tool.readTag(a.getPath()).getTitle());
		assertEquals("Band", MyID3Tool.readTag(a.getPath()).getArtist());
		assertEquals(AllMediaActivity.class, Screen.front().getClass());
	}

	@Test
	public void savingATagThatCouldNotBeReadReportsIt() throws Exception {
		// Back closes the menu that setUp opened on Amber Song.
		Screen.back();
		assertTrue(Screen.longPress("Cello"));
		Screen.tap("Edit tag");
		assertTrue(Screen.tap("edit_save"));
		// The untagged file gives the editor nothing to read, so saving shows this toast and
		// leaves the songs list in front.
		assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
		assertEquals(AllMediaActivity.class, Screen.front().getClass());
	}
}
