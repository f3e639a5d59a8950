package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWallActivityTest {
	@Before
	public void setUp() throws Exception {
		Photos.boot();
	}

	@After
	public void tearDown() throws Exception {
		Photos.close();
	}

	private static int tiles() {
		return ((GridView) Screen.find("gridview")).getCount();
	}

	@Test
	public void allPhotosWallShowsTheFirstPageOfEveryImage() throws Exception {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int images = c.getCount();
		c.close();
		Photos.open("All Photos");
		assertEquals(Math.min(20, images), tiles());
	}

	@Test
	public void tileTapOpensTheViewerAtThatPhoto() throws Exception {
		Photos.open("By Folder");
		Photos.tap("pt1");
		Photos.tapTile(1);
		assertEquals(ImageViewer.class, Screen.front().getClass());
		assertTrue(ImageViewer.imagePath.get(Photos.shown()).endsWith("pt1/march.jpg"));
	}

	@Test
	public void pagesTurnByButtonsAndSwipesAndFollowTheViewer() throws Exception {
		for (int i = 0; i < 20; i++)
			Photos.jpeg("pt2/p" + i + ".jpg", 0xff808080, 5, 1 + i, 12);
		Device.scan();
		Photos.open("By Folder");
		Photos.tap("pt2");
		assertEquals(20, tiles());
		Photos.tap("next");
		assertEquals(1, tiles());
		swipe(Screen.find("gridview"), 150);
		assertEquals(20, tiles());
		swipe(Screen.find("gridview"), -150);
		Photos.tapTile(0);
		assertEquals(20, Photos.shown());
		Screen.tap("next");
		Screen.back();
		Device.wait(1500);
		// the viewer went on to the first photo: the wall is back on its first page
		assertEquals(20, tiles());
	}

	private static void swipe(View v, float dx) throws Exception {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f - dx / 2, y = at[1] + 40;
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
		Device.wait(1500);
	}
}
