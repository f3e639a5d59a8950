/*
 * Robolectric tests of the photo wall by month, using the same Photos fixtures as the folder test.
 * The first checks the month rows and their counts, then opens April 2019 and checks its grid and
 * title. The second adds a May photo after the month index was built. It checks that the By Month
 * list is rebuilt because the image count changed.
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTimeActivityTest {
	@Before
	public void setUp() throws Exception {
		Photos.boot();
	}

	@After
	public void tearDown() throws Exception {
		Photos.close();
	}

	@Test
	public void monthRowsOpenTheMonthsWall() throws Exception {
		Photos.open("By Month");
		String s = Photos.screenWith(": April, 2019 | 2 photos\n");
		assertTrue(s, s.contains(": April, 2019 | 2 photos\n"));
		assertTrue(s, s.contains(": March, 2019 | 1 photo\n"));
		Photos.tap("April, 2019");
		// April 1st, 00:30 is April's, whatever the time of day
		assertEquals(2, ((GridView) Screen.find("gridview")).getCount());
		assertEquals("April, 2019", ((TextView) Screen.find("TextView01")).getText().toString());
	}

	@Test
	public void indexIsRebuiltWhenTheNumberOfImagesChanges() throws Exception {
		Photos.open("By Month");
		// Waits for the March row, so the month index exists before the screen is left.
		Photos.screenWith(": March, 2019");
		Screen.back();
		// Adds a fourth photo, under pt2, whose row must read May, 2019.
		Photos.jpeg("pt2/may.jpg", 0xffffff00, 5, 2, 12);
		// The rescan raises the image count above the indexed count, which is what triggers the
		// rebuild.
		Device.scan();
		Photos.tap("By Month");
		String may = ": May, 2019 | 1 photo\n";
		String s = Photos.screenWith(may);
		assertTrue(s, s.contains(may));
	}
}
