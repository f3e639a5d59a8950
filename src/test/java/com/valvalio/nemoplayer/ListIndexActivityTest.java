/*
 * Puts songs on an emulated card and walks the home screen's music tab: artists, albums with their
 * covers, playlists, the now playing row and the landscape A to Z index. DIR, the song paths and
 * the helpers are static so AllMediaActivityTest can reuse them, and it runs this class's setUp
 * and tearDown through an instance. Screens are checked as text rows and pixel colours, and player
 * starts through the intent's data and list extra.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.app.ListActivity;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.valvalio.device.Device;
import com.valvalio.device.Screen;
import com.valvalio.taglib.Mp3Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListIndexActivityTest {
	static final File DIR = new File("/sdcard/listindex");
	/**
	 * A, B and D share folder one with cover.jpg; C sits alone in two.
	 */
	static final String A = DIR + "/one/a.mp3", B = DIR + "/one/b.mp3", C = DIR + "/two/c.mp3", D = DIR + "/one/d.mp3";

	/**
	 * Two albums by two artists and an untagged song, a red cover.jpg beside the first album, a blue cover in the
	 * second's song; a card without the thumbnail folder; the home screen's music tab.
	 */
	@Before
	public void setUp() throws Exception {
		new File(DIR, "one").mkdirs();
		new File(DIR, "two").mkdirs();
		// B is written first but has track 1 and A has track 2. So title order is Alpha, Bravo and
		// track order is Bravo, Alpha.
		Mp3Files.write(new File(B), "Bravo", "Ann", "First", null, "1", null);
		Mp3Files.write(new File(A), "Alpha", "Ann", "First", null, "2", null);
		// Delta has only a title, with no artist, album or track, so it shows as <unknown>.
		Mp3Files.write(new File(D), "Delta", null, null, null, null, null);
		Bitmap cover = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(DIR, "one/cover.jpg"))) {
			cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The same bitmap, now blue, is encoded in memory and carried inside C's tag. The second
		// album's cover can then only come from the song.
		cover.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		cover.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Mp3Files.write(new File(C), "Charlie", "Bob", "Second", null, "1", null, Mp3Files.apic(jpeg.toByteArray()));
		// Removing the thumbnail folder makes the app create it; albumArtThreadWritesCovers checks
		// the files in it.
		rm(new File("/sdcard/DCIM/.thumbnails"));
		Utils.sService = null; // the last test's service
		Device.boot();
		Screen.launch();
		Screen.tap("ImageView01");
	}

	@After
	public void tearDown() throws Exception {
		// Each AlbumArt line is an album id followed by cover paths, joined by |. The cover files
		// lie outside DIR, so they are deleted here.
		File index = new File(Screen.front().getFilesDir(), "AlbumArt");
		if (index.exists())
			for (String line : Files.readAllLines(index.toPath()))
				for (String path : line.split("\\|"))
					new File(path).delete();
		rm(DIR);
	}

	static void rm(File f) {
		// listFiles is null for a plain or missing file, which ends the recursion.
		File[] in = f.listFiles();
		if (in != null)
			for (File c : in)
				rm(c);
		f.delete();
	}

	/** The front list's rows as the screen shows them. */
	static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (String line : Screen.text().split("\n"))
			if (line.trim().matches("row \\d+: .*"))
				rows.add(line.replaceFirst(".*?row \\d+: ", ""));
		return rows;
	}

	static void open(String row) throws Exception {
		// The row text is the failure message when no such row is on screen; the wait lets the
		// next screen load.
		assertTrue(row, Screen.tap(row));
		Device.wait(400);
	}

	static void assertPlayer(String song, String... list) {
		Activity a = Screen.front();
		assertEquals(MusicPlayActivity.class, a.getClass());
		assertEquals(song, a.getIntent().getData().getPath());
		// The list extra is compared in order, which proves which list the player was started
		// with.
		assertEquals(Arrays.asList(list), a.getIntent().getStringArrayListExtra("list"));
	}

	@Test
	public void artistsListTheirSongs() throws Exception {
		open("Artists");
		List<String> rows = rows();
		assertTrue(rows.indexOf("Ann") >= 0 && rows.indexOf("Ann") < rows.indexOf("Bob"));
		// Delta, having no artist, must be the last row, <unknown>.
		assertEquals("<unknown>", rows.get(rows.size() - 1));
		open("Ann");
		assertEquals(GeneralPlaylistActivity.class, Screen.front().getClass());
		assertEquals(Arrays.asList("Alpha", "Bravo"), rows());
		open("Bravo");
		// Ann's songs play in title order: the tapped B, in the list A, B.
		assertPlayer(B, A, B);
	}

	@Test
	public void albumsPlayWholeOrOpen() throws Exception {
		open("Albums");
		List<String> rows = rows();
		assertTrue(rows.indexOf("First | Ann") >= 0 && rows.indexOf("First | Ann") < rows.indexOf("Second | Bob"));
		assertEquals("<unknown> | <unknown>", rows.get(rows.size() - 1));
		// the row's left part (the cover) plays the album by title
		Screen.tap(Screen.find("First").findViewById(R.id.album_photo));
		Device.wait(200);
		assertPlayer(A, A, B);
		Screen.back();
		// elsewhere it opens the album's songs by track
		open("First");
		assertEquals(GeneralPlaylistActivity.class, Screen.front().getClass());
		// In track order Bravo, track 1, comes before Alpha, track 2.
		assertEquals(Arrays.asList("Bravo", "Alpha"), rows());
		assertTrue(Screen.text().contains("TextView02 TextView \"First\"\n    TextView01 TextView \"Ann\""));
		// The header image must show the red cover.jpg that lies beside the album's songs.
		assertTrue(red(Screen.find("ImageView01")));
	}

	/** Whether the image view shows the red cover. */
	static boolean red(View v) {
		int p = middle(v);
		// Loose bounds allow for the colour drift that JPEG compression causes.
		return Color.red(p) > 200 && Color.green(p) < 50 && Color.blue(p) < 50;
	}

	/** The colour in the middle of the image view's picture. */
	static int middle(View v) {
		Bitmap bm = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	@Test
	public void albumArtThreadWritesCovers() throws Exception {
		open("Albums");
		// This gives the cover thread time to write the index and the files.
		Device.wait(2000);
		Activity a = Screen.front();
		for (String song : new String[] { A, C }) {
			Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "album_id" }, "_data=?", new String[] { song }, null);
			c.moveToFirst();
			String line = null;
			for (String l : Files.readAllLines(new File(a.getFilesDir(), "AlbumArt").toPath()))
				if (l.startsWith(c.getInt(0) + "|"))
					line = l;
			String[] paths = line.split("\\|");
			// Field 1 is a cover inside the thumbnail folder that setUp removed; field 2 must
			// decode to a 66 × 64 small cover.
			assertTrue(paths[1], paths[1].startsWith("/sdcard/DCIM/.thumbnails/") && new File(paths[1]).exists());
			Bitmap small = BitmapFactory.decodeFile(paths[2]);
			assertEquals(66, small.getWidth());
			assertEquals(64, small.getHeight());
		}
		assertTrue(red(Screen.find("First").findViewById(R.id.album_photo)));
		// the second album's cover comes from its song's tag
		int p = middle(Screen.find("Second").findViewById(R.id.album_photo));
		assertTrue(Color.blue(p) > 200 && Color.red(p) < 50);
		// the art thread ended by itself
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getEnclosingMethod() != null
				&& t.getClass().getEnclosingMethod().getName().equals("readCover")));
		// the last album taken (from the same folder) shows too
		assertTrue(red(Screen.find("<unknown>").findViewById(R.id.album_photo)));
	}

	static void playlist(ContentResolver cr, String name, String... songs) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		Cursor p = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "name=?", new String[] { name }, null);
		// An existing playlist of that name is reused; otherwise one is inserted and its id read
		// from the returned URI's last segment.
		long id = p.moveToFirst() ? p.getLong(0) : Long.parseLong(cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
		for (int i = 0; i < songs.length; i++) {
			Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=?", new String[] { songs[i] }, null);
			c.moveToFirst();
			v = new ContentValues();
			v.put("audio_id", c.getLong(0));
			// Orders count down, so the last song given plays first. C, A, C gets 3, 2, 1 and
			// plays C, A, C; C, A gets 2, 1 and plays A, C.
			v.put("play_order", songs.length - i);
			cr.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), v);
			c.close();
		}
	}

	@Test
	public void playlistsOpenAndClear() throws Exception {
		ContentResolver cr = Screen.front().getContentResolver();
		Device.wait(2500); // the watchdog makes Music-To-Go anew after the start
		playlist(cr, "Road", C, A, C);
		playlist(cr, "Chill", B);
		playlist(cr, "Music-To-Go", D);
		open("Playlists");
		assertEquals(Arrays.asList("Music-To-Go", "Chill", "Road"), rows());
		// members in play order (given last to first here), a song twice keeps both rows
		open("Road");
		assertEquals(Arrays.asList("Charlie | Bob", "Alpha | Ann", "Charlie | Bob"), rows());
		Screen.back();
		open("Music-To-Go");
		assertEquals(Arrays.asList("Delta | <unknown>"), rows());
		// Clearing asks for confirmation, then returns to the index with the playlist emptied but
		// still listed.
		Screen.menu("menu_clear");
		assertTrue(Screen.text().contains("Are you sure?"));
		Screen.tap("OK");
		assertEquals(ListIndexActivity.class, Screen.front().getClass());
		open("Music-To-Go");
		assertEquals(Arrays.asList(), rows());
	}

	@Test
	public void aPlaylistReorderedMeanwhilePlaysTheTappedRow() throws Exception {
		ContentResolver cr = Screen.front().getContentResolver();
		playlist(cr, "Road", C, A);
		open("Playlists");
		open("Road");
		assertEquals(Arrays.asList("Alpha | Ann", "Charlie | Bob"), rows());
		open("Alpha");
		// another app moves the first song last while the song plays
		Cursor p = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "name=?", new String[] { "Road" }, null);
		p.moveToFirst();
		ContentValues v = new ContentValues();
		v.put("play_order", 3);
		// This moves Alpha from order 1 to 3, behind Charlie at 2.
		cr.update(MediaStore.Audio.Playlists.Members.getContentUri("external", p.getLong(0)), v, "play_order=1", null);
		p.close();
		Screen.back();
		Screen.front().onWindowFocusChanged(true); // as the phone gives the list's window its focus back
		Screen.settle();
		assertEquals(Arrays.asList("Charlie | Bob", "Alpha | Ann"), rows());
		open("Alpha");
		// The tapped Alpha must play with the reread order C, A, not the order shown before.
		assertPlayer(A, C, A);
	}

	@Test
	public void nowPlayingOpensTheCurrentSong() throws Exception {
		// Lengthening A keeps it playing while the test walks back through the screens.
		for (int i = 0; i < 100; i++) // about 20 s of sound
			Files.write(new File(A).toPath(), Mp3Files.audio(), java.nio.file.StandardOpenOption.APPEND);
		open("Artists");
		// There is no now playing row until something has played.
		assertNull(Screen.find("now_playing"));
		open("Ann");
		open("Alpha");
		Screen.back();
		assertNotNull(Screen.find("now_playing"));
		Screen.back();
		assertEquals(ListIndexActivity.class, Screen.front().getClass());
		open("now_playing");
		// Now playing reopens A with the list it was started from, Ann's songs A, B.
		assertPlayer(A, A, B);
	}

	@Test
	public void landscapeIndexJumpsAndShowsCover() throws Exception {
		for (String album : new String[] { "Tango", "Uniform", "Victor" })
			Mp3Files.write(new File(DIR, "two/" + album + ".mp3"), album, "Bob", album, null, "1", null);
		Device.scan();
		// Landscape qualifiers and a 90-degree display rotation put the albums screen in
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		Activity home = Screen.front();
		Shadows.shadowOf(home.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		open("Albums");
		Device.wait(2000);
		ListActivity a = (ListActivity) Screen.front();
		int count = a.getListAdapter().getCount();
		open("atoz");
		open("t");
		// Tapping t must make Tango's album the first row shown.
		assertTrue(rows().get(0).startsWith("Tango | "));
		// hiding the index builds the list anew (with the covers found meanwhile): the same rows
		open("atoz");
		// Hiding the index rebuilds the list, which must come back with the same number of rows.
		assertEquals(count, a.getListAdapter().getCount());
		open("atoz");
		open("f");
		open("First");
		// In landscape, the albums screen's own ImageView01 shows the red cover of the album
		// opened from it.
		assertTrue(red(a.findViewById(R.id.ImageView01)));
		assertEquals(GeneralPlaylistActivity.class, Screen.front().getClass());
	}
}
