/*
 * Robolectric tests drive MusicPlaybackService through its IMediaPlaybackService binder, with no
 * activity involved. setUp creates three empty files and registers each with ShadowMediaPlayer as
 * 5000 ms of media, so the shadow player can open and play them. It then creates and binds the
 * service and sets all three files as the playlist. lastBroadcast returns the newest broadcast the
 * service sent for an action, and playToEnd moves the main looper past one song's length. tearDown
 * destroys the service before deleting the files.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlaybackServiceTest {
	private static final File DIR = new File("/sdcard/musicservicetest");
	private final String[] paths = new String[3];
	private ServiceController<MusicPlaybackService> controller;
	private IMediaPlaybackService service;

	@Before
	public void setUp() throws Exception {
		DIR.mkdirs();
		for (int i = 0; i < 3; i++) {
			File f = new File(DIR, "song" + i + ".mp3");
			f.createNewFile();
			paths[i] = f.getPath();
			// Length 5000 ms with no preparation delay, so openfile prepares at once and
			// duration() returns 5000.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]),
					new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
		controller = Robolectric.buildService(MusicPlaybackService.class).create();
		// The binder comes from onBind directly and asInterface wraps it, so tests call the
		// service in-process.
		service = IMediaPlaybackService.Stub.asInterface(controller.get().onBind(new Intent()));
		service.setPlaylist("", paths);
	}

	@After
	public void tearDown() {
		controller.destroy();
		for (File f : DIR.listFiles())
			f.delete();
		DIR.delete();
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// Every match overwrites found, so the last one sent wins; the result is null when the
		// action was never sent.
		for (Intent i : shadowOf(controller.get()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found = i;
		return found;
	}

	private void playToEnd() {
		// 5100 ms is 100 ms past the 5000 ms length, enough for completion to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
	}

	@Test
	public void playsRecordsAndSkips() throws Exception {
		service.openfile(paths[0]);
		assertEquals(5000, service.duration());
		service.play();
		assertTrue(service.isPlaying());
		assertEquals(paths[0], service.getPath());
		assertEquals(paths[0], lastBroadcast("com.valvalio.nemoplayer.metachanged").getStringExtra("path"));
		assertEquals(paths[0], service.getRecentlyPlayedPath());
		assertEquals("song0.mp3", service.getTrackName());
		service.next();
		assertEquals(paths[1], service.getPath());
		assertTrue(service.isPlaying());
	}

	@Test
	public void repeatAllWrapsAtTheEnd() throws Exception {
		// Repeat mode 2 wraps: finishing paths[2], the last entry, moves to paths[0] and keeps
		// playing.
		service.setRepeatMode(2);
		service.openfile(paths[2]);
		service.play();
		playToEnd();
		assertEquals(paths[0], service.getPath());
		assertTrue(service.isPlaying());
	}

	@Test
	public void repeatNoneStopsAfterTheLast() throws Exception {
		// With the default repeat mode, finishing the last entry stops playback and sends
		// playbackcomplete.
		service.openfile(paths[2]);
		service.play();
		playToEnd();
		assertFalse(service.isPlaying());
		assertTrue(lastBroadcast("com.valvalio.nemoplayer.playbackcomplete") != null);
	}

	@Test
	public void previousFromASongOutsideTheListRestartsIt() throws Exception {
		// Narrowing the playlist to two songs puts paths[2] outside it; prev must then restart
		// that song and keep playing.
		service.setPlaylist("", new String[] { paths[0], paths[1] });
		service.openfile(paths[2]);
		service.play();
		service.prev();
		assertEquals(paths[2], service.getPath());
		assertTrue(service.isPlaying());
	}

	@Test
	public void repeatedEntryOpensTheFile() throws Exception {
		// The service must open the file before the suffix (hence the 5000 ms length) but report
		// the whole suffixed string as its path.
		service.openfile(paths[1] + "_<?2?>");
		assertEquals(5000, service.duration());
		assertEquals(paths[1] + "_<?2?>", service.getPath());
	}

	@Test
	public void togglePauseIntentPauses() throws Exception {
		service.openfile(paths[0]);
		service.play();
		// Flags 0 and start id 1; the togglepause action pauses a playing service.
		controller.withIntent(new Intent("com.valvalio.nemoplayer.musicservicecommand.togglepause"))
				.startCommand(0, 1);
		assertFalse(service.isPlaying());
	}
}
