/*
 * Timer thread for the photo marquee: it asks the handler to fill the views once when built, then
 * posts a shift message every MAIN_MARQUEE_RATE ms until stopped.
 */
package com.valvalio.nemoplayer.imageutil;

import com.valvalio.nemoplayer.NemoNumber;

public class PhotoMarqueeThread extends Thread {
	PhotoMarqueeHandler PMH;
	
	private boolean isShutDown = false;
	
	public PhotoMarqueeThread(PhotoMarqueeHandler handler){
		PMH = handler;
		PMH.sendEmptyMessage(PhotoMarqueeHandler.INITIALIMAGEVIEW);
	}
	public void run(){
		while(!isShutDown){
			try {
				sleep(NemoNumber.MAIN_MARQUEE_RATE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!isShutDown)
				PMH.sendEmptyMessage(PhotoMarqueeHandler.SHIFTIMAGEVIEW);
		}
		super.run();
	}
	/**
	 * Interrupting cuts the sleep short, and join returns only after the loop has exited.
	 */
	public void stopMarqueeThread() {	
		if(isAlive()){
			isShutDown = true;
			this.interrupt();
			try {
				join();
			} catch (InterruptedException e) {
			}
		}		
	}
}
