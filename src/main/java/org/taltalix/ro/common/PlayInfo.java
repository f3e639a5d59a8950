/*
 * Turns playback positions into a time label and a slider value from 0 to 10000 for a
 * caller-supplied updater. The file duration must be set first.
 */
package org.taltalix.ro.common;

import android.widget.TextView;

public class PlayInfo {
	
	private TimerViewUpdater caller;
	private int mDuration = 0;
	private TextView mDurationView;
	
	public PlayInfo(TimerViewUpdater caller, TextView duration){
		this.caller = caller;
		mDurationView = duration;
	}
	
	public void setFileDuration( int duration ){
		mDuration = duration;
		mDurationView.setText( Tools.MSecToHMMSS(duration,duration) );
	} 
	
	public void setCurrentPosition( int position ){
		int sliderprogress;
		// Before a duration is set, or when it is 0, progress stays 0; otherwise 30000 ms of
		// 120000 gives 2500.
		if( mDuration>0 ){
			sliderprogress = (int)(position *1.0/ mDuration * 10000);
		}
		else sliderprogress = 0; 

		caller.updateTimerView( Tools.MSecToHMMSS(position,mDuration), sliderprogress );
	}
	
	public interface TimerViewUpdater {
		public void updateTimerView(CharSequence currentTime,int progress); 
	}

}
