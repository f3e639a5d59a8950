/*
 * Robolectric tests of the photo wall, reached from the home screen's photo tab. Each test starts
 * from Photos.boot, which writes three fixture JPEGs and boots the device, and ends with
 * Photos.close, which backs out of every screen and deletes the files. The tests count the grid's
 * tiles, tap tiles to open the viewer, and swipe between pages. They read the viewer's current
 * index from shared preferences through Photos.shown. One test rewrites MediaStore dates so the
 * wall's order is known, then tracks the geo icon across a delete in the viewer.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.GridView;
import android.widget.ImageView;
import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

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
		// Uses the adapter's item count, not the visible children, so the result is the number of
		// photos on the current page.
		return ((GridView) Screen.find("gridview")).getCount();
	}

	@Test
	public void allPhotosWallShowsTheFirstPageOfEveryImage() throws Exception {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		int images = c.getCount();
		c.close();
		Photos.open("All Photos");
		// A page holds at most 20 tiles. Three images on the card give 3 tiles, and 25 would give
		// 20.
		assertEquals(Math.min(20, images), tiles());
	}

	@Test
	public void tileTapOpensTheViewerAtThatPhoto() throws Exception {
		Photos.open("By Folder");
		Photos.tap("pt1");
		// In folder pt1 the expected photo at slot 1 is march.jpg, and imagePath is indexed by the
		// position the viewer reports.
		Photos.tapTile(1);
		assertEquals(ImageViewer.class, Screen.front().getClass());
		assertTrue(ImageViewer.imagePath.get(Photos.shown()).endsWith("pt1/march.jpg"));
	}

	@Test
	public void pagesTurnByButtonsAndSwipesAndFollowTheViewer() throws Exception {
		// With april2.jpg already in pt2, these 20 files make 21 photos in the folder. That fills
		// page one with 20 tiles and leaves 1 tile for page two.
		for (int i = 0; i < 20; i++)
			Photos.jpeg("pt2/p" + i + ".jpg", 0xff808080, 5, 1 + i, 12);
		// The new files must be scanned into the media store before the folder is opened, or the
		// wall would not list them.
		Device.scan();
		Photos.open("By Folder");
		Photos.tap("pt2");
		assertEquals(20, tiles());
		Photos.tap("next");
		assertEquals(1, tiles());
		// A positive dx drags rightwards and goes back to page one. The -150 swipe that follows
		// turns forward to page two again, whose tile 0 is photo index 20.
		swipe(Screen.find("gridview"), 150);
		assertEquals(20, tiles());
		swipe(Screen.find("gridview"), -150);
		Photos.tapTile(0);
		assertEquals(20, Photos.shown());
		// From index 20, the last of 21, next moves the viewer on to the first photo. The wall is
		// expected to follow that photo when the viewer closes.
		Screen.tap("next");
		Screen.back();
		Device.wait(1500);
		// the viewer went on to the first photo: the wall is back on its first page
		assertEquals(20, tiles());
	}

	/** The slots whose tiles show a geo icon (each 30 px in from its tile's bottom right, 4 tiles of 80 px a row from 3,70). */
	private static String geoSlots() {
		// Children with no id that are visible ImageViews holding a drawable are taken to be geo
		// icons; the tiles themselves carry ids.
		ViewGroup al = (ViewGroup) Screen.find("AbsoluteLayout01");
		String s = "";
		for (int i = 0; i < al.getChildCount(); i++) {
			View v = al.getChildAt(i);
			if (v.getId() == View.NO_ID && v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() != null) {
				AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
				// Column is x / 80 and row is (y - 120) / 80, four tiles to a row. Tile 0's icon
				// at 53,120 gives 0, and an icon at 53,200 gives 0 + 4 * 1 = 4. Slots are appended
				// as digits in child order, so one icon at slot 2 gives "2".
				s += p.x / 80 + 4 * ((p.y - 120) / 80);
			}
		}
		return s;
	}

	@Test
	public void geoIconStaysWithItsPhotoWhenTheViewerDeletesAnother() throws Exception {
		// the newest photo is the last one the phone listed, so its listing order is the wall's backwards
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Rows are read in _id order. Setting each row's date_modified to its own _id makes newer
		// ids the newer photos, so adding each path at the front builds the newest-first wall. For
		// example, ids 1, 2, 3 give [3, 2, 1].
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data" }, null, null, "_id");
		List<String> wall = new ArrayList<String>();
		while (c.moveToNext()) {
			ContentValues v = new ContentValues();
			v.put("date_modified", c.getLong(0));
			cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, "_id=?", new String[] { c.getString(0) });
			wall.add(0, c.getString(1));
		}
		c.close();
		String april = new File(Photos.DIR, "pt1/april.jpg").getPath();
		Photos.open("All Photos");
		Device.wait(1000);
		// Only april.jpg carries EXIF GPS, so exactly one icon is expected, at april's slot.
		assertEquals("" + wall.indexOf(april), geoSlots());
		// The deleted photo is never april: slot 0, or slot 1 when april is at slot 0.
		int other = wall.indexOf(april) == 0 ? 1 : 0;
		Photos.tapTile(other);
		Screen.menu("menu_delete");
		Screen.tap("OK");
		Screen.back();
		Device.wait(2000);
		// Removing the deleted path from the model shifts april's expected slot down by one
		// whenever the deleted photo came before it.
		wall.remove(other);
		assertEquals("" + wall.indexOf(april), geoSlots());
	}

	@Test
	public void wallsOpenEmptyWithoutTheMediaStore() throws Exception {
		// no media store (no card): its queries give no cursor
		Screen.launch();
		Screen.back();
		// After the reset no provider answers, so both the default wall and the CameraPhotos wall
		// query without a cursor.
		ShadowContentResolver.reset();
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(app, PhotoWallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
		assertEquals(0, tiles());
		Screen.back();
		app.startActivity(new Intent(app, PhotoWallActivity.class).putExtra("caller", "CameraPhotos").putExtra("title", "Camera Photos")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
		assertEquals(0, tiles());
	}

	private static void swipe(View v, float dx) throws Exception {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The stroke starts half of dx before the grid's horizontal centre, so the swipe is
		// centred on it, and runs 40 px below the grid's top.
		float x = at[0] + v.getWidth() / 2f - dx / 2, y = at[1] + 40;
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		// Down, move and up events go 50 ms apart through the root view, as a real touch would
		// arrive. The wait afterwards lets the page turn finish.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
		Device.wait(1500);
	}
}
