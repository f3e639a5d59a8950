/*
 * Checks MessageActivity under Robolectric. launch records a start intent on the shadow
 * application, and the test builds the activity from that intent. The layout's first child must
 * show the title, and the first child of the second must show the message. Two drags of the same
 * 180 pixels to the right follow, one over 2000 ms and one over 50 ms, and only after the quick
 * one must the activity be finishing.
 */
package org.taltalix.ro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	@Test
	public void showsTitleAndMessageAndClosesOnARightFling() {
		Application app = RuntimeEnvironment.getApplication();
		MessageActivity.launch(app, "Notice", "See http://127.0.0.1/");
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Notice", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals("See http://127.0.0.1/", ((TextView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0)).getText().toString());
		long t = SystemClock.uptimeMillis();
		// a slow drag does not close it; a quick one to the right does
		for (int d : new int[] { 2000, 50 }) {
			assertFalse(a.isFinishing());
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + d / 2, MotionEvent.ACTION_MOVE, 100, 10, 0));
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_UP, 200, 10, 0));
			// Each drag starts 100 ms after the previous one ended, so the event times of the two
			// gestures never overlap.
			t += d + 100;
		}
		assertTrue(a.isFinishing());
	}
}
