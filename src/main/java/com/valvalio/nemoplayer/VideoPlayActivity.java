/*
 * Plays a list of video files in a VideoView and lays touch controls over it that hide themselves
 * after a period without input. The static launch methods store the path list and start index in
 * static fields and start the activity. onResume reads them through initData and either starts the
 * file through playVideo or resumes a video that was paused. A one-second progress timer advances
 * the shared mMilisec counter and passes it to PlayInfo. updateTimerView hands text and slider
 * values to mHandler, which applies them on the UI thread. The resume point lives in the settings
 * store under "lastfile" and "destroyat", and gesture callbacks from VideoControlGestureListener
 * call the public playback methods.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.valvalio.lp4parser.LightMP4Parser;
import com.valvalio.lp4parser.MP4Information;
import com.valvalio.nemoplayer.database.SettingsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.taltalix.ro.common.PlayInfo;
import org.taltalix.ro.common.Tools;

public class VideoPlayActivity extends Activity implements PlayInfo.TimerViewUpdater,
														   OnErrorListener, VideoControlGestureListener.VideoControlGestureCallback {

	/**
	 * Points at the most recently created instance; the static unmount receiver finishes whichever
	 * activity this holds.
	 */
	private static Activity act;
	private VideoView _player;
	
	private ImageView return_formerpage, play, back, next;
	private TextView title;
	private String videoPath;
	/**
	 * While true, the next progress tick past 1000 ms records the file in the recent lists; it is
	 * then cleared, so this happens once per started video.
	 */
	private boolean updateToRecentPlay = true;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the return, back or next button; an
	 * ACTION_UP within NemoNumber.TOUCH_FAULT_LIMIT of them counts as a tap.
	 */
	private double GestureX;
	private double GestureY;
	/**
	 * Frame size read by LightMP4Parser; 0 by 0 sends setVideoLayout to its fill-the-screen
	 * branch.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Screen size the layout math fits the video into, taken from constants rather than measured.
	 */
	private int emulatorWidth = NemoNumber.EMULATOR_LONG;
	private int emulatorHeight = NemoNumber.EMULATOR_SHORT;

	private boolean needToRetryLayout = false;
	// seek bar
	private SeekBar _slider;
	private ImageView seekImg;

	// message timer
	private Timer mMessageTimer = new Timer();

	// text
	private TextView _duration;
	private TextView _current;
	/**
	 * Current-time label text; the back button splits it on ':' and expects exactly three numeric
	 * fields.
	 */
	private CharSequence mTimerString = "00:00:00";
	private Timer mProgressTimer = new Timer();

	// handler
	private Handler mHandler;
	private ImageView back_light,next_light;
	// play information
	private PlayInfo mInfo;
	private boolean mIsMute = false;
	private int mSliderProgress = 0;
	/**
	 * Playback position in ms as tracked by this class, not read from the player: each progress
	 * tick adds 1000, and seeks, resumes and track changes set it directly. shift and
	 * getCurrentPosition read this value.
	 */
	private static int mMilisec = 0;
	/**
	 * Set by launch before the activity starts and read by initData, so launch must run before
	 * onResume.
	 */
	private static ArrayList<String> mPathlist;
	private static int mPosition;
	/**
	 * Context used to record recent plays; launch sets it to the caller's context, and onCreate
	 * falls back to the application context when it is still null.
	 */
	static Context c;

	// to diff saved condition between resuming and creating
	private boolean mJustPause = false;
	/**
	 * Message codes for ClickHandler; each one restores the idle image of one button.
	 */
	private static final int isReturn = 1; 
	private static final int isFull = 2;
	private static final int isBack = 3;
	private static final int isNext = 4;
	private final int SERIAL_NUM = 10;
	/**
	 * 0 while the video is scaled to fit the screen, 1 while it is shown at its native size; the
	 * full-screen button picks its action from this value.
	 */
	private int lowerType = 0;
	/**
	 * Time of the last control interaction. It is volatile because the auto-hide thread reads it
	 * while the UI thread writes it.
	 */
	private volatile long mLastClicked;
	/**
	 * Set on a track change so that the next progress message refreshes the duration label once.
	 */
	private boolean mShouldUpdateDuration = false;
	// Attributes for auto-hide seek bar..
	private final int WAIT_BEFORE_HIDE = NemoNumber.VIDEO_HIDE_TIME;  					
	/**
	 * True while an auto-hide thread is running, so that further touches do not start another one.
	 */
	private volatile boolean mHideThreadStarted = false;					
		
	/**
	 * Position in ms where playback was last paused: by the user, by onPause, or from saved state.
	 * It is used to seek back on resume and is saved as the resume point while mJustPause holds.
	 */
	private int mPausedAt;
	/**
	 * Set when onPause paused a playing video; onResume or onWindowFocusChanged restart playback
	 * once the keyguard is gone, then clear it.
	 */
	private boolean sleepWhile = false;
	ArrayList<Integer> t = new ArrayList<Integer>();
	
	/**
	 * Wraps a single path in a one-item list and starts playback at index 0.
	 */
	public static void launch(Context ctx, String filepath) {
		// first we need to get rid of the # char otherwise the file
		// path is not readable and passable
		if(filepath.contains("#")) {
			// Renames the file on disk, swapping '#' for the fullwidth '＃'. For example,
			// "/sdcard/a#1.mp4" becomes "/sdcard/a＃1.mp4". The path is switched only when the
			// renamed file exists, so a failed rename keeps the original path.
			File nf = new File(filepath.replace('#', '＃'));
			File of = new File(filepath);
			of.renameTo(nf);
			if (nf.exists())
				filepath = nf.getPath();
		}
		
		ArrayList<String> fs = new ArrayList<String>();
		fs.add(filepath);
		launch(ctx, 0, fs);
	}
	
	public static void launch(Context ctx, int position, ArrayList<String> pathlist) {
		
		// first we need to get rid of the # char otherwise the file
		// path is not readable and passable
		for (int idx = 0; idx < pathlist.size(); idx++) {
			String s = pathlist.get(idx);
			if(s.contains("#")) {
				File nf = new File(s.replace('#', '＃'));
				File of = new File(s);
				of.renameTo(nf);
				if (nf.exists())
					pathlist.set(idx, nf.getPath());
			}
		}
		
		// The new instance receives the list and index through these statics because the Intent
		// carries no extras. The list reference itself is stored, so the renames above are seen by
		// the activity.
		c = ctx;
		Intent i = new Intent(ctx, VideoPlayActivity.class);
		mPathlist = pathlist;
		mPosition = position;
		i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// NEW_TASK is needed when ctx is not an Activity, such as an application context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before registering the receiver so that an unmount event can finish this instance.
		act = this;

		registerMount(this);
		
		if (decideOrientation())
			return;

		requestWindowFeature(Window.FEATURE_NO_TITLE); // must be called before
														// content view...
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Turn off the music when entering the video play activity...
		Utils.bindToService(this, music_stopper);
		
		Utils.unbindFromService(this);
		
		// initViews looks up views, so it must run after setContentView; hideProgress makes the
		// controls start hidden.
		setContentView(R.layout.video_play);

		initViews();
		initHandler();

		hideProgress();

		// Restores the position written by onSaveInstanceState; onResume seeks back to it.
		if (savedInstanceState != null) {
			mPausedAt = savedInstanceState.getInt("currentPosition");
		}
		
		if (c == null)
			c = this.getApplicationContext();
	}

	@Override
	protected void onDestroy() {
		
		// switchMute mutes the whole music stream, not just this player, so the stream is unmuted
		// on the way out.
		if (_player != null) {
			AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);		
			_player.stopPlayback();
		}
		stopProgressTimer();
		mMessageTimer.cancel();
		// Pairs with registerMount in onCreate.
		unregisterReceiver(broadcastRec);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Saves the resume point only once the player reports a position above 0, so a player that
		// has not started yet does not overwrite "destroyat".
		if (_player != null && _player.getCurrentPosition() > 0) {
			saveConditionToConfig();
			mPausedAt = _player.getCurrentPosition();
		}

		// Marks that this pause was automatic, so the resume paths restart playback.
		if (_player != null && _player.isPlaying()) {
			_player.pause();
			sleepWhile = true;
		}
		
		super.onPause();
	}
	
	public static void registerMount(Context c) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		c.registerReceiver(broadcastRec, intentFilter);
	}

	/**
	 * Reacts only to ACTION_MEDIA_UNMOUNTED by closing the activity; mount events are received and
	 * ignored.
	 */
	static final private BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				act.finish();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.setPage(SERIAL_NUM);
		// get last status
		String lastFile = SettingsAdapter.Config.get(this, "lastfile");
		// Reloads the path from the static list and resets the layout to fitted.
		initData();
		// && binds before ||. The file starts from scratch when it was neither auto-paused nor
		// user-paused, or when the path differs from the saved "lastfile". On a first launch both
		// flags are false, so this branch runs; after onPause paused the same file, sleepWhile is
		// true and the else branch resumes.
		if (!sleepWhile && !mJustPause || !videoPath.equals(lastFile)) {
			updateToRecentPlay = true;
			initViews();
			initHandler();
			hideProgress();
			// playVideo itself restores "destroyat" when the file matches "lastfile", so the
			// in-memory pause point is cleared here.
			mPausedAt = 0;
			playVideo();
			
		} else if (_player != null) {
			
			// Seeks back to the pause point the next time the player is prepared.
			if (mPausedAt > 0 && !decideOrientation()) {
				_player.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						new SafeSeek(_player, mPausedAt);
						mMilisec = mPausedAt;
					}
				});
			}
			
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			// Playback restarts only when the screen is not locked; otherwise onWindowFocusChanged
			// does it once the window regains focus. mJustPause is set first so play() keeps
			// mMilisec.
			if (!_player.isPlaying() && sleepWhile && !km.inKeyguardRestrictedInputMode()) {
				mJustPause = true;
				play();
				sleepWhile = false;
			} 
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (_player != null && !_player.isPlaying() && sleepWhile && !km.inKeyguardRestrictedInputMode() && hasFocus) {
			mJustPause = true;
			play();
			sleepWhile = false;
		}
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only shows the exiting message here; super's result is ignored and false is
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showMessage(getResources()
					.getText(R.string.videoplay_exiting).toString());
		}
		
		// disable the search key
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Consumes the search key so that it does nothing.
			return true;
		}
		
		super.onKeyDown(keyCode, event);

		return false;
	}
	
	/**
	 * Runs again on every fresh start from onResume, so view references, listeners and mInfo are
	 * replaced each time.
	 */
	private void initViews() {
		_player = (VideoView) findViewById(R.id.videoplay);
		final VideoControlGestureListener gestures = new VideoControlGestureListener(this);
		_player.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// The touch-down shows or hides the controls; the whole touch then goes to the
				// gestures while the preference allows them.
				if (event.getAction() == MotionEvent.ACTION_DOWN && title.getVisibility() == View.INVISIBLE) {
					showProgress();
					
					// Created on the UI thread, so hideProgress runs there when the hide thread
					// posts to it.
					Handler handler = new HideProgressHandler();
					
					if (!mHideThreadStarted) {
						new Thread() {
							public void run() {
								mHideThreadStarted = true;
								try {
									sleep(WAIT_BEFORE_HIDE);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								// wait until the controls were untouched for WAIT_BEFORE_HIDE
								long now = System.currentTimeMillis();
								// Extends the wait while the controls keep being touched. If the
								// last touch was 1000 ms ago, it sleeps WAIT_BEFORE_HIDE minus 950
								// ms and then checks again.
								while ((now - mLastClicked) < (WAIT_BEFORE_HIDE)) {
									try {
										sleep(WAIT_BEFORE_HIDE - (now - mLastClicked) + 50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									now = System.currentTimeMillis();
								}
								
								// The message content is irrelevant; HideProgressHandler hides the
								// controls on any message.
								Message m = new Message();
								handler.sendMessage(m);
								
								mHideThreadStarted = false;
							}
						}.start();
					}
					
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideProgress();
				}
				
				// The preference is read on every touch, so a change applies without restarting.
				if (PreferenceManager.getDefaultSharedPreferences(VideoPlayActivity.this).getBoolean(
						"pref_use_gestures_key", true))
					return gestures.onTouch(v, event);
				return false;
			}
		});

		_player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end of the file, the resume point is cleared and the activity closes.
				stop_and_finish();
			}
		});
		_player.setOnErrorListener(this);

		TextView _dur = (TextView) findViewById(R.id.end_time);
		_slider = (SeekBar) findViewById(R.id.SeekBar01);
		mInfo = new PlayInfo(this, _dur);

		seekImg = (ImageView) findViewById(R.id.seekimg);
		seekImg.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {

				// Maps the touch x, measured from the view's left offset, to a fraction of the
				// duration. With left 0, width 400, raw x 100 and duration 60000, it seeks to
				// 15000 ms.
				int position = (int) ((arg1.getRawX() - arg0.getLeft())
						/ arg0.getWidth() * _player.getDuration());
				mLastClicked = System.currentTimeMillis();
				_player.seekTo(position);
				mMilisec = position;
				_current.setText(Tools.MSecToHMMSS(mMilisec,
						_player.getDuration()));
				return false;
			}
		});

		_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The slider is treated as a 10000-step scale, and the division happens first. A
				// duration of 125000 gives 12 ms per step, so progress 5000 maps to 60000. Only
				// user drags seek; the handler's setProgress passes fromUser false.
				int position = progress * (_player.getDuration() / 10000);
				if (fromUser == true) {
					mLastClicked = System.currentTimeMillis();
					_player.seekTo(position);
					mMilisec = position;
					_current.setText(Tools.MSecToHMMSS(mMilisec,
							_player.getDuration()));
				}
			}
		});

		_current = (TextView) findViewById(R.id.time_now);
		_duration = (TextView) findViewById(R.id.end_time);

		upper = (ImageView) findViewById(R.id.upperstatus);
		lower = (ImageView) findViewById(R.id.lowerstatus);
		fullScreen = (ImageView) findViewById(R.id.full_screen);
		play = (ImageView) findViewById(R.id.play);
		back = (ImageView) findViewById(R.id.back);
		next = (ImageView) findViewById(R.id.next);
		back_light = (ImageView) findViewById(R.id.back_light);
		next_light = (ImageView) findViewById(R.id.next_light);
		return_formerpage = (ImageView) findViewById(R.id.return_formerpage);
		title = (TextView) findViewById(R.id.video_name);

		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLastClicked = System.currentTimeMillis();
				play_pause();
			}
		});
		play.setImageResource(R.drawable.play_pause);
		next.setOnTouchListener(next_preListeners);
		back.setOnTouchListener(back_preListeners);

		return_formerpage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Down shows the pressed image. An up within the tap tolerance exits with the
				// position saved.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					return_formerpage
							.setImageResource(R.drawable.video_play_return);
					GestureX = event.getRawX();
					GestureY = event.getRawY();

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
							&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
						stop_and_back();
					}
				}
				// After any up, a thread waits 300 ms and then asks ClickHandler to restore the
				// idle image on the UI thread; returning true consumes the whole touch.
				if ((event.getAction() == MotionEvent.ACTION_UP)) {
					Handler handler = new ClickHandler();
					new Thread() {
						public void run() {
							try {
								sleep(300);
							} catch (InterruptedException e) {
							}
							Message m = new Message();
							m.what = isReturn;
							handler.sendMessage(m);
						}
					}.start();
				}

				return true;
			}
		});

		fullScreen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// From fitted mode it asks for native size, otherwise it fits to the screen. Both
				// fall back to the view's current size when the parser reports 0 by 0. In native
				// mode, setVideoLayout may only show a toast and leave lowerType unchanged.
				if (lowerType == 0) {
					MP4Information tag = LightMP4Parser.parse(videoPath);
					videoWidth = tag.width;
					videoHeight = tag.height;
					if (videoHeight == 0 && videoWidth == 0 && _player != null) {
						videoWidth = _player.getWidth();
						videoHeight = _player.getHeight();
					}
					setVideoLayout(videoWidth, videoHeight, false);
				} else {
					MP4Information tag = LightMP4Parser.parse(videoPath);
					videoWidth = tag.width;
					videoHeight = tag.height;
					if (videoHeight == 0 && videoWidth == 0 && _player != null) {
						videoWidth = _player.getWidth();
						videoHeight = _player.getHeight();
					}
					
					setVideoLayout(videoWidth, videoHeight, true);
				}
			}
		});
	}
	
	private void initData(){
		videoPath = mPathlist.get(mPosition);
		title.setSelected(true);
		// Title is the file name without directory and extension: "/sdcard/movies/clip.mp4" gives
		// "clip". The path needs a '.' after its last '/', or substring throws.
		title.setText(videoPath.substring(
				videoPath.lastIndexOf("/") + 1,
				videoPath.lastIndexOf(".")));
		
		MP4Information tag = LightMP4Parser.parse(videoPath);
		videoWidth = tag.width;
		videoHeight = tag.height;
		lowerType = 0;
		setVideoLayout(videoWidth, videoHeight, true);
	}

	/**
	 * Sizes the VideoView. isFull scales the video to fit the screen while keeping its aspect
	 * ratio; otherwise it uses native size. A 0 dimension fills the whole screen.
	 */
	private void setVideoLayout(int videoWidth, int videoHeight, boolean isFull) {
		RelativeLayout.LayoutParams vp;
		if (videoWidth != 0 && videoHeight != 0) {
			if (isFull) {
				fullScreen.setImageResource(R.drawable.video_play_fullscreen);
				
				int player_height = emulatorHeight;
				int player_width = emulatorWidth;
				int source_top_margin = 0;
				int source_left_margin = 0;

				// Fits by the tighter axis. On an 800x480 screen a 640x360 video gives ratios of
				// 1.25 and 1.33, so the else branch sets 800 by 450 (360*800/640) with a top
				// margin of 15.
				if ((double) emulatorWidth / videoWidth > (double) emulatorHeight
						/ videoHeight) {
					player_width = (int) ((double) videoWidth * (double) emulatorHeight / (double) videoHeight);
					player_height = emulatorHeight;
					source_left_margin = (emulatorWidth - player_width) / 2;
				} else {
					player_height = (int) ((double) videoHeight * (double) emulatorWidth / (double) videoWidth);
					player_width = emulatorWidth;
					source_top_margin = (emulatorHeight - player_height) / 2;
				}
				
				vp=(RelativeLayout.LayoutParams)_player.getLayoutParams();
				vp.height = player_height;
				vp.width = player_width;
				_player.setLayoutParams(vp);
				lowerType = 0;
			} else {
				// Native size is refused with a toast when either side equals or exceeds the
				// screen. For example, 320x240 on 800x480 is shown at 320x240 and lowerType
				// becomes 1.
				if (videoWidth == emulatorWidth || videoHeight == emulatorHeight) {
					Toast.makeText(this, R.string.video_play_same,
							10).show();
				} else if (videoWidth > emulatorWidth
						|| videoHeight > emulatorHeight) { // source is bigger
															// than emulator
					Toast.makeText(this, R.string.video_play_larger,
							10).show();
				} else {
					fullScreen
							.setImageResource(R.drawable.video_play_fullscreen_close);

					int player_height = videoHeight;
					int player_width = videoWidth;
					int source_top_margin = (emulatorHeight - videoHeight) / 2;
					int source_left_margin = (emulatorWidth - videoWidth) / 2;
					vp = (RelativeLayout.LayoutParams) _player.getLayoutParams();
					vp.height = player_height;
					vp.width = player_width;
					_player.setLayoutParams(vp);
					lowerType = 1;
				}
			}
		} else {
			vp = (RelativeLayout.LayoutParams) _player.getLayoutParams();
			vp.height = emulatorHeight;
			vp.width = emulatorWidth;
			_player.setLayoutParams(vp);
		}
	}

	/**
	 * Runs at delay 0 and then every 777 ms. The first run only sets cnt, so hiding happens on the
	 * second run, about 777 ms after the message appears.
	 */
	class DismissTimeTask extends TimerTask { // for the message timer...
		int cnt = 0;

		public void run() {
			if (cnt == 0) {
				cnt = 1;
			} else {
				updateMessageTimer();
			}
		}
	}

	/**
	 * Runs on the Timer thread once per second.
	 */
	class PlaytimeUpdater extends TimerTask { // for the progress timer...
		public void run() {
			updateProgressTimer();
		}
	}

	/**
	 * Built on the UI thread, so hideProgress runs there.
	 */
	class HideProgressHandler extends Handler {
		public void handleMessage(Message msg) {
			hideProgress();
			super.handleMessage(msg);
		}
	}

	class ClickHandler extends Handler {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case isBack:
				back_light.setVisibility(View.INVISIBLE);
				break;
			case isNext:
				next_light.setVisibility(View.INVISIBLE);
				break;
			case isReturn:
				return_formerpage
						.setImageResource(R.drawable.video_play_return_close);

				break;

			case isFull:
				fullScreen
						.setImageResource(R.drawable.video_play_fullscreen_close);
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Case 1 applies values stored by updateTimerView, and case 0 comes from updateMessageTimer. A
	 * track change replaces the handler, but messages already queued to the old one still run.
	 */
	private void initHandler() {
		mHandler = new Handler() {

			public void handleMessage(Message msg) {

				switch (msg.what) {

				case 1: // update progress timer
					_current.setText(mTimerString);
					_slider.setProgress(mSliderProgress);
					if (mShouldUpdateDuration) {
						int duration = _player.getDuration();
						_duration
								.setText(Tools.MSecToHMMSS(duration, duration));
						mInfo.setFileDuration(duration);
						mShouldUpdateDuration = false;
					}
					break;

				case 0: // hide message timers
					hideMessage();
					break;

				default:
					break;
				}
			}

		};
	}

	private void playVideo() {

		// VideoView defers the start until the file is prepared, so start right after setVideoPath
		// begins playback once it is ready.
		_player.setVideoPath(videoPath);
		_player.start();
		startProgressTimer();

		// get last status
		mMilisec = 0;
		String lastFile = SettingsAdapter.Config.get(this, "lastfile");
		if (lastFile != null) {
			// For the same file as last time, the prepared listener seeks to the stored
			// "destroyat" value, and the return leaves "lastfile" unchanged. For a different file,
			// the resume point is reset to -1 before "lastfile" is replaced.
			if (lastFile.equals(videoPath)) {
				final Activity activity = this;
				_player.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer arg0) {
						String l = SettingsAdapter.Config.get(activity, "destroyat");
						
						// A missing value means 0. SafeSeek skips negative values such as the -1
						// written on completion.
						int seekTo = (l == null) ? 0 : Integer
								.parseInt(SettingsAdapter.Config.get(activity, "destroyat"));

						mMilisec = seekTo;

						new SafeSeek(_player, seekTo);
					}
				});
				return;
			} else {
				SettingsAdapter.Config.update(this, "destroyat", "-1");
			}
		}
		SettingsAdapter.Config.update(this, "lastfile", videoPath);
	}
	
	private void saveConditionToConfig() {
		// After a user pause, the position captured at pause time is stored; otherwise the
		// player's live position is stored.
		if (mJustPause == true) {
			SettingsAdapter.Config.update(this, "destroyat",
					String.valueOf(mPausedAt));
		} else {
			SettingsAdapter.Config.update(this, "destroyat", String
					.valueOf(_player.getCurrentPosition()));
		}
	}

	private boolean decideOrientation() {
		boolean changed = false;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"pref_sensor_key", true)) {
		}
		return changed;
	}

	private void switchOrientation(int orientation) {
		boolean hasSensor = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("pref_sensor_key", true);
		// Acts only when the sensor preference is off. It announces the choice and stores 0
		// (landscape), 1 (portrait) or 2 (dual) as a string.
		if (!hasSensor) {
			switch (orientation) {
			case 0:
				showMessage(getResources().getText(R.string.landscape)
						.toString());
				break;
			case 1:
				showMessage(getResources().getText(R.string.portriat)
						.toString());
				break;
			case 2:
				showMessage(getResources().getText(R.string.videoplay_dual)
						.toString());
				break;
			default:
				break;
			}
			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putString("pref_fixed_orientation_key",
							String.valueOf(orientation)).commit();
			decideOrientation();
		}
	}

	private void showProgress() {
		// Counts as a touch, so the hide thread waits a full period. It also refreshes the
		// duration label from the player.
		mLastClicked = System.currentTimeMillis();
		_slider.setVisibility(View.VISIBLE);
		_duration.setVisibility(View.VISIBLE);
		_current.setVisibility(View.VISIBLE);

		upper.setVisibility(View.VISIBLE);
		lower.setVisibility(View.VISIBLE);
		fullScreen.setVisibility(View.VISIBLE);
		play.setVisibility(View.VISIBLE);
		back.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		return_formerpage.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);

		int duration = _player.getDuration();
		_duration.setText(Tools.MSecToHMMSS(duration, duration));
		mInfo.setFileDuration(duration);
	}

	private void hideProgress() {
		_slider.setVisibility(View.INVISIBLE);
		_duration.setVisibility(View.INVISIBLE);
		_current.setVisibility(View.INVISIBLE);

		upper.setVisibility(View.INVISIBLE);
		lower.setVisibility(View.INVISIBLE);
		fullScreen.setVisibility(View.INVISIBLE);
		play.setVisibility(View.INVISIBLE);
		back.setVisibility(View.INVISIBLE);
		next.setVisibility(View.INVISIBLE);
		return_formerpage.setVisibility(View.INVISIBLE);
		title.setVisibility(View.INVISIBLE);

	}

	/**
	 * Toggles on the slider's visibility; when showing, it also runs one progress update step at
	 * once.
	 */
	private void switchSeekBarDisplay() {
		if (_slider.getVisibility() == View.VISIBLE) {
			hideProgress();
		} else {
			showProgress();
			updateProgressTimer();
		}
	}

	public VideoView getVideoView() {
		return _player;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	private ImageView lower;
	private ImageView upper;

	private OnTouchListener back_preListeners = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == event.ACTION_DOWN) {
				back_light.setVisibility(View.VISIBLE);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == event.ACTION_UP) {
				if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
					// With a single file the button always restarts it. Otherwise, index 0 wraps
					// to the last file, so a list of 3 at index 0 moves to index 2.
					if (mPathlist.size() == 1) {
						seek_to_begin();
					} else {
						// Reads the shown time rather than the player, so the text must keep
						// exactly three ':'-separated numbers.
						String[] time = mTimerString.toString().split(":");
						int hour = Integer.parseInt(time[0]);
						int min = Integer.parseInt(time[1]);
						int sec = Integer.parseInt(time[2]);
						// within the first five seconds go to the previous video,
						// otherwise restart the current one
						if (hour == 0 && min == 0 && sec <= 5) {
							_player.stopPlayback();
							if (mPosition - 1 == -1) {
								mPosition = mPathlist.size() - 1;
							} else {
								mPosition--;
							}

							videoPath = mPathlist.get(mPosition);
							title = (TextView) findViewById(R.id.video_name);
							title.setSelected(true);
							title.setText(videoPath.substring(
									videoPath.lastIndexOf("/") + 1,
									videoPath.lastIndexOf(".")));

							showMessage(getResources().getText(
									R.string.videoplay_play).toString());
							// Makes the next progress message refresh the duration label for the
							// new file.
							mShouldUpdateDuration = true;
							initHandler();
							play.setImageResource(R.drawable.play_pause);
							MP4Information tag = LightMP4Parser.parse(videoPath);
							videoWidth = tag.width;
							videoHeight = tag.height;
							lowerType = 0;
							setVideoLayout(videoWidth, videoHeight, true);
							mMilisec = 0;

							updateToRecentPlay = true;
							playVideo();
						} else {
							seek_to_begin();
						}
					}
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mLastClicked = System.currentTimeMillis();
				Handler handler = new ClickHandler();
				new Thread() {
					public void run() {
						try {
							sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m = new Message();
						m.what = isBack;
						handler.sendMessage(m);
					}
				}.start();
			}
			return true;
		}
	};
	private OnTouchListener next_preListeners = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == event.ACTION_DOWN) {
				next_light.setVisibility(View.VISIBLE);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == event.ACTION_UP) {
				if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {

					// With a single file, only the pressed light is shown. Otherwise the last
					// index wraps to 0, so a list of 3 at index 2 moves to 0.
					if (mPathlist.size() != 1) {
						if (mPosition + 1 == mPathlist.size()) {
							mPosition = 0;
						} else {
							mPosition++;
						}
						_player.stopPlayback();
						videoPath = mPathlist.get(mPosition);
						title = (TextView) findViewById(R.id.video_name);
						title.setSelected(true);
						title.setText(videoPath.substring(videoPath
								.lastIndexOf("/") + 1, videoPath
								.lastIndexOf(".")));

						showMessage(getResources()
								.getText(R.string.videoplay_play).toString());

						mShouldUpdateDuration = true;
						initHandler();
						play.setImageResource(R.drawable.play_pause);
						MP4Information tag = LightMP4Parser.parse(videoPath);
						videoWidth = tag.width;
						videoHeight = tag.height;
						lowerType = 0;
						setVideoLayout(videoWidth, videoHeight, true);
						playVideo();

						updateToRecentPlay = true;
						mMilisec = 0;
					}
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mLastClicked = System.currentTimeMillis();
				Handler handler = new ClickHandler();
				new Thread() {
					public void run() {
						try {
							sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m = new Message();
						m.what = isNext;
						handler.sendMessage(m);
					}
				}.start();
			}

			return true;
		}
	};

	/* Method for using in gesture... */
	public void play_pause() {
		// A duration of 0 or less means no prepared file, and the tap is ignored.
		if (_player.getDuration() > 0) {
			if (_player.isPlaying()) {
				showMessage(getResources().getText(R.string.videoplay_paused)
						.toString());
				play.setImageResource(R.drawable.play_play);

				// Records the pause point that saveConditionToConfig and onResume use.
				mPausedAt = _player.getCurrentPosition();
				_player.pause();
				mJustPause = true;
			} else {
				showMessage(getResources().getText(R.string.videoplay_play)
						.toString());
				play.setImageResource(R.drawable.play_pause);

				_player.start();
				// if paused then do nothing...
				if (!mJustPause)
					mMilisec = 0;
				mJustPause = false;
			}
		}
	}
	
	public void stop() {
		saveConditionToConfig();
		// The position is saved before stopPlayback releases the player.
		_player.stopPlayback();
		mMilisec = 0;
	}

	public void stop_and_back() {
		showMessage(getResources().getText(R.string.videoplay_exiting)
				.toString());
		stop();
		finish();
	}

	public void stop_and_finish() {
		showMessage(getResources().getText(R.string.videoplay_exiting)
				.toString());
		// -1 makes a later open of the same file start from the beginning, because SafeSeek skips
		// negative positions.
		SettingsAdapter.Config.update(this, "destroyat", "-1");
		_player.stopPlayback();
		mMilisec = 0;
		finish();
	}

	public void deletePlaying() {
		_player.stopPlayback();

		// Removes the current file from storage before closing.
		File d = new File(videoPath);
		d.delete();

		finish();
	}

	public void seek_to_begin() {
		if (_player.getDuration() > 0) {
			mMilisec = 0;
			showMessage(getResources().getText(R.string.videoplay_reset)
					.toString());
			_player.seekTo(0);
		}
	}

	public void switchMute(Context c) {
		// Mutes the whole music stream, not only this player; onDestroy clears the mute.
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		if (mIsMute) {
			showMessage(getResources().getText(R.string.videoplay_muteoff)
					.toString());
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mIsMute = false;
		} else {
			showMessage(getResources().getText(R.string.videoplay_muteon)
					.toString());
			am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			mIsMute = true;
		}
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads currentPosition back into mPausedAt.
		outState.putInt("currentPosition", _player.getCurrentPosition());
		outState.putBoolean("isPlaying", _player.isPlaying());
		super.onSaveInstanceState(outState);
	}

	public void onGestureCancel() {

	}

	public void onGestureDone(String gesture) {
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"pref_use_gestures_key", true)) {
			return;
		} else {
			// Exact matches are checked first, so "U" and "UL" do not take "URL", "URU" or "URD".
			// The "S" prefix is tested before the "UR" prefixes.
			if (gesture.equals("DR")) {
				stop_and_back();
			} else if (gesture.equals("UL")) {
				seek_to_begin();
			} else if (gesture.equals("U")) { // open the options menu
				Window w = this.getWindow();
				w.openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			} else if (gesture.equals("D")) {
				switchSeekBarDisplay();
			} else if (gesture.equals("UD")) {
				switchMute(this);
			} else if (gesture.startsWith("S")) {
				hideMessage();
				showMessage(getResources().getText(R.string.videoplay_play)
						.toString());
			} else if (gesture.startsWith("URL")) {
				switchOrientation(0);
			} else if (gesture.startsWith("URU")) {
				switchOrientation(1);
			} else if (gesture.startsWith("URD")) {
				switchOrientation(2);
			}
		}
	}

	private void showMessage(String message) {
		TextView _message = (TextView) findViewById(R.id.popup_message);
		_message.setText(message);
		if (_message != null)
			_message.setVisibility(View.VISIBLE);
		startMessageTimer();
	}

	/**
	 * Unlike showMessage, this starts no timer, so the text stays until hideMessage.
	 */
	private void showLastingMessage(String message) {
		TextView _message = (TextView) findViewById(R.id.popup_message);
		_message.setText(message);
		if (_message != null)
			_message.setVisibility(View.VISIBLE);
	}

	private void hideMessage() {
		TextView _message = (TextView) findViewById(R.id.popup_message);
		if (_message != null) {
			_message.setText("");
			_message.setVisibility(View.GONE);
		}
	}

	public void startMessageTimer() {
		try {
			// Schedules another task on the shared timer each time. A Timer that has been
			// cancelled throws IllegalStateException, which is swallowed, so that message is then
			// not auto-hidden.
			mMessageTimer.schedule(new DismissTimeTask(), 0, 777);
		} catch (IllegalStateException e) {
		}
	}

	public void updateMessageTimer() {
		try {
			// Cancelling drops every pending dismiss task at once; a cancelled Timer cannot take
			// new tasks, so a fresh one replaces it.
			mMessageTimer.cancel();
			mMessageTimer = new Timer();
			mHandler.sendEmptyMessage(0);
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void updateTimerView(CharSequence timerstring, int sliderprogress) {
		// The timerstring argument is ignored; the text is rebuilt from mMilisec.
		mTimerString = Tools.MSecToHMMSS(mMilisec, _player.getDuration());
		mSliderProgress = sliderprogress;
		mHandler.sendEmptyMessage(1);

	}

	public void startProgressTimer() {
		try {
			// A cancelled Timer cannot be reused, so restarting makes a new one, and ticks from an
			// earlier start never stack.
			mProgressTimer.cancel();
			mProgressTimer = new Timer();
			mProgressTimer.schedule(new PlaytimeUpdater(), 0, 1000);
		} catch (IllegalStateException e) {
		}
	}

	public void stopProgressTimer() {
		try {
			mProgressTimer.cancel();
		} catch (IllegalStateException e) {
		}
	}

	public void updateProgressTimer() {
		if (_player.isPlaying()) {
			if (needToRetryLayout) {
				setVideoLayout(0, 0, false);
			}

			// The position is estimated by adding 1000 per tick instead of being read from the
			// player.
			mMilisec += 1000;
			mInfo.setCurrentPosition(mMilisec);
			
			// From 0, the second tick (2000) passes this test, so a file is recorded after about
			// one second of play.
			if (updateToRecentPlay && mMilisec > 1000) {
				updatedRecentPlayed();
				updateToRecentPlay = false;
			}
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_videoplay, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_share:

			// Saves the position and pauses before the chooser covers the activity.
			onPause();
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			// Shares the file itself as a file URI with type video/mp4; a toast reports when no
			// app can take it.
			Uri u = Uri.parse("file://" + videoPath);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"The email subject text");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, u);
			intent.setType("video/mp4");
			try {
				startActivity(Intent.createChooser(intent, getResources()
						.getText(R.string.videoshare).toString()));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}

			return true;

		default:
			return false;
		}
	}

	public void play() {
		if (!_player.isPlaying()) {
			showMessage(getResources().getText(R.string.videoplay_play)
					.toString());
			// if paused then do nothing...
			if (!mJustPause)
				mMilisec = 0;
			mJustPause = false;
			_player.start();
		}
	}

	public void pause() {
		if (_player.isPlaying()) {
			showMessage(getResources().getText(R.string.videoplay_pause)
					.toString());
			_player.pause();
			mJustPause = true;
		}
	}

	public void shift(int base, int shift) {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"pref_use_gestures_key", true)) {
			// Seeks relative to the tracked position; base is the reference for the shown offset.
			// For pos 60000, shift 5000 and base 60000, it seeks to 65000 and shows an offset of
			// 5000 with '+'. The '+' is dropped when the offset is negative.
			int pos = mMilisec;
			String s = "+";
			if (pos + shift - base < 0) {
				s = "";
			}
			showLastingMessage(getResources().getText(R.string.videoplay_seekto).toString()
					+ Tools.MSecToHMMSS(pos + shift, _player.getDuration())
					+ " (" + s + Tools.MSecToMMSS(pos + shift - base) + ")");
			_player.seekTo(pos + shift);
		}
	}

	public int getCurrentPosition() {
		// Returns the tracked counter, not the player's own position.
		return mMilisec;
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		boolean what_to_do = false;
		switch (what) {

		default:

		}
		// Returning false leaves the error to VideoView's own handling.
		return what_to_do;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		decideOrientation();
    }

	private void updatedRecentPlayed() {
			// Records the file and the whole playlist, then stores the parent directory and
			// "lastfile"; playVideo and onResume compare against "lastfile" to decide whether to
			// resume.
			RecentlyController.updateRecentPlayed(c, videoPath);
			RecentlyController.updateLastPlaylist(c, mPathlist, "last_playlist_video");
		
		SettingsAdapter.Config.update(c, "lastdir",
				new File(videoPath).getParent());
		SettingsAdapter.Config.update(c, "lastfile", videoPath);
	}
	
	private ImageView fullScreen;
	/**
	 * Once bound, it pauses the other playback service if that service is playing, but only while
	 * Utils.sService is set.
	 */
	private static ServiceConnection music_stopper = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			IMediaPlaybackService mService = IMediaPlaybackService.Stub.asInterface(obj);
			if (Utils.sService != null) {
				try {
					if (mService.isPlaying())
						// pause the external player
						mService.pause();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		public void onServiceDisconnected(ComponentName classname) {

		}
	};
	
	/**
	 * Seeks only after the player reports it is playing: it polls every 50 ms, seeks, then cancels
	 * its timer. Negative positions are never scheduled, and the resume message appears only on a
	 * fresh start with a positive position.
	 */
	class SafeSeek {
		Timer timer = new Timer();
		
		SafeSeek(final VideoView v, final int seekTo) {
			try {
				if (seekTo >= 0) {
					// using mJustPause to distinguish from creating...
					if (!mJustPause && seekTo > 0) {
						showMessage(getResources()
								.getText(R.string.videoplay_resume).toString());
					}
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (v.isPlaying()) {
								v.seekTo(seekTo);
								timer.cancel();
							}
						}
					}, 0, 50);
				}
			} catch(IllegalStateException e) {
				// Hides the resume message when scheduling fails.
				hideMessage();
			}
			
		}
	}
}
