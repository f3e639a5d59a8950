/*
 * Listener callbacks for flip-to-face, flip-to-back and shake events.
 */
package com.valvalio.nemoplayer;

interface IShakeListenerCallback {
	public void onFlipToFace();
	public void onFlipToBack();
	public void onShake();
	
}
