/*
 * Full-screen music player screen that binds to a playback service, hands it either a named
 * playlist or the single launched file, and mirrors the service's state in its views. Control runs
 * from launch(), which stores the file path in static state and starts the activity, through
 * onCreate binding the service, to MusicServiceConnection.onServiceConnected, which sets the
 * playlist and calls startPlayback. A self-rescheduling REFRESH message on mHandler redraws the
 * clock and progress bar while the activity is started. Service broadcasts trigger
 * updateTrackInfo, which loads titles, lyric and URL side files, and album art through an on-disk
 * cache. Touch listeners drive prev, pause, next and seek, and the options menu opens a web link,
 * toggles lyrics, sets the ringtone or adds the song to a MediaStore playlist.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.nemoplayer.mediainfo.ID3Decoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.taltalix.ro.common.Tools;

/**
 * Acts as its own long-click listener for the track and album titles (search) and as the
 * GestureDetector listener for flings on the window.
 */
public class MusicPlayActivity extends Activity implements
		OnLongClickListener, OnGestureListener {

	/**
	 * Message code for mHandler that shows the service error dialog; it shares the value 2 with
	 * isBack, but the two go to different handlers.
	 */
	private static final int QUIT = 2;
	/**
	 * Song paths from the "list" extra; read only when mPlaylistName is non-null.
	 */
	private ArrayList<String> mPlaylistArray;

	/**
	 * Static receiver registered by registerMount; it handles only ACTION_MEDIA_UNMOUNTED, setting
	 * the static isFinishing flag and finishing the instance most recently stored in act. Mounted
	 * events match the filter but are ignored.
	 */
	private static final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				isFinishing = true;
				act.finish();
			}
		}
	};
	/**
	 * Message codes for ClickHandler, each naming which button image to put back after release.
	 */
	private static final int isReturn = 1;
	private static final int isBack = 2;
	private static final int isNext = 3;
	/**
	 * Return button: on press it swaps in the pressed image for the current orientation and
	 * records the raw position. On release it finishes only if the finger moved less than
	 * TOUCH_FAULT_LIMIT on both axes, so a drag off the button does not count as a tap.
	 */
	View.OnTouchListener return_back = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (orien == 1)
					return_button
							.setImageResource(R.drawable.video_play_return);
				else
					return_button.setImageResource(R.drawable.return_drawable_down);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)
					finish();
			}
			// This runs on every release, tap or drag, so the pressed image is always put back.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// restore the button image shortly after release
				Handler handler = new MusicPlayActivity.ClickHandler();
				Thread th = new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m = new Message();
						m.what = isReturn;
						handler.sendMessage(m);
					}
				};
				th.start();
			}
			return true;
		}

	};
	/**
	 * Puts back button images after release: the return image for the current orientation, or
	 * hides the highlight overlay of the prev or next button.
	 */
	class ClickHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case isReturn:
				if (orien == 1)
					return_button
							.setImageResource(R.drawable.video_play_return_close);
				else
					return_button.setImageResource(R.drawable.return_drawable);
				break;
			case isBack:
				mPrevView_light.setVisibility(View.INVISIBLE);
				break;
			case isNext:
				mNextView_light.setVisibility(View.INVISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs 2000 ms after onPause. It drops the layout background drawable, clearing its callback
	 * first, unless Utils.getPage() is SERIAL_NUM again, meaning this page was resumed within the
	 * delay. onResume reloads the background whenever it is null.
	 */
	class CBackgroundHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if ((Utils.getPage() != SERIAL_NUM) && (al.getBackground() != null)){
				al.getBackground().setCallback(null);
				al.setBackgroundDrawable(null);
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Page id written by onResume through Utils.setPage and compared in CBackgroundHandler.
	 */
	private final int SERIAL_NUM = 5;
	/**
	 * Assigned once in the constructor; carries both the REFRESH loop and the QUIT dialog.
	 */
	private final Handler mHandler;
	private static final int REFRESH = 1;
	/**
	 * Static so the lyric panel state carries over to later instances; launch resets it to false,
	 * and openLyric applies it after each track change.
	 */
	private static boolean isLyricOpen = false;
	private TextView _CurrentTime;
	private TextView _TotalTime;
	private TextView _TrackName;
	private TextView _AlbumName;
	private ImageView _AlbumImage;
	private TextView _lyric;
	private ProgressBar mProgress;
	/**
	 * Null until the service connects; each caller checks it or catches the failure.
	 */
	private IMediaPlaybackService mService = null;
	private ImageView mPrevView;
	private ImageView mPrevView_light;
	private ImageView mPauseView;
	private ImageView mNextView;
	private ImageView mNextView_light;
	private ImageView mShuffleView;
	private ImageView mRepeatView;
	private ImageView return_button;
	private ImageView seekImg;
	private Toast mToast;
	private boolean paused;
	/**
	 * Time of the last applied seek-bar seek. Drags apply at most one seek per 250 ms.
	 */
	private long mLastSeekEventTime;
	/**
	 * -1 means show the service position. Any other value is shown by refreshNow instead, for
	 * example while the seek bar is dragged.
	 */
	private long mPosOverride = -1;
	private boolean mRelaunchAfterConfigChange;
	private Menu mMenu;
	private static int mSongIndex = 0;
	private static ArrayList<String> mSongPath;
	/**
	 * Instance that the static unmount receiver finishes; set in onCreate.
	 */
	private static Activity act;
	/**
	 * Static path of the file to play. launch sets it, onDestroy overwrites it with the service's
	 * current path, and startPlayback prefers it over the intent Uri.
	 */
	private static String fpath;
	private static boolean isFinishing = false;
	private AbsoluteLayout al;
	/**
	 * Slope limit for the lyric swipe. It holds tan(30°), about 0.577, so a swipe may rise at most
	 * about 30 degrees from horizontal.
	 */
	private final double TANGENT_15 = Math.tan(Math.toRadians(30));
	/**
	 * 1 when the display rotation at creation is ROTATION_90, else 0. It picks landscape images
	 * and decides whether titles and mode buttons hide while lyrics show.
	 */
	private int orien=0;
	private String mPlaylistName;

	/**
	 * On connect, passes the playlist to the service, starts playback, and keeps the screen only
	 * if the service then reports a track.
	 */
	class MusicServiceConnection implements ServiceConnection {

		public void onServiceDisconnected(ComponentName classname) {
		}

		public void onServiceConnected(ComponentName classname, IBinder obj) {
			// Stores the binder proxy and also seeds Utils.sService when it has none yet.
			mService = IMediaPlaybackService.Stub.asInterface(obj);
			if (Utils.sService == null)
				Utils.sService = mService;
			try {
				if (mPlaylistName != null) {
					String[] list = new String[mPlaylistArray.size()];
					mService.setPlaylist(mPlaylistName,
							mPlaylistArray.toArray(list));
				} else {
					// without a playlist, play the single launched file
					try {
						// An existing service playlist is kept. The single file replaces it only
						// when none is returned, and the same fallback runs if the check throws
						// NullPointerException.
						if (mService.getPlaylist() == null) {
							String[] list = { fpath };
							mService.setPlaylist("", list);
						}
					} catch (NullPointerException e) {
						String[] list = { fpath };
						mService.setPlaylist("", list);
					}
				}
				startPlayback();
				// Any of an audio id of 0 or more, playing, or a path means a track is loaded.
				// Otherwise, or on RemoteException, control falls through: it opens MainActivity
				// when there is no data Uri, then finishes.
				if (mService.getAudioId() >= 0 || mService.isPlaying()
						|| mService.getPath() != null) {
					setPauseButtonImage();
					return;
				}
			} catch (RemoteException ex) {
			}
			if (getIntent().getData() == null) {
				Intent intent = new Intent(MusicPlayActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}



	private MusicServiceConnection osc = new MusicServiceConnection();
	private static final String LOGTAG = "MeridianPlayer MusicPlayActivity";
	/**
	 * Drags on the progress bar seek the service, throttled to one seek per 250 ms; the override
	 * clears when the drag ends.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			mLastSeekEventTime = 0;
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			if (mService == null || !fromuser) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			if ((now - mLastSeekEventTime) > 250) {
				mLastSeekEventTime = now;
				// Progress runs 0..1000, so this maps it to milliseconds; for example, a 240000 ms
				// track at progress 250 gives 60000 ms.
				mPosOverride = mDuration * progress / 1000;
				try {
					mService.seek(mPosOverride);
				} catch (RemoteException ex) {
				}
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// Clearing the override lets refreshNow go back to the service position.
			mPosOverride = -1;
		}
	};

	private View.OnClickListener mShuffleListener = new View.OnClickListener() {
		public void onClick(View v) {
			toggleShuffle();
		}
	};

	private View.OnClickListener mRepeatListener = new View.OnClickListener() {
		public void onClick(View v) {
			cycleRepeat();
		}
	};

	/**
	 * Toggles play and pause only on a tap, using the same movement limit as the return button.
	 */
	private View.OnTouchListener mPauseListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)
					doPauseResume();
			}
			return true;
		}
	};
	/**
	 * Previous button: the highlight overlay shows on press, the tap test runs on release, and the
	 * overlay hides 300 ms later through isBack.
	 */
	private View.OnTouchListener mPrevListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mPrevView_light.setVisibility(View.VISIBLE);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& mService != null) {
					try {
						// restart the current song unless it has just begun
						if (mService.position() < 2000) {
							mService.prev();
						} else {
							mService.seek(0);
							mService.play();
						}
					} catch (RemoteException ex) {
					}
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Handler handler = new MusicPlayActivity.ClickHandler();
				Thread th = new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m = new Message();
						m.what = isBack;
						handler.sendMessage(m);
					}
				};
				th.start();
			}
			return true;
		}

	};
	/**
	 * Next button: same highlight and tap handling as previous, then next() on the service; the
	 * overlay hides through isNext.
	 */
	private View.OnTouchListener mNextListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mNextView_light.setVisibility(View.VISIBLE);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& mService != null) {
					try {
						mService.next();
					} catch (RemoteException ex) {
					}
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Handler handler = new MusicPlayActivity.ClickHandler();
				Thread th = new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m = new Message();
						m.what = isNext;
						handler.sendMessage(m);
					}
				};
				th.start();
			}
			return true;
		}

	};

	/**
	 * Track length in ms, set in updateTrackInfo. A value of 0 or less makes refreshNow skip the
	 * time and progress update.
	 */
	private long mDuration;
	/**
	 * Album id whose art was last shown; -1 until the first track. Art reloads only when the id
	 * changes or is 0.
	 */
	private int prevAlbumID = -1;
	/**
	 * Registered in onStart and unregistered in onStop. A metadata change reloads all track info
	 * and restarts the refresh loop after 1 ms; the other two actions only redraw the pause
	 * button.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MusicPlaybackService.META_CHANGED)) {
				updateTrackInfo();
				setPauseButtonImage();
				queueNextRefresh(1);
			} else if (action.equals(MusicPlaybackService.PLAYBACK_COMPLETE)) {
				setPauseButtonImage();
			} else if (action.equals(MusicPlaybackService.PLAYSTATE_CHANGED)) {
				setPauseButtonImage();
			}
		}
	};

	/**
	 * Plays one file with no playlist; mPlaylistName stays null, so the connection sets a one-item
	 * list.
	 */
	public static void launch(Context ctx, String filepath) {
		launch(ctx, filepath, null, null);
	}
	
	/**
	 * Resets the static lyric flag and song index, normalises the path, stores it in fpath, and
	 * starts the activity. FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context.
	 */
	public static void launch(Context ctx, String filepath, String playlistname,
			ArrayList<String> playlist) {
		isLyricOpen = false;

		mSongPath = playlist;
		mSongIndex = 0;
		// The rename on disk uses names with parseRegex matches removed, while the path kept
		// afterwards only swaps the character and keeps those matches.
		if (filepath.contains("#")) {
			// rename the file so that its path holds a full-width '#' instead
			File newFile = new File(filepath.replace('#', '＃').replaceAll(NemoNumber.parseRegex,""));
			File oldFile = new File(filepath.replaceAll(NemoNumber.parseRegex,""));
			oldFile.renameTo(newFile);
			filepath = filepath.replace('#', '＃');
		}
		// Only the path text changes, not the file: "/sdcard/a.MID" becomes "/sdcard/a.mid". A
		// lower-case or mixed-case suffix is left as is.
		if (filepath.endsWith(".MID")) {
			filepath = filepath.substring(0, filepath.lastIndexOf("."))
					+ ".mid";
		}

		fpath = filepath;
		Intent i = new Intent(ctx, MusicPlayActivity.class);
		i.setData(Uri.fromFile(new File(filepath)));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The extras are added only with a playlist name; onCreate checks for "listname" before
		// reading both.
		if (playlistname != null) {
			i.putExtra("listname", playlistname);
			i.putExtra("list", playlist);
		}

		ctx.startActivity(i);
	}

	public MusicPlayActivity() {

		// REFRESH redraws, then reschedules itself with the delay refreshNow returns, which forms
		// the refresh loop. QUIT shows a non-cancelable dialog whose button finishes the activity.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH:
					long next = refreshNow();
					queueNextRefresh(next);
					break;
				case QUIT:
					new AlertDialog.Builder(MusicPlayActivity.this)
							.setTitle(R.string.service_start_error_title)
							.setMessage(R.string.service_start_error_msg)
							.setPositiveButton(
									R.string.service_start_error_button,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).setCancelable(false).show();
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState); 
			// Orientation is read once here; later rotations do not update orien in this instance.
			int initOrien = getWindowManager().getDefaultDisplay().getOrientation();
			if(initOrien==Surface.ROTATION_90)
				orien=1;
			// Registers the mount receiver here; onDestroy unregisters it.
			act = this;
			registerMount(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			gestureScanner = new GestureDetector(this);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.music_playview);
			initView();
			Intent i = getIntent();
			if (i.hasExtra("listname")) {
				mPlaylistName = i.getExtras().getString("listname");
				mPlaylistArray = i.getExtras().getStringArrayList("list");
			}
			// When binding fails, QUIT is posted so the error dialog shows once the message loop
			// runs.
			if (!Utils.bindToService(this, osc))
				mHandler.sendEmptyMessage(QUIT);
		} catch (OutOfMemoryError OOME) {
			// Running out of memory while building the screen ends the activity.
			OOME.printStackTrace();
			finish();
		}
	}

	@Override
	public void onStop() {
		// Setting paused stops queueNextRefresh from scheduling, and removing REFRESH drops the
		// pending tick, so the loop ends until onStart.
		paused = true;
		mHandler.removeMessages(REFRESH);
		unregisterReceiver(mStatusListener);
		super.onStop();
	}

	public static void registerMount(Context c) {
		// The file scheme is needed for this filter to match, because media mount broadcasts carry
		// a file data Uri.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		c.registerReceiver(broadcastRec, intentFilter);
	}

	@Override
	public void onStart() {
		// Registers the status receiver and starts the refresh loop at once. If no path is known
		// or the activity is finishing, it also opens MainActivity.
		super.onStart();
		paused = false;

		IntentFilter f = new IntentFilter();
		f.addAction(MusicPlaybackService.PLAYSTATE_CHANGED);
		f.addAction(MusicPlaybackService.META_CHANGED);
		f.addAction(MusicPlaybackService.PLAYBACK_COMPLETE);
		registerReceiver(mStatusListener, new IntentFilter(f));

		long next = refreshNow();
		queueNextRefresh(next);

		// Here isFinishing() is the Activity method, not the static field of the same name set by
		// the unmount receiver.
		if (fpath == null || isFinishing()) {
			 Intent mainIntent = new Intent(this, MainActivity.class);
			 startActivity(mainIntent);
			 }
	}

	@Override
	public void onDestroy() {
		try {
			if (mService.getPath() != null)
				fpath = mService.getPath();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException NPE) {
			NPE.printStackTrace();
		}
		Utils.unbindFromService(this);
		unregisterReceiver(broadcastRec);
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only replaces the intent; later getIntent() calls in startPlayback and
		// onServiceConnected see the new data.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		// Marks this page as shown so a pending CBackgroundHandler keeps the background. The
		// background is reloaded only if it was cleared, as portrait or landscape by orien.
		Utils.setPage(SERIAL_NUM);
		if(al.getBackground()==null)
		if(orien==0)
			al.setBackgroundResource(R.drawable.music_playview_background);
		else
			al.setBackgroundResource(R.drawable.music_playview_back_land);
		
		super.onResume();
		updateTrackInfo();
		setPauseButtonImage();
	}

	/**
	 * The 2000 ms delay lets a quick return to this page keep its background; only a longer
	 * absence frees it.
	 */
	public void onPause() {
		// release the background a while after leaving, unless this page is shown again
		Handler handler = new CBackgroundHandler();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message m = new Message();
				handler.sendMessage(m);
			}
		}.start();
		super.onPause();
	}

	/**
	 * Finds every view and attaches the listeners; it must run after setContentView and before any
	 * refresh, since the others use these fields without checks.
	 */
	private void initView() {
		al = (AbsoluteLayout) findViewById(R.id.AbsoluteLayout01);
		_CurrentTime = (TextView) findViewById(R.id.timenow);
		_TotalTime = (TextView) findViewById(R.id.TextView01);
		mProgress = (ProgressBar) findViewById(android.R.id.progress);

		_TrackName = ((TextView) findViewById(R.id.song));
		_AlbumName = ((TextView) findViewById(R.id.album));
		_AlbumImage = (ImageView) findViewById(R.id.albumpic);

		_TrackName.setSelected(true);
		_AlbumName.setSelected(true);
		_TrackName.setOnLongClickListener(this);
		_AlbumName.setOnLongClickListener(this);

		mPrevView = (ImageView) findViewById(R.id.back);
		mPrevView.setOnTouchListener(mPrevListener);

		mPauseView = (ImageView) findViewById(R.id.pause);
		mPauseView.requestFocus();
		mPauseView.setOnTouchListener(mPauseListener);

		mNextView = (ImageView) findViewById(R.id.next);
		mNextView.setOnTouchListener(mNextListener);
		seekImg = (ImageView) findViewById(R.id.seekimg);
		// Each touch event on the seek image, not only the tap, seeks. For example, a duration of
		// 200000 ms, left 40, width 400 and raw x 240 give (240-40)/400 = 0.5, so 100000 ms.
		// Returning false leaves the event unconsumed.
		seekImg.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// seek to the position matching the touched point on the bar
				mPosOverride = (long) (mDuration * ((event.getRawX() - v
						.getLeft()) / v.getWidth()));
				try {
					if (mService != null)
						mService.seek(mPosOverride);
				} catch (RemoteException ex) {
				}
				// The override is cleared at once, so the next refresh shows the service position.
				mPosOverride = -1;

				return false;
			}

		});
		mPrevView_light = (ImageView) findViewById(R.id.back_light);
		mNextView_light = (ImageView) findViewById(R.id.next_light);

		mShuffleView = (ImageView) findViewById(R.id.randomclose);
		mShuffleView.setOnClickListener(mShuffleListener);

		mRepeatView = (ImageView) findViewById(R.id.repeatclose);
		mRepeatView.setOnClickListener(mRepeatListener);
		_lyric = (TextView) findViewById(R.id.lyric);
		_lyric.setBackgroundColor(Color.TRANSPARENT);
		_lyric.setVisibility(View.INVISIBLE);
		scroll = (ScrollView) findViewById(R.id.ScrollView01);
		scroll.setVisibility(View.INVISIBLE);
		_lyric.setOnTouchListener(lyricGesture);
		scroll.setOnTouchListener(lyricGesture);

		return_button = (ImageView) findViewById(R.id.return_button);
		return_button.setOnTouchListener(return_back);
		// Drags are hooked only when the progress view is a SeekBar. The max of 1000 makes
		// progress a per-mille of the duration.
		if (mProgress instanceof SeekBar) {
			SeekBar seeker = (SeekBar) mProgress;
			seeker.setOnSeekBarChangeListener(mSeekListener);
		}
		mProgress.setMax(1000);
	}

	/**
	 * Opens a chooser for ACTION_SEARCH with the album or track text as query, titled with
	 * R.string.mediasearch formatted with that text.
	 */
	public boolean onLongClick(View view) {
		CharSequence title = null;
		String query = "";

		CharSequence album = _AlbumName.getText();
		CharSequence song = _TrackName.getText();

		// Long clicks are matched against the two title views. Any other view is
		// consumed without a search.
		if (view.equals(_AlbumName)) {
			title = album;
			query = album.toString();
		} else if (view.equals(_TrackName)) {
			title = song;
			query = song.toString();
		} else {
			return true;
		}

		title = getString(R.string.mediasearch, title);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEARCH);
		i.putExtra(SearchManager.QUERY, query);
		startActivity(Intent.createChooser(i, title));
		return true;
	}

	/**
	 * After toggling, it redraws the clock and pause image at once rather than waiting for the
	 * next tick or broadcast.
	 */
	private void doPauseResume() {
		try {
			if (mService != null) {
				if (mService.isPlaying()) {
					mService.pause();
				} else {
					// reopen the file when playback has reached the end
					if (mService.duration() == mService.position()) {
						mService.openfile(mService.getPath());
					}
					mService.play();
				}
				refreshNow();
				setPauseButtonImage();
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Returns the delay in ms until the next refresh. With position 12345, remaining is 1000 - 345
	 * = 655, so the next tick lands on the next whole second. When paused it returns 500 and flips
	 * the time visibility each tick, so the time blinks once per second.
	 */
	private long refreshNow() {
		long remaining = 500;
		if (mService == null)
			return remaining;
		try {
			long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
			remaining = 1000 - (pos % 1000);
			if ((pos >= 0) && (mDuration > 0)) {
				_CurrentTime.setText(Tools.MSecToMMMSS((int) pos));

				if (mService.isPlaying()) {
					_CurrentTime.setVisibility(View.VISIBLE);
				} else {
					// blink the current time while paused
					int vis = _CurrentTime.getVisibility();
					_CurrentTime
							.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
									: View.INVISIBLE);
					remaining = 500;

				}

				// For example, 60000 ms of a 240000 ms track gives progress 250 of 1000.
				mProgress.setProgress((int) (1000 * pos / mDuration));
			} else {

				// No position or length (e.g. a track not loaded yet): the next refresh comes in
				// 500 ms.
				remaining = 500;
			}
		} catch (RemoteException ex) {
			remaining = 500;
		}
		return remaining;
	}

	/**
	 * Repeat modes 0, 1 and 2 each pick an image; any other value leaves the image unchanged.
	 */
	private void setRepeatButtonImage() {
		try {
			switch (mService.getRepeatMode()) {
			case 0:
				mRepeatView.setImageResource(R.drawable.play_repeat_off);
				break;
			case 1:
				mRepeatView.setImageResource(R.drawable.play_repeat_open);
				break;
			case 2:
				mRepeatView.setImageResource(R.drawable.play_repeat_all);
				break;
			default:
				break;
			}
		} catch (RemoteException ex) {
		}
	}

	/**
	 * Mode 0 shows the off image; every other value shows the on image.
	 */
	private void setShuffleButtonImage() {
		try {
			switch (mService.getShuffleMode()) {
			case 0:
				mShuffleView.setImageResource(R.drawable.play_random);
				break;
			default:
				mShuffleView.setImageResource(R.drawable.play_random_open);
				break;
			}
		} catch (RemoteException ex) {
		}
	}

	private void setPauseButtonImage() {
		try {
			if ((mService != null) && (mService.isPlaying())) {
				mPauseView.setImageResource(R.drawable.play_pause);
			} else {
				mPauseView.setImageResource(R.drawable.play_play);
			}
		} catch (RemoteException ex) {
		}
	}

	private ScrollView scroll;
	private void toggleShuffle() {
		if (mService == null) {
			return;
		}
		try {
			// shuffle modes: 0 off, 1 and 2 on; repeat modes: 0 none, 1 current, 2 all
			int shuffle = mService.getShuffleMode();
			if (shuffle == 0) {
				mService.setShuffleMode(1);
				if (mService.getRepeatMode() == 1) {
					mService.setRepeatMode(2);
					setRepeatButtonImage();
				}
				showToast(R.string.shuffle_on_notify);
			} else if (shuffle == 1 || shuffle == 2) {
				mService.setShuffleMode(0);
				showToast(R.string.shuffle_off_notify);
			} else {
				Log.e(LOGTAG, "Invalid shuffle mode: " + shuffle);
			}
			setShuffleButtonImage();
		} catch (RemoteException ex) {
		}
	}

	private void cycleRepeat() {
		if (mService == null) {
			return;
		}
		try {
			// cycles none -> all -> current -> none
			int mode = mService.getRepeatMode();
			if (mode == 0) {
				mService.setRepeatMode(2);
				showToast(R.string.repeat_all_notify);
			} else if (mode == 2) {
				mService.setRepeatMode(1);
				if (mService.getShuffleMode() != 0) {
					mService.setShuffleMode(0);
					setShuffleButtonImage();
				}
				showToast(R.string.repeat_one_notify);
			} else {
				mService.setRepeatMode(0);
				showToast(R.string.repeat_none_notify);
			}
			setRepeatButtonImage();
		} catch (RemoteException ex) {
		}
	}

	/**
	 * obtainMessage does not enqueue, so removing REFRESH first and then sending leaves exactly
	 * one tick queued. While paused, nothing is scheduled.
	 */
	private void queueNextRefresh(long delay) {
		if (!paused) {
			Message msg = mHandler.obtainMessage(REFRESH);
			mHandler.removeMessages(REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Album art cache keyed by album id, holding the art path and a second field from the AlbumArt
	 * file; loaded once per instance.
	 */
	private HashMap<Integer, String[]> hm;

	/**
	 * Closes an open menu, finishes if the service has no path, writes the URL and lyric side
	 * files, applies the lyric panel state, redraws the mode buttons, titles and duration, then
	 * loads the album art.
	 */
	private void updateTrackInfo() {
		if (mMenu != null)
			mMenu.close();
		if (mService == null) {
			return;
		}
		try {
			String path = mService.getPath();
			
			if (path == null) {
				finish();
				return;
			}
			// Called here for their side effect of writing the side files; the returned flags are
			// only used by onPrepareOptionsMenu.
			setURL(path);
			setLyric(path);
			openLyric();
			setRepeatButtonImage();
			setShuffleButtonImage();

			_AlbumName.setText(mService.getAlbumName());
			_AlbumName.forceLayout();

			_TrackName.setText(mService.getTrackName());
			_TrackName.forceLayout();

			mDuration = mService.duration();
			_TotalTime.setText(Tools.MSecToMMMSS((int) mDuration));
			// A line "12|/sdcard/cover.jpg|x" stores key 12 with {"/sdcard/cover.jpg", "x"}. hm is
			// assigned before the file opens, so a missing file leaves an empty map.
			if (hm == null) {
				// album art cache: one "albumId|artPath|value" line per album
				hm = new HashMap<Integer, String[]>();
				String temp;
				String[] t;
				BufferedReader br = new BufferedReader(new FileReader(
						getFilesDir().getPath() + "/" + "AlbumArt"), 8192);
				temp = br.readLine();
				while (temp != null) {
					t = temp.split("\\|");
					hm.put(Integer.parseInt(t[0]), new String[] { t[1], t[2] });
					temp = br.readLine();
				}
				br.close();
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory while reading deletes the cache file. hm keeps the entries
			// already read and is not reloaded in this instance.
			File file = new File(getFilesDir().getPath() + "/" + "AlbumArt");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// An id of -1 means no album and shows the default picture. An id of 0 is reloaded on
			// every call.
			int nowID = mService.getAlbumId();
			if (nowID != -1) {
				boolean needFixAlbum = false;
				if (prevAlbumID != nowID || nowID == 0) {
					prevAlbumID = nowID;
					int albumID = nowID;
					// Art needs a fresh lookup when the id is not cached, and also when the cached
					// path is missing or does not decode.
					if(!hm.containsKey(albumID)){
						needFixAlbum = true;
					}
					try {
						if (mService == null)
							_AlbumImage.setImageResource(R.drawable.play_defaultpic);
						if (mService != null
								&& hm.containsKey(albumID)) {
							Bitmap bmp = null;
							try {
								if (new File(hm.get(albumID)[0]).exists()) {
									bmp = Utils.getScaledImage(hm.get(albumID)[0], NemoNumber.BIG_COVER_WIDTH, NemoNumber.BIG_COVER_HEIGHT,false,0);
								}
								if (bmp == null) {
									needFixAlbum = true;
								} else {
									_AlbumImage.setImageBitmap(bmp);
								}
							} catch (OutOfMemoryError OOME) {
								_AlbumImage
										.setImageResource(R.drawable.play_defaultpic);
								OOME.printStackTrace();
							} catch (Exception e) {
								_AlbumImage
										.setImageResource(R.drawable.play_defaultpic);
								e.printStackTrace();
							}
						}
						if (mService != null && needFixAlbum) {
							// art missing from the cache: look it up again and store it
							String[] albumResult = WatchdogService
									.readCover(this, getContentResolver(),
											albumID, mService.getPath(),
											getFilesDir().getPath() + "/"
													+ "AlbumArt", hm);
							hm.put(albumID, albumResult);
							Bitmap bmp = null;
							if (!NemoNumber.NoAlbumArt.equals(albumResult[0])) {
								bmp = Utils.getScaledImage(albumResult[0], NemoNumber.BIG_COVER_WIDTH, NemoNumber.BIG_COVER_HEIGHT,false,0);
							}
							if (bmp != null) {
						
								_AlbumImage.setImageBitmap(bmp);
							}else {
								_AlbumImage
										.setImageResource(R.drawable.play_defaultpic);
							}

						}

					} catch (Exception ee) {
						ee.printStackTrace();
					}
				

				}
			} else {
				_AlbumImage.setImageResource(R.drawable.play_defaultpic);

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Picks the file name as fpath if set, else the Uri path for file Uris, else the whole Uri
	 * string. If the service already holds that path, it only reopens it. Otherwise it stops,
	 * opens and plays, and in both cases it redraws and restarts the refresh loop.
	 */
	private void startPlayback() {

		if (mService == null) {
			return;
		}
		Intent intent = getIntent();
		Uri uri = intent.getData();
		String filename;

		// A missing or empty Uri skips opening, but track info and the refresh loop still update.
		if (uri != null && uri.toString().length() > 0) {
			String scheme = uri.getScheme();

			if (fpath != null)
				filename = fpath;
			else if (scheme.equals("file")) {

				filename = uri.getPath();
			} else {
				filename = uri.toString();
			}

			try {
				if (!mRelaunchAfterConfigChange) {
					boolean exists = false;
					if (mService.getPath() != null)
						if (mService.getPath().equals(filename)) {
							exists = true;
							mService.openfile(filename);
						}
					if (!exists) {
						mService.stop();
						mService.openfile(filename);
						mService.play();
					}
				}
			} catch (Exception ex) {
				Log.d("MediaPlaybackActivity", "couldn't start playback: " + ex);
			}
		}
		updateTrackInfo();
		long next = refreshNow();
		queueNextRefresh(next);
	}

	/**
	 * One Toast is reused, so rapid presses replace its text instead of queueing several toasts.
	 */
	private void showToast(int resid) {
		if (mToast == null) {
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(resid);
		mToast.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Kept so updateTrackInfo can close the menu when the track changes.
		mMenu = menu;

		getMenuInflater().inflate(R.menu.menu_musicplay, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String pathAudio;
		try {
			pathAudio = mService == null ? null : mService.getPath();
			if (pathAudio == null) {
				showToast(R.string.no_songs);
				return false;
			}
		} catch (RemoteException e) {
			showToast(R.string.no_songs);
			return false;
		}
		if (setURL(pathAudio)) {
			menu.findItem(R.id.menu_web).setVisible(true);
		} else {
			menu.findItem(R.id.menu_web).setVisible(false);
		}
		if (setLyric(pathAudio)) {
			menu.findItem(R.id.menu_lyric).setVisible(true);
		} else {
			menu.findItem(R.id.menu_lyric).setVisible(false);
		}
		if(_lyric.getVisibility() == View.VISIBLE)
			menu.findItem(R.id.menu_lyric).setTitle(getString(R.string.show_cover));
		else
			menu.findItem(R.id.menu_lyric).setTitle(getString(R.string.show_lyrics));
		return true;
	}

	// Writes the ID3 URL next to the song when present; true if a URL file exists.
	private boolean setURL(String pathAudio) {
		boolean isURL = false;
		try {
			// For "/m/a.mp3" this checks "/m/a_url.txt" and the folder-wide "/m/Url.txt". A path
			// without '.' makes substring throw, and the catch returns false.
			String pathURL = pathAudio.substring(0, pathAudio.lastIndexOf("."))
					+ "_url.txt";
			File fileURLs = new File(pathAudio.substring(0,
					pathAudio.lastIndexOf("/"))
					+ "/Url.txt");
			File fileURL = new File(pathURL);
			ID3Decoder id3Decoder = new ID3Decoder(pathAudio);
			String strUrl = id3Decoder.getURL();
			if (strUrl != null) {
				writeStringToFile(strUrl, pathURL);
				fileURL = new File(pathURL);
			}
			if (fileURLs.exists() || fileURL.exists()) {
				isURL = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isURL = false;
		}
		return isURL;
	}

	// Writes the ID3 lyrics next to the song when present; true if a lyrics file exists.
	private boolean setLyric(String pathAudio) {
		boolean isLyric = false;
		try {
			// For "/m/a.mp3" the lyric file is "/m/a_lyrics.txt"; an ID3 lyric overwrites it on
			// each call.
			String pathLyric = pathAudio.substring(0,
					pathAudio.lastIndexOf("."))
					+ "_lyrics.txt";
			File fileLyric = new File(pathLyric);
			ID3Decoder id3Decoder = new ID3Decoder(pathAudio);
			String strLyric = id3Decoder.getLyric();
			if (strLyric != null) {
				writeStringToFile(strLyric, pathLyric);
				fileLyric = new File(pathLyric);
			}
			if (fileLyric.exists()) {
				isLyric = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isLyric = false;
		}
		return isLyric;
	}

	/**
	 * Finds the MediaStore audio row whose DATA equals path and writes its content Uri as the
	 * system ringtone. If no row matches, it shows the failure toast.
	 */
	public void setRingtone(Context context, String path) {
		Uri uri;
		Uri uri_new;
		uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String[] projection = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA };
		String selection = MediaStore.Audio.Media.DATA + "=?";
		Cursor cur = managedQuery(uri, projection, selection,
				new String[] { path }, null);

		if (cur != null && cur.moveToFirst()) {
			int id = Integer.parseInt(cur.getString(cur
					.getColumnIndex(MediaStore.Audio.Media._ID)));
			stopManagingCursor(cur);
			cur.close();
			uri_new = ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			Settings.System.putString(context.getContentResolver(),
					Settings.System.RINGTONE, uri_new.toString());
			Toast.makeText(context, R.string.setringtone_s, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(context, R.string.setringtone_f, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		File file;
		String path = null;

		String pathURL;
		File fileURL, fileURLs;
		String url;
		try {
			// Path is used with parseRegex matches removed; a RemoteException leaves it null.
			path = mService.getPath();

			if (path == null) {
				showToast(R.string.no_songs);
				return true;
			}
			path = path.replaceAll(NemoNumber.parseRegex,""); // strip the "_<?n?>" marker from the path
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		switch (item.getItemId()) {
		case R.id.menu_web:
			file = new File(path);
			pathURL = path.substring(0, path.lastIndexOf(".")) + "_url.txt";
			fileURL = new File(pathURL);
			fileURLs = new File(file.getParent() + "/Url.txt");
			// The song's own _url.txt is preferred over the folder's Url.txt, and only the trimmed
			// first line is used as the link.
			if (fileURLs.exists() || fileURL.exists()) {
				try {
					BufferedReader br;

					if (fileURL.exists()) {
						br = new BufferedReader(new FileReader(fileURL), 8192);
					} else {
						br = new BufferedReader(new FileReader(fileURLs), 8192);
					}
					url = br.readLine().trim();
					// skip a byte order mark
					if (url.charAt(0) == '\uFEFF') {
						url = url.substring(1);
					}
				    Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				showToast(R.string.no_url);
				break;
			}
			return true;
		case R.id.menu_lyric:
			// Closing the lyrics breaks out of the switch, so the method returns false; opening
			// them returns true.
			if (isLyricOpen) {
				item.setTitle(R.string.show_lyrics);
				_lyric.setVisibility(View.INVISIBLE);
				_AlbumImage.setVisibility(View.VISIBLE);
				scroll.setVisibility(View.INVISIBLE);
				if(orien==1)
				{
					mRepeatView.setVisibility(View.VISIBLE);
					mShuffleView.setVisibility(View.VISIBLE);
					_TrackName.setVisibility(View.VISIBLE);
					_AlbumName.setVisibility(View.VISIBLE);
				}
				isLyricOpen = false;
				break;
			} else {
				item.setTitle(R.string.show_cover);
				String content;
				try {
					content = "";
					File lyricFile = new File(path
							.substring(0, path.lastIndexOf('.'))
							+ "_lyrics.txt");
					BufferedReader lyricReader = new BufferedReader(
							new FileReader(lyricFile), 8192);
					// Lines are read while the reader is ready, each followed by a newline. Any
					// failure, such as a missing lyric file, shows the no_lyric text instead.
					while (lyricReader.ready()) {
						content = content + lyricReader.readLine() + "\n";
					}
					lyricReader.close();
				} catch (Exception e) {
					content = getResources().getText(R.string.no_lyric)
							.toString();
				}
				_lyric.setText(content);
				_lyric.setVisibility(View.VISIBLE);
				_AlbumImage.setVisibility(View.INVISIBLE);
				scroll.setVisibility(View.VISIBLE);
				if(orien==1)
				{
					mRepeatView.setVisibility(View.INVISIBLE);
					mShuffleView.setVisibility(View.INVISIBLE);
					_TrackName.setVisibility(View.INVISIBLE);
					_AlbumName.setVisibility(View.INVISIBLE);
				}
				isLyricOpen = true;
			}
			return true;
		case R.id.menu_ringtone:
			setRingtone(this, path);
			return true;
		case R.id.menu_addplaylist:
			int index=-1;
			Uri uri;
			uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

			String[] projection = { MediaStore.Audio.Playlists._ID,
					MediaStore.Audio.Playlists.NAME };
			// The playlist name is quoted straight into the selection. A missing playlist is
			// inserted and queried again, and index stays -1 if it still is not found.
			String selection = MediaStore.Audio.Playlists.NAME + "=\""
					+ getResources().getText(R.string.musictogo).toString()
					+ "\"";
			Cursor cur = managedQuery(uri, projection, selection, null, null);

			// create the playlist when it does not exist yet
			if (cur == null || !cur.moveToFirst()) {
				ContentValues cv = new ContentValues(1);
				cv.put(MediaStore.Audio.Playlists.NAME, getResources()
						.getText(R.string.musictogo).toString());
				getContentResolver().insert(uri, cv);
				cur = managedQuery(uri, projection, selection, null, null);
			}

			if (cur != null && cur.moveToFirst()) {
				index = Integer.parseInt(cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Playlists._ID)));
			}

			stopManagingCursor(cur);
			cur.close();
			// The song is added with the application context, so its toasts do not depend on this
			// activity.
			addAsPlaylist(getApplicationContext(), path, index);
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Overwrites any existing file; errors are only printed.
	 */
	private void writeStringToFile(String content, String path) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(
					path)), 8192);
			writer.write(content);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reapplies the panel from isLyricOpen after a track change: it shows the new track's lyric
	 * file, or the no_lyric text, or puts the cover back.
	 */
	public void openLyric() {
		if (isLyricOpen) {
			String content;
			try {
				content = "";
				String path = mService.getPath().replaceAll(NemoNumber.parseRegex,"");
				File lyricFile = new File(path.substring(0,
						path.lastIndexOf('.'))
						+ "_lyrics.txt");
				BufferedReader lyricReader = new BufferedReader(new FileReader(
						lyricFile), 8192);
				while (lyricReader.ready()) {
					content = content + lyricReader.readLine() + "\n";
				}
				lyricReader.close();
			} catch (Exception e) {
				content = getResources().getText(R.string.no_lyric).toString();
			}
			_lyric.setText(content);
			_lyric.setVisibility(View.VISIBLE);
			_AlbumImage.setVisibility(View.INVISIBLE);
			scroll.setVisibility(View.VISIBLE);
			if(orien==1)
			{
				mRepeatView.setVisibility(View.INVISIBLE);
				mShuffleView.setVisibility(View.INVISIBLE);
				_TrackName.setVisibility(View.INVISIBLE);
				_AlbumName.setVisibility(View.INVISIBLE);
			}
		} else {

			_lyric.setVisibility(View.INVISIBLE);
			_AlbumImage.setVisibility(View.VISIBLE);
			scroll.setVisibility(View.INVISIBLE);
			if(orien==1)
			{
				mRepeatView.setVisibility(View.VISIBLE);
				mShuffleView.setVisibility(View.VISIBLE);
				_TrackName.setVisibility(View.VISIBLE);
				_AlbumName.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

	}

	/**
	 * Press position shared by the return, pause, prev and next listeners for the tap test; each
	 * press overwrites it.
	 */
	private double GestureX;
	private double GestureY;
	/**
	 * Press and release points of the lyric swipe.
	 */
	double preX = 0, preY = 0;
	double X = 0, Y = 0;
	// a mostly horizontal swipe to the right closes the lyrics
	OnTouchListener lyricGesture = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				preX = event.getRawX();
				preY = event.getRawY();
			}

			if (event.getAction() == MotionEvent.ACTION_UP) {
				X = event.getRawX();
				Y = event.getRawY();
				// A press at (100,500) and release at (200,540) give dx 100 > 60 and slope 0.4 ≤
				// 0.577, so the lyrics close. A release at (200,600) gives slope 1.0, so they
				// stay. Returning false lets the scroll view keep scrolling.
				if ((X - preX) > 60 && Math.abs((Y - preY) / (X - preX)) <= TANGENT_15) {
					_lyric.setVisibility(View.INVISIBLE);
					_AlbumImage.setVisibility(View.VISIBLE);
					scroll.setVisibility(View.INVISIBLE);
					if(orien==1)
					{
						mRepeatView.setVisibility(View.VISIBLE);
						mShuffleView.setVisibility(View.VISIBLE);
						_TrackName.setVisibility(View.VISIBLE);
						_AlbumName.setVisibility(View.VISIBLE);
					}
					isLyricOpen = false;
				}
			}
			return false;
		}
	};
	/**
	 * Created in onCreate with this activity as listener; only onFling acts.
	 */
	private GestureDetector gestureScanner;

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Receives touches that no child view consumed.
		return gestureScanner.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Looks up the song's audio id by path, counts the playlist's members, and inserts the song
	 * with that count as PLAY_ORDER. With 3 members the new one gets 3. Any exception shows the
	 * failure toast.
	 */
	public void addAsPlaylist(Context context, String path, int listID) {
		try {
			Uri uri;
			int id;
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			String[] projection = { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA };
			String selection = MediaStore.Audio.Media.DATA + "=?";
			Cursor cur = managedQuery(uri, projection, selection,
					new String[] { path }, null);

			if (cur != null && cur.moveToFirst()) {
				id = Integer.parseInt(cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Media._ID)));
				stopManagingCursor(cur);
				cur.close();
				ContentValues values = new ContentValues();
				ContentResolver resolver = context.getContentResolver();
				// append the song after the current last member
				String[] cols = new String[] { "count(*)" };
				uri = MediaStore.Audio.Playlists.Members.getContentUri(
						"external", listID);
				Cursor cur1 = resolver.query(uri, cols, null, null, null);
				cur1.moveToFirst();
				int base = cur1.getInt(0);
				cur1.close();
				values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(base));
				values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Integer.valueOf(id));
				resolver.insert(uri, values);
				Toast.makeText(context, R.string.addtoplaylist_s,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.addtoplaylist_f,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.addtoplaylist_f,
					Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// an upward fling opens the options menu
		if (Math.abs(velocityY) > Math.abs(velocityX) && velocityY < 0
				&& Math.abs(velocityX) < 250) {
			getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
					new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
