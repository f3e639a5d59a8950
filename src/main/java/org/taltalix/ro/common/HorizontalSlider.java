/*
 * A SeekBar whose own touch handling sets progress straight from the touch x position instead of
 * using the base class. An optional gesture listener sees each event first and can consume it.
 * Every value that results is passed to an optional progress listener.
 */
package org.taltalix.ro.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class HorizontalSlider extends SeekBar{
	
	public interface OnProgressChangeListener{
		public void onProgressChanged(View v,int progress);
	}
	
	private static int padding = 2;
	private ROGestureListener mGestureListener;
	private OnProgressChangeListener listener;
	
	public HorizontalSlider(Context context) {
		super(context);
	}
	
	
	
	public HorizontalSlider( Context context, AttributeSet attrs ){
		// Uses the platform horizontal progress bar style as the default style when the view is
		// inflated from XML.
		super( context , attrs , android.R.attr.progressBarStyleHorizontal );
	}
	
	public HorizontalSlider( Context context, AttributeSet attrs, int defStyle){
		super( context , attrs , defStyle) ;
	}
	
	public void setGestureListener( ROGestureListener listener ){
		mGestureListener = listener;
	}
	
	public void setOnProgressChangeListener(OnProgressChangeListener onProgressChangeListener){
		this.listener = onProgressChangeListener;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent ev ){
		
		// The gesture listener gets the first look at every event; a true result consumes it and
		// leaves progress unchanged.
		if(mGestureListener!=null){
			boolean chk = mGestureListener.onTouch( this , ev );
			if( chk )return true;
		}
		// Maps x to progress inside a 2 px inset per side. With width 204 and max 10000, x=102
		// gives 100/200*10000 = 5000. Results are clamped to 0..max.
		float x_mouse = ev.getX() - padding;
		float width = this.getWidth() - padding*2;
		int progress = Math.round( getMax() * (x_mouse / width) );
		if( progress < 0 ) progress = 0;
		if( progress > getMax() ) progress = getMax();
		this.setProgress( progress );
		// Fires for every unconsumed event, whether down, move or up, even when the value did not
		// change.
		if(listener!=null)listener.onProgressChanged(this, progress);
		// Returning true for all actions keeps the rest of the gesture coming to this view.
		return true;
	}
}
