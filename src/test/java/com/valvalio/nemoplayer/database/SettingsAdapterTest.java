/*
 * Checks under Robolectric that SettingsAdapter.Config holds one value per key. A key never
 * written reads as null, and a second update of the same key replaces the stored value, so get
 * returns only the latest one.
 */
package com.valvalio.nemoplayer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {
	@Test
	public void updateStoresAndReplacesValue() {
		Context c = RuntimeEnvironment.getApplication();
		assertNull(SettingsAdapter.Config.get(c, "lastfile"));
		SettingsAdapter.Config.update(c, "lastfile", "/sdcard/a.mp4");
		assertEquals("/sdcard/a.mp4", SettingsAdapter.Config.get(c, "lastfile"));
		SettingsAdapter.Config.update(c, "lastfile", "/sdcard/b.mp4");
		assertEquals("/sdcard/b.mp4", SettingsAdapter.Config.get(c, "lastfile"));
	}
}
