/*
 * Exercises ImageViewer on the photo set that Photos boots before each test and closes after. It
 * covers the folder and month lists, next, geotags, delete, rotate, details, share and view
 * intents from other apps. column() reads one media store field of a file's row to check what the
 * viewer wrote, and madeLater puts a time limit on a wait for a missing file.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;
import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
	private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final String GEOTAG = "Latitude: N 37.5535\nLongitude: E 126.9750";
	private final Application app = RuntimeEnvironment.getApplication();
	private final File april = new File(Photos.DIR, "pt1/april.jpg");

	@Before
	public void setUp() throws Exception {
		Photos.boot();
	}

	@After
	public void tearDown() throws Exception {
		Photos.close();
	}

	/** The viewer on the folder pt1's photo at slot (0 april.jpg, 1 march.jpg), from the home screen. */
	private void view(int slot) throws Exception {
		Photos.open("By Folder");
		Photos.tap("pt1");
		Photos.tapTile(slot);
	}

	/** The images row's column for the file. */
	private String column(File f, String column) {
		Cursor c = app.getContentResolver().query(IMAGES, new String[] { column }, "_data=?", new String[] { f.getPath() }, null);
		// A file with no row gives null, which the delete test uses to prove the row is gone.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** Set at once by the caller when its step has ended; else, 30 s on, the file is made so that a search for it ends. */
	private static AtomicBoolean madeLater(File f) {
		// compareAndSet lets exactly one side win. If the test sets the flag first, the copy never
		// runs. If 30 s pass first, the copy of march.jpg ends the viewer's search, and the test's
		// own compareAndSet then fails its assertion.
		AtomicBoolean ended = new AtomicBoolean();
		new Thread(() -> {
			try {
				Thread.sleep(30000);
				if (ended.compareAndSet(false, true))
					Files.copy(new File(Photos.DIR, "pt1/march.jpg").toPath(), f.toPath());
			} catch (Exception e) {
			}
		}).start();
		return ended;
	}

	private void start(Intent i) {
		// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK; settle
		// lets the new screen come up.
		app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
	}

	@Test
	public void viewerWithNoPhotoLeftToShowCloses() throws Exception {
		File gone = new File(Photos.DIR, "pt1/gone.jpg"), march = new File(Photos.DIR, "pt1/march.jpg");
		Screen.launch();
		// Leaving the home screen means nothing is in front once the viewer closes itself.
		Screen.back();
		AtomicBoolean made = madeLater(gone);
		start(new Intent(app, ImageViewer.class).putStringArrayListExtra("imagepath", new ArrayList<String>(Arrays.asList(gone.getPath()))));
		assertTrue("the viewer looked for the file until it came", made.compareAndSet(false, true));
		assertNull(Screen.front());
		// the last photo whose file is still there deleted
		start(new Intent(app, ImageViewer.class).putStringArrayListExtra("imagepath",
				new ArrayList<String>(Arrays.asList(march.getPath(), gone.getPath()))));
		// Deleting march.jpg leaves only the missing gone.jpg in the viewer's list.
		Screen.menu("menu_delete");
		made = madeLater(gone);
		Screen.tap("OK");
		assertTrue("the viewer looked for the file until it came", made.compareAndSet(false, true));
		assertNull(Screen.front());
		// no media store (no card): another app's VIEW of an image
		ShadowContentResolver.reset();
		start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(IMAGES + "/1"), "image/jpeg"));
		assertNull(Screen.front());
	}

	@Test
	public void nextShowsTheFollowingPhoto() throws Exception {
		view(0);
		assertEquals(GEOTAG, ((TextView) Screen.find("geotag")).getText().toString());
		Screen.tap("next");
		assertEquals(1, Photos.shown());
		// march.jpg, slot 1, has no place, so the geotag view is gone.
		assertNull(Screen.find("geotag"));
	}

	@Test
	public void geotagComesFromExifAndIsWrittenBack() throws Exception {
		ContentValues none = new ContentValues();
		none.put("latitude", 0);
		none.put("longitude", 0);
		// A null selection zeroes latitude and longitude in every image row, so the place shown
		// can only come from the file's EXIF.
		app.getContentResolver().update(IMAGES, none, null, null);
		view(0);
		assertEquals(GEOTAG, ((TextView) Screen.find("geotag")).getText().toString());
		// The place read from EXIF is stored back into the row, checked to within 0.0001.
		assertEquals(37.5535, Double.parseDouble(column(april, "latitude")), 0.0001);
	}

	@Test
	public void deleteRemovesThePhotoAndTheMonthListFollows() throws Exception {
		Photos.open("By Month");
		Photos.tap("April, 2019");
		Photos.tapTile(1);
		Screen.menu("menu_delete");
		Screen.tap("OK");
		assertFalse(april.exists());
		assertNull(column(april, "_id"));
		// After the delete the viewer shows the month's other photo, pt2/april2.jpg.
		assertTrue(ImageViewer.imagePath.get(Photos.shown()).endsWith("pt2/april2.jpg"));
		Screen.back();
		Device.wait(1000);
		Screen.back();
		String one = ": April, 2019 | 1 photo\n";
		// Back in the month list, April 2019 must now count one photo.
		assertTrue(Photos.screenWith(one).contains(one));
	}

	@Test
	public void rotateStoresTheTurnedOrientation() throws Exception {
		view(0);
		Screen.menu("menu_rotate");
		// One rotate stores 90 in the row's orientation column.
		assertEquals("90", column(april, "orientation"));
	}

	@Test
	public void detailShowsFileCameraSizeDateAndPlace() throws Exception {
		view(0);
		Screen.menu("menu_detail");
		String s = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		for (String part : new String[] { "File name: april.jpg", "Make:Acme", "Model:Snap 1", "Resolution: 40x30",
				"Date taken: 2019-04-01", "Latitude:N 37.5535" })
			assertTrue(s, s.contains(part));
	}

	@Test
	public void shareSendsTheImagesContentUri() throws Exception {
		view(0);
		shadowOf(Screen.front()).clickMenuItem(R.id.menu_share);
		// The started activity carries the SEND intent as EXTRA_INTENT, the form a chooser takes.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream is the images URI with the row's _id appended, not a file path.
		assertEquals(Uri.parse(IMAGES + "/" + column(april, "_id")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void anotherAppsViewIntentOpensTheViewerOnThatImage() throws Exception {
		File march = new File(Photos.DIR, "pt1/march.jpg");
		Screen.launch();
		// no class named: the phone resolves it through the app's manifest
		app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(IMAGES + "/" + column(march, "_id")), "image/jpeg")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Screen.settle();
		assertEquals(ImageViewer.class, Screen.front().getClass());
		// The slot now shown in imagePath must hold march.jpg's path, found from its _id.
		assertEquals(march.getPath(), ImageViewer.imagePath.get(Photos.shown()));
	}
}
