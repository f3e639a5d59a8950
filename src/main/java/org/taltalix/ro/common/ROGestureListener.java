/*
 * Converts one finger stroke into U, D, L and R letters for the callback. Each move event
 * classifies the step since the last event, and steps in one direction add up their length. A run
 * longer than 12 becomes a letter when the direction changes or the finger lifts. On lift, more
 * than a second since the last event cancels the stroke, and no letters counts as a click.
 */
package org.taltalix.ro.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a touch stroke into a gesture string of U, D, L and R letters, one per straight stroke,
 * and reports it to the callback when the finger lifts.
 */
public class ROGestureListener implements View.OnTouchListener {

	public interface ROGestureCallback {
		public void onGestureDone(String gesture);

		public void onGestureCancel();
	}

	protected ROGestureCallback mCallback;

	protected float mX, mY;
	protected float mMovement;
	protected String mGestureString = "";
	// directions: 0 up, 1 down, 2 left, 3 right, -1 none
	protected int mCurrentDirection = -1;
	protected long mEventTime;

	public ROGestureListener(ROGestureCallback callback) {
		mCallback = callback;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(event);
			break;

		case MotionEvent.ACTION_MOVE:
			identify(event);
			break;

		case MotionEvent.ACTION_UP:
			if (mMovement > 12.0f) {
				updateGestureString();
			}

			if (event.getEventTime() - mEventTime > 1000) {
				mGestureString = "";
				mCallback.onGestureCancel();
			} else if (mGestureString.equals(""))
				view.performClick();
			else
				mCallback.onGestureDone(mGestureString);

			break;
		}

		// Consuming every event keeps the later move and up events of the stroke coming to this
		// listener.
		return true;
	}

	protected void startGesture(MotionEvent event) {
		mX = event.getX();
		mY = event.getY();
		mMovement = 0.0f;
		mGestureString = "";
		mCurrentDirection = -1;
		mEventTime = event.getEventTime();
	}

	protected void identify(MotionEvent event) {
		int direction = -1;
		float x = event.getX() - mX;
		float y = event.getY() - mY;
		// A purely vertical step has no slope, so x is tested first; a step of zero in both axes
		// keeps -1.
		if (x == 0) {
			if (y < 0)
				direction = 0;
			else if (y > 0)
				direction = 1;
		} else {
			// Slopes between 0.7 and 1.2 in size stay -1, so diagonal steps add no letter. For
			// example, dx 10, dy -2 gives -0.2, which is right, and dx 3, dy -10 gives about -3.3,
			// which is up.
			float slope = y / x;
			if (slope < 0.7 && slope > -0.7)
				direction = x > 0 ? 3 : 2;
			else if (slope > 1.2 || slope < -1.2)
				direction = y > 0 ? 1 : 0;
		}

		mX = event.getX();
		mY = event.getY();
		mEventTime = event.getEventTime();
		float movement = (float) Math.sqrt((x * x) + (y * y));

		// The step that reveals a new direction becomes the start of the new run's length, not
		// part of the old run.
		if (direction != mCurrentDirection && mCurrentDirection != -1) {
			if (mMovement > 12.0f)
				updateGestureString();
			mCurrentDirection = direction;
			mMovement = movement;
		} else {
			mCurrentDirection = direction;
			mMovement += movement;
		}
	}

	protected void updateGestureString() {
		switch (mCurrentDirection) {
		case 0:
			mGestureString += "U";
			break;
		case 1:
			mGestureString += "D";
			break;
		case 2:
			mGestureString += "L";
			break;
		case 3:
			mGestureString += "R";
			break;
		}
	}
}
