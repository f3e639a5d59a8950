/*
 * Checks that creating the startup activity starts the home screen and finishes the startup
 * activity within onCreate.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	@Test
	public void opensTheHomeScreenAndCloses() {
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).create().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
