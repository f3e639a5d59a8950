/*
 * Robolectric test of the photo wall by folder. Photos.boot prepares the photo fixtures before
 * each test, and Photos.close removes them after. The test opens the By Folder row, checks each
 * folder's row with its photo count (singular for one), then opens pt1 and checks its grid and
 * title.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;
import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives the photo fixtures real pixel data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFolderActivityTest {
	@Before
	public void setUp() throws Exception {
		Photos.boot();
	}

	@After
	public void tearDown() throws Exception {
		Photos.close();
	}

	@Test
	public void folderRowsOpenTheFoldersWall() throws Exception {
		Photos.open("By Folder");
		String s = Photos.screenWith(": pt1 | 2 photos\n");
		// The screen text is passed as the failure message, so a mismatch prints the whole screen.
		assertTrue(s, s.contains(": pt1 | 2 photos\n"));
		assertTrue(s, s.contains(": pt2 | 1 photo\n"));
		Photos.tap("pt1");
		// pt1's grid must hold exactly the two photos its row counted.
		assertEquals(2, ((GridView) Screen.find("gridview")).getCount());
		assertEquals("pt1", ((TextView) Screen.find("TextView01")).getText().toString());
	}
}
