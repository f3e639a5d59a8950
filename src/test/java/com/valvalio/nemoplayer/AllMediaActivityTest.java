/*
 * Runs ListIndexActivityTest's setUp and tearDown through an instance, so its four songs and the
 * home screen's music tab are ready, then checks the all-songs list.
 */
package com.valvalio.nemoplayer;

import static com.valvalio.nemoplayer.ListIndexActivityTest.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valvalio.device.Screen;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllMediaActivityTest {
	/** The songs of ListIndexActivityTest, on the home screen's music tab. */
	private final ListIndexActivityTest songs = new ListIndexActivityTest();

	@Before
	public void setUp() throws Exception {
		songs.setUp();
	}

	@After
	public void tearDown() throws Exception {
		songs.tearDown();
	}

	static List<String> mine(List<String> all) {
		// Keeps only this test's songs: rows starting with one of the four titles and a space, or
		// paths under DIR. Other media on the card then can't shift the compared lists.
		return all.stream().filter(s -> s.matches("(Alpha|Bravo|Charlie|Delta) .*|" + DIR + "/.*")).collect(Collectors.toList());
	}

	@Test
	public void allSongsByTitlePlayWithTheList() throws Exception {
		open("Songs");
		assertEquals(Arrays.asList("Alpha | Ann", "Bravo | Ann", "Charlie | Bob", "Delta | <unknown>"), mine(rows()));
		open("Charlie");
		Activity a = Screen.front();
		assertEquals(MusicPlayActivity.class, a.getClass());
		assertEquals(C, a.getIntent().getData().getPath());
		// The player receives the whole list in title order, not just the tapped song.
		assertEquals(Arrays.asList(A, B, C, D), mine(a.getIntent().getStringArrayListExtra("list")));
	}
}
