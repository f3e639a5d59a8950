/*
 * Turns touches on the video view into either a horizontal seek or a string of direction gestures.
 * A down event resets tracking, and each move is classed as up, down, left or right by its slope.
 * The first clear sideways drag from the down point switches to seek mode, marked "S", which
 * shifts playback relative to the position read at that moment. On release, seek mode resumes
 * play. A gesture is cancelled if more than a second passed since the last move; otherwise an
 * empty string becomes a click and any other string goes to onGestureDone.
 */
package com.valvalio.nemoplayer;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import org.taltalix.ro.common.ROGestureListener;

public class VideoControlGestureListener extends ROGestureListener {
	
	/**
	 * Distance in pixels from the down point that a sideways drag must exceed before seeking
	 * starts.
	 */
	public static int Threashold_SeekMovement = 5;

	public interface VideoControlGestureCallback extends ROGestureCallback {
		public void play();

		public void pause();

		public void shift(int pos, int shift);

		public int getCurrentPosition();
	}

	protected VideoControlGestureCallback caller;

	private int seekBase;
	private android.graphics.Point initpos;

	public VideoControlGestureListener(VideoControlGestureCallback callback) {
		super(callback);
		caller = callback;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			startGesture(event);

			break;
		}
		case MotionEvent.ACTION_MOVE:
			identify(event);
			break;

		case MotionEvent.ACTION_UP:
			// The seek was already sent during the moves, so release only resumes playback.
			if( mGestureString.startsWith("S") )
				caller.play();
			if (mMovement > 12.0f) {
				updateGestureString();
			}

			// mEventTime is updated on every move, so this measures the pause since the last move,
			// not the length of the whole gesture.
			if (event.getEventTime() - mEventTime > 1000) {
				mGestureString = "";
				caller.onGestureCancel();
			} else if (mGestureString.equals(""))
				view.performClick();
			else
				caller.onGestureDone(mGestureString);

			break;
		}
		
		return true;
	}

	@Override
	protected void startGesture(MotionEvent event) {
		mX = event.getX();
		mY = event.getY();
		// The down point is kept separately because mX and mY follow each event, and the seek
		// threshold is measured from here.
		initpos = new Point((int)mX, (int)mY);
		mMovement = 0.0f;
		mGestureString = "";
		mCurrentDirection = -1;
		mEventTime = event.getEventTime();
	}

	// directions: 0 up, 1 down, 2 left (seek back), 3 right (seek forward), -1 none
	@Override
	protected void identify(MotionEvent event) {
		int direction = -1;
		float x = event.getX() - mX;
		float y = event.getY() - mY;
		float slope;
		if (x == 0) {
			if( y < 0 ) 
				direction = 0;
			else if (y > 0)
				direction = 1;
		}
		else {
			// Slopes between -0.7 and 0.7 count as horizontal and slopes beyond ±1.2 as vertical,
			// while the band in between leaves direction at -1. For example, x=10, y=5 gives 0.5,
			// which is right; x=10, y=10 gives 1.0, which is no direction. Screen y grows
			// downward, so negative y is up.
			slope =  y / x;
            if (slope < 0.7 && slope > -0.7) {
            	if( x > 0 )
            		direction = 3;
            	else 
            		direction = 2;
            } else if (slope > 1.2 || slope < -1.2 ) {
            	if( y > 0 )
            		direction = 1;
            	else 
            		direction = 0;
            }
		}
		
		mX = event.getX();
		mY = event.getY();
		mEventTime = event.getEventTime();
		float movement = (float) Math.sqrt((x * x) + (y * y));
		
		// without initial moving
		if( mGestureString.equals("") ) {
			// test it is moving to side
			if( direction == 3 || direction == 2 ) {
				x = event.getX() - initpos.x;
				y = event.getY() - initpos.y;
				// the distance should exceed threshold 
				float distance = (float) Math.sqrt((x * x) + (y * y));
				// A zero x gets a large slope, so a straight vertical offset fails the horizontal
				// test below.
				if( x == 0 )
					slope = 999.0f;
				else 
					slope =  y / x;
	            if ( distance > Threashold_SeekMovement && slope < 0.7 && slope > -0.7) {
	    			mGestureString = "S";
	    			seekBase = caller.getCurrentPosition();
	            } 
			}
		}
		
		if( mGestureString.equals("S") ) {
			// Steps under one pixel send no seek.
			if( movement < 1.0f )
				return;
			
			switch( direction ) {
			case 3:
				break;
			case 2:
				movement = -movement;
				break;
			default:
				return;
			}
			// 1 second changed by pixel * 2 (2 pixels = 1000 ms )
			caller.shift(seekBase, (int)(movement * 1000 / 2));
		} else if (direction != mCurrentDirection	&& mCurrentDirection != -1) {
			if (mMovement > 12.0f) {
				updateGestureString();
				mCurrentDirection = direction;
				mMovement = movement;
			} else if (mGestureString.length() == 0) {
				mCurrentDirection = -1;
				mMovement = movement;
			} else {
				switch (mGestureString.charAt(mGestureString.length() - 1)) {
				case 'L':
					mCurrentDirection = 2;
					break;
				case 'U':
					mCurrentDirection = 0;
					break;
				case 'R':
					mCurrentDirection = 3;
					break;
				case 'D':
					mCurrentDirection = 1;
					break;
				}
				mGestureString = mGestureString.substring(0,
						mGestureString.length() - 1);
				mMovement = 13.0f; // larger than 12
			}
		} else {
			// The same direction, or the first one seen, keeps adding to the run length.
			mCurrentDirection = direction;
			mMovement += movement;
		}
	}
}
