package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoFolderActivityTest {
	/** Three images in two buckets, newest first; a selection "col=?" filters on col. */
	public static class Images extends ContentProvider {
		static final List<String> COLS = Arrays.asList("_id", "_data", "bucket_id", "bucket_display_name", "orientation");
		static final Object[][] ROWS = { { 3, "/sdcard/pf/a/3.jpg", "11", "Alpha", 0 },
				{ 2, "/sdcard/pf/b/2.jpg", "22", "Beta", 0 }, { 1, "/sdcard/pf/a/1.jpg", "11", "Alpha", 0 } };

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(proj);
			for (Object[] row : ROWS) {
				if (sel != null && !String.valueOf(row[COLS.indexOf(sel.replace("=?", ""))]).equals(args[0]))
					continue;
				Object[] out = new Object[proj.length];
				for (int i = 0; i < proj.length; i++)
					out[i] = row[COLS.indexOf(proj[i])];
				c.addRow(out);
			}
			return c;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void listsBucketsAndOpensOne() throws Exception {
		Robolectric.setupContentProvider(Images.class, "media");
		PhotoFolderActivity a = Robolectric.buildActivity(PhotoFolderActivity.class).setup().get();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, Utils.getPage());
		assertEquals(2, a.getListAdapter().getCount());
		BufferedReader br = new BufferedReader(new FileReader(new File(a.getFilesDir(), "FolderIndex")));
		assertEquals("3", br.readLine());
		assertEquals("11|Alpha", br.readLine().replaceAll("\\|[^|]*\\|2$", ""));
		br.close();
		shadowOf(a.getListView()).performItemClick(1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoWallActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("PhotoFolder", i.getStringExtra("caller"));
		assertEquals("Beta", i.getStringExtra("title"));
		assertEquals("22", i.getStringExtra("id"));
	}
}
