// Stands in for the phone's video playback behind VideoView, where Robolectric's VideoView plays by no clock: the
// video set is prepared, has its file's length (a stream of unknown length has 0), and plays in real time until its
// end, where it stops and calls OnCompletion. robolectric.properties names it for the tests and the start.
package com.valvalio.device;

import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class VideoPlayer extends ShadowVideoView {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable end = this::end;
	private int length;
	/** The position when playing last started, or where it stands while not playing. */
	private int at;
	/** The real time when playing last started. */
	private long since;

	/** Prepares the video as the phone does, after the caller has gone on to set its listeners. */
	@Implementation
	protected void setVideoPath(String path) {
		super.setVideoPath(path);
		main.removeCallbacks(end);
		length = MediaScanner.duration(Device.file(path));
		at = 0;
		main.post(() -> {
			if (getOnPreparedListener() != null)
				getOnPreparedListener().onPrepared(null);
		});
	}

	@Implementation
	protected int getDuration() {
		// The length is given in every state, unlike Android's VideoView, which returns -1 until
		// prepared.
		return length;
	}

	@Implementation
	protected int getCurrentPosition() {
		return isPlaying() ? (int) Math.min(length, at + System.currentTimeMillis() - since) : at;
	}

	@Implementation
	protected void start() {
		if (!isPlaying())
			since = System.currentTimeMillis();
		super.start();
		ending();
	}

	@Implementation
	protected void pause() {
		at = getCurrentPosition();
		super.pause();
		main.removeCallbacks(end);
	}

	@Implementation
	protected void seekTo(int ms) {
		at = ms;
		since = System.currentTimeMillis();
		super.seekTo(ms);
		ending();
	}

	@Implementation
	protected void stopPlayback() {
		at = 0;
		super.stopPlayback();
		main.removeCallbacks(end);
	}

	/** Calls end when the rest of the video has played. */
	private void ending() {
		main.removeCallbacks(end);
		if (isPlaying() && length > 0)
			main.postDelayed(end, length - getCurrentPosition());
	}

	private void end() {
		if (getCurrentPosition() < length) {
			ending();
			return;
		}
		at = length;
		super.stopPlayback();
		if (getOnCompletionListener() != null)
			getOnCompletionListener().onCompletion(null);
	}
}
