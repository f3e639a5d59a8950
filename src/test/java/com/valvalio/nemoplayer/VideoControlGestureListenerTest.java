/*
 * Feeds synthetic touch events straight into VideoControlGestureListener.onTouch. The callback
 * appends the names of its calls to a log, and each test compares the whole log. Between them the
 * tests cover a recognised stroke, a plain tap that falls through to the view's click listener,
 * and a stroke that stalls too long and is cancelled.
 */
package com.valvalio.nemoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoControlGestureListenerTest {
	final StringBuilder log = new StringBuilder();
	final View view = new View(RuntimeEnvironment.getApplication());
	final VideoControlGestureListener listener = new VideoControlGestureListener(
			new VideoControlGestureListener.VideoControlGestureCallback() {
				public void onGestureDone(String g) { log.append("done:" + g); }
				public void onGestureCancel() { log.append("cancel"); }
				public void play() { log.append("play"); }
				public void pause() {}
				public void shift(int pos, int shift) { log.append("shift"); }
				public int getCurrentPosition() { return 0; }
			});

	void touch(int action, long t, float x, float y) {
		// Every event must be consumed, so onTouch has to return true for DOWN, MOVE and UP alike.
		assertTrue(listener.onTouch(view, MotionEvent.obtain(0, t, action, x, y, 0)));
	}

	@Test
	public void upThenRightGivesUR() {
		touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
		// Two moves of 20 px up, then two of 20 px right, give the gesture "UR".
		touch(MotionEvent.ACTION_MOVE, 10, 100, 180);
		touch(MotionEvent.ACTION_MOVE, 20, 100, 160);
		touch(MotionEvent.ACTION_MOVE, 30, 120, 160);
		touch(MotionEvent.ACTION_MOVE, 40, 140, 160);
		touch(MotionEvent.ACTION_UP, 50, 140, 160);
		assertEquals("done:UR", log.toString());
	}

	@Test
	public void tapWithoutMoveClicks() {
		view.setOnClickListener(v -> log.append("click"));
		touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
		// DOWN and UP at the same point, 100 ms apart, reach the click listener and produce no
		// gesture callback.
		touch(MotionEvent.ACTION_UP, 100, 100, 200);
		assertEquals("click", log.toString());
	}

	@Test
	public void pauseOverOneSecondCancels() {
		touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 10, 100, 160);
		// UP comes 1190 ms after the last move, so the stroke is cancelled instead of done.
		touch(MotionEvent.ACTION_UP, 1200, 100, 160);
		assertEquals("cancel", log.toString());
	}
}
