/*
 * Shows a list of albums, artists or playlists read from MediaStore, chosen by the "index" extra,
 * and reacts to taps by starting playback or opening a per-list activity. onCreate fixes pageMode
 * through initViews and then, after a short delay, posts to RenderHandler, which builds the rows
 * and adapter on the UI thread. On album pages it then starts ExtractAlbumThread, which feeds
 * cover paths from WatchdogService back into dataArrayList and the adapter, and UpdateListHandler
 * repaints the visible rows. dataArrayList, mIds and coverPath are indexed by list position and
 * must stay in step. The landscape album page adds an A–Z strip whose labels jump to positions
 * stored in mAZindex. Press feedback is undone by worker threads that sleep and then post to
 * ClickHandler.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.text.TextUtils.TruncateAt;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.nemoplayer.mediainfo.ControlListAdapter;
import com.valvalio.nemoplayer.mediainfo.CursorController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ListIndexActivity extends ListActivity {
	private ImageView playAlbum_light;
	private ImageView now_playing;
	private ImageView return_button_light;
	private ImageView return_button;
	private ImageView aToz;
	private ImageView aToz_light;
	private AbsoluteLayout al;
	private ControlListAdapter mAda;
	/**
	 * Set once in initViews: 0 is the artist page, 1 the portrait album page, 2 the landscape
	 * album page and 3 the playlist page. Nearly every listener and handler branches on it.
	 */
	private int pageMode;
	/**
	 * Message codes for ClickHandler. Each one names the control whose pressed look is restored
	 * after the 300 ms delay.
	 */
	private static final int isAToZ = 2;
	private static final int isNowPlay = 3;
	private static final int isReturn = 4;

	/**
	 * Filled by music_checker only when the service reports playback. The now-playing shortcut
	 * reads both fields to relaunch the player.
	 */
	private String mCurrentPath;
	private String[] mCurrentList;
	private ImageView albumPhoto;
	private Toast mToast;
	/**
	 * Static, so the 10-second throttle on the busy toast holds across instances of the activity.
	 */
	private static long lastShowBusyToast = 0;
	/**
	 * The MediaStore ID of each row, in the same positional order as dataArrayList and the adapter
	 * cursor. Click handling and the extraction code map positions to IDs and back through it.
	 */
	private ArrayList<Integer> mIds;

	private final int SERIAL_NUM = 2;

	private double GestureX;
	private double GestureY;

	private TextView biggerLabel;
	private ImageView biggerLabel_light;
	/**
	 * 0 while the landscape strip shows the normal buttons, 1 while the A–Z labels are shown.
	 * TouchHandler jumps only while it is 1.
	 */
	private int lowerType = 0;
	/**
	 * One TextView per entry of labelList, with the same indices as labelList and mAZindex.
	 */
	private TextView allLabel[] = new TextView[27];
	/**
	 * Index of the label the finger is on, or -1 for none. That label's text is blanked while the
	 * enlarged copy is shown.
	 */
	private int nowOnLabel = -1;
	private final String labelList[] = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z", "#" };
	/**
	 * For albums each row is {id, album, artist, art path}, and index 3 is overwritten as covers
	 * are extracted. Artist and playlist pages build separate {id, name} lists instead.
	 */
	private ArrayList<String[]> dataArrayList = new ArrayList<String[]>();
	private final double TANGENT_15 = Math.tan(Math.toRadians(30));
	/**
	 * Becomes 1 only when the display reports ROTATION_90. Every other rotation counts as 0.
	 */
	private int orien = 0;
	/**
	 * Static so that the static unmount receiver can dismiss it.
	 */
	static ProgressDialog mDialog;
	/**
	 * Cover path for each album row, or null where the album has no art. It runs parallel to
	 * dataArrayList and is read by setLandAlbumPhoto.
	 */
	private ArrayList<String> coverPath;

	/**
	 * Static so the static receiver can reach it. onCreate overwrites it, so the most recently
	 * created instance is the one finished on unmount.
	 */
	private static Activity act;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			act = this;
			// Registered here and unregistered in onDestroy, so every created instance owns one
			// registration.
			registerMount(this);
			// Android requires requestWindowFeature before setContentView, and setContentView
			// happens inside initViews on the next step.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			Display display = getWindowManager().getDefaultDisplay();
			int orientation = display.getOrientation();
			if (orientation == Surface.ROTATION_90)
				orien = 1;

			initViews();

			// Created before any render is posted, because the render methods clear or replace it.
			mIds = new ArrayList<Integer>();
			// Rendering is deferred. A thread sleeps 200 ms on album pages or 100 ms otherwise,
			// then posts a code to RenderHandler (0 albums, 1 artists, 2 playlists), so the
			// MediaStore query runs later on the UI thread.
			if (pageMode == 1 || pageMode == 2) {
				Handler hdl = new RenderHandler();
				Thread b = new Thread() {
					public void run() {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message ms = new Message();
						ms.what = 0;
						ms.arg1 = -1;
						hdl.sendMessage(ms);
					}
				};
				b.start();
			} else if (pageMode == 0) {
				Handler hdl = new RenderHandler();
				Thread b = new Thread() {
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message ms = new Message();
						ms.what = 1;
						hdl.sendMessage(ms);
					}
				};
				b.start();
			} else if (pageMode == 3) {
				Handler hdl = new RenderHandler();
				Thread b = new Thread() {
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message ms = new Message();
						ms.what = 2;
						hdl.sendMessage(ms);
					}
				};
				b.start();
			}

		} catch (OutOfMemoryError OME) {
			// Any error during setup, including running out of memory, closes the activity instead
			// of letting it crash.
			OME.printStackTrace();
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}

	}

	private void initViews() throws Exception, OutOfMemoryError {
		// Throws a NullPointerException when the intent has no extras. onCreate catches it and
		// finishes. Any value other than "album" or "playlist" selects the artist page.
		String mIndex = getIntent().getExtras().getString("index");
		if (mIndex.equals("album")) {
			if (orien == 0)
				pageMode = 1;
			else
				pageMode = 2;
			setContentView(R.layout.albums);
		} else if (mIndex.equals("playlist")) {
			pageMode = 3;
			setContentView(R.layout.playlist);
		} else {
			pageMode = 0;
			setContentView(R.layout.artist);
		}

	}

	/**
	 * Finishes the activity when the external storage is unmounted.
	 */
	private static final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		// Only the unmount action does anything. Mount events also match the filter but fall
		// through.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				act.finish();
			}
		}
	};

	/**
	 * Registers the receiver for media mount and unmount events.
	 * 
	 * @param context
	 *            Used to register the receiver.
	 */
	public static void registerMount(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: URI for the volume, so without this data scheme the
		// filter would not match them.
		filter.addDataScheme("file");
		context.registerReceiver(broadcastRec, filter);
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();

			// The back listener records touch points, clears row highlights and stores the lift x
			// that onListItemClick reads.
			getListView().setOnTouchListener(back);
			// Handles key or trackball focus moving between rows, keeping the arrow, background
			// and marquee on the focused row.
			getListView().setOnItemSelectedListener(
					new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView parentView,
								View childView, int position, long id) {
							// Only the focused album row scrolls its text as a marquee. Its
							// neighbours are reset to end-ellipsis so an earlier marquee stops.
							if (pageMode == 1 || pageMode == 2) {
								TextView singer = (TextView) childView
										.findViewById(R.id.singer);
								singer.setEllipsize(TruncateAt.MARQUEE);
								TextView album_name = (TextView) childView
										.findViewById(R.id.album_name);
								album_name.setEllipsize(TruncateAt.MARQUEE);

								setNearItemToEllipsizeEnd(parentView, position);
							}
							childView.setSelected(true);
							// Page 1 moves the arrow photo, page 2 loads the big cover, and the
							// other pages move the plain arrow. All pages move the row background.
							if (pageMode == 1)
								mAda.setArrowPhoto(position);
							if (pageMode == 2) {
								setLandAlbumPhoto(position);
							} else
								mAda.setArrow(position);
							mAda.setBackground(position);
						}

						@Override
						public void onNothingSelected(AdapterView parentView) {
							// Mirrors onItemSelected. Page 2 has no arrow to clear, only the
							// background.
							if (pageMode == 1)
								mAda.setNothingArrowPhoto();
							else if (pageMode != 2)
								mAda.setNothingArrow();
							mAda.setNothingBackground();
						}

						private void setNearItemToEllipsizeEnd(
								AdapterView parentView, int nowPosition) {
							int prevPosition = nowPosition - 1;
							// At the first or last child getChildAt returns null and the resulting
							// NullPointerException is swallowed. The same holds for the next-row
							// block below.
							try {
								View prevChildView = parentView
										.getChildAt(prevPosition);
								TextView tempSinger = (TextView) prevChildView
										.findViewById(R.id.singer);
								TextView tempAlbumName = (TextView) prevChildView
										.findViewById(R.id.album_name);
								tempSinger.setEllipsize(TruncateAt.END);
								tempAlbumName.setEllipsize(TruncateAt.END);
							} catch (NullPointerException npe) {
							}

							int nextPosition = nowPosition + 1;
							try {
								View postChildView = parentView
										.getChildAt(nextPosition);
								TextView tempSinger = (TextView) postChildView
										.findViewById(R.id.singer);
								TextView tempAlbumName = (TextView) postChildView
										.findViewById(R.id.album_name);
								tempSinger.setEllipsize(TruncateAt.END);
								tempAlbumName.setEllipsize(TruncateAt.END);
							} catch (NullPointerException npe) {
							}

						}

					});

			// Only the landscape album layout has the A–Z strip, the lit return image and the big
			// cover view, so these lookups happen only there.
			if (pageMode == 2) {
				aToz = (ImageView) findViewById(R.id.atoz);
				aToz_light = (ImageView) findViewById(R.id.atoz_light);

				return_button = (ImageView) findViewById(R.id.return_button);
				return_button_light = (ImageView) findViewById(R.id.return_light);

				biggerLabel = (TextView) findViewById(R.id.biggerlabel);
				biggerLabel_light = (ImageView) findViewById(R.id.biggerlabel_light);
				albumPhoto = (ImageView) findViewById(R.id.ImageView01);

				// Index 26 (view z2) is the "#" label, matching labelList[26].
				allLabel[0] = (TextView) findViewById(R.id.a);
				allLabel[1] = (TextView) findViewById(R.id.b);
				allLabel[2] = (TextView) findViewById(R.id.c);
				allLabel[3] = (TextView) findViewById(R.id.d);
				allLabel[4] = (TextView) findViewById(R.id.e);
				allLabel[5] = (TextView) findViewById(R.id.f);
				allLabel[6] = (TextView) findViewById(R.id.g);
				allLabel[7] = (TextView) findViewById(R.id.h);
				allLabel[8] = (TextView) findViewById(R.id.i);
				allLabel[9] = (TextView) findViewById(R.id.j);
				allLabel[10] = (TextView) findViewById(R.id.k);
				allLabel[11] = (TextView) findViewById(R.id.l);
				allLabel[12] = (TextView) findViewById(R.id.m);
				allLabel[13] = (TextView) findViewById(R.id.n);
				allLabel[14] = (TextView) findViewById(R.id.o);
				allLabel[15] = (TextView) findViewById(R.id.p);
				allLabel[16] = (TextView) findViewById(R.id.q);
				allLabel[17] = (TextView) findViewById(R.id.r);
				allLabel[18] = (TextView) findViewById(R.id.s);
				allLabel[19] = (TextView) findViewById(R.id.t);
				allLabel[20] = (TextView) findViewById(R.id.u);
				allLabel[21] = (TextView) findViewById(R.id.v);
				allLabel[22] = (TextView) findViewById(R.id.w);
				allLabel[23] = (TextView) findViewById(R.id.x);
				allLabel[24] = (TextView) findViewById(R.id.y);
				allLabel[25] = (TextView) findViewById(R.id.z);
				allLabel[26] = (TextView) findViewById(R.id.z2);

				// All 27 labels share labelTouch, which works out the label from the raw x and not
				// from which view was hit.
				for (int i = 0; i < allLabel.length; i++) {
					allLabel[i].setOnTouchListener(labelTouch);
				}

				aToz.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Pressing lights the button and records the press point. A lift counts as
						// a click only if it lands within NemoNumber.TOUCH_FAULT_LIMIT of that
						// point on both axes, so a drag does not toggle.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							aToz_light.setVisibility(View.VISIBLE);
							GestureX = event.getRawX();
							GestureY = event.getRawY();

						} else if (event.getAction() == MotionEvent.ACTION_UP) {

							// A click toggles lowerType. From 0 it swaps in the back image, hides
							// return and shows the labels. From 1 it restores the blanked label
							// text, hides the big label, rebuilds the album list with renderAlbum
							// and hides the labels again.
							if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
									&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
								// perform click action

								if (lowerType == 0) {
									aToz.setImageResource(R.drawable.backtoaz);
									return_button.setVisibility(View.INVISIBLE);
									// show the index labels
									for (int i = 0; i < allLabel.length; i++) {
										allLabel[i].setVisibility(View.VISIBLE);
									}
									lowerType = 1;
								} else {
									aToz.setImageResource(R.drawable.music_albums_land_atoz);
									return_button.setVisibility(View.VISIBLE);
									// reset

									biggerLabel.setVisibility(View.INVISIBLE);
									biggerLabel_light.setVisibility(View.INVISIBLE);
									if (nowOnLabel != -1) {
										allLabel[nowOnLabel]
												.setText(labelList[nowOnLabel]);
									}
									nowOnLabel = -1;
									renderAlbum();
									for (int i = 0; i < allLabel.length; i++) {
										allLabel[i].setVisibility(View.INVISIBLE);
									}
									lowerType = 0;
								}
							}
						}
						// 300 ms later ClickHandler removes the pressed look.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// The handler is created here on the UI thread, so the worker thread
							// only sleeps and posts, and the view change runs back on the UI
							// thread.
							Handler handler2 = new ClickHandler();
							Thread b2 = new Thread() {
								public void run() {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Message msg2 = new Message();
									msg2.what = isAToZ;
									handler2.sendMessage(msg2);
								}
							};
							b2.start();
						}
						// Returning true on ACTION_DOWN is what makes the view deliver the later
						// ACTION_UP to this listener.
						return true;
					}
				});
				return_button.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The landscape return button has a separate lit image view, so pressing
						// swaps visibility instead of changing the drawable.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							return_button_light.setVisibility(View.VISIBLE);
							return_button.setVisibility(View.INVISIBLE);
							GestureX = event.getRawX();
							GestureY = event.getRawY();

						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
									&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
								// perform click action
								finish();
							}
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Handler handler2 = new ClickHandler();
							Thread b2 = new Thread() {
								public void run() {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Message ms = new Message();
									ms.what = isReturn;
									handler2.sendMessage(ms);
								}
							};
							b2.start();
						}
						return true;
					}
				});
			}

			if (pageMode != 2) {
				// Pages other than 2 use return_back and the now-playing shortcut. Page 2 never
				// looks up now_playing.
				return_button = (ImageView) findViewById(R.id.return_button);
				return_button.setOnTouchListener(return_back);
				now_playing = (ImageView) findViewById(R.id.now_playing);
				// Stays hidden until music_checker finds something playing and has filled
				// mCurrentPath and mCurrentList.
				now_playing.setVisibility(View.INVISIBLE);
				now_playing.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (orien == 0)
								now_playing
										.setImageResource(R.drawable.playing_shortcut_down);
							else
								now_playing
										.setImageResource(R.drawable.playing_shortcut_land_down);
							GestureX = event.getRawX();
							GestureY = event.getRawY();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
									&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
								// perform click action
								ArrayList<String> songpath_current = new ArrayList<String>();
								// Copies the service's playlist array into the list form
								// MusicPlayActivity.launch takes.
								for (String s : mCurrentList) {
									songpath_current.add(s);
								}
								MusicPlayActivity.launch(
										getApplicationContext(), mCurrentPath,
										"whatever", songpath_current);
							}
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Handler handler2 = new ClickHandler();
							Thread b2 = new Thread() {
								public void run() {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
									}
									Message ms = new Message();
									ms.what = isNowPlay;
									handler2.sendMessage(ms);
								}
							};
							b2.start();
						}
						return true;
					}
				});
			}

		}
		catch (OutOfMemoryError OME) {
			finish();
		} catch (Exception ex) {
			finish();
		}
	}

	/**
	 * Runs on the UI thread and restores whichever control the message names. isReturn handles
	 * both the lit-view style of page 2 and the drawable style of the other pages.
	 */
	class ClickHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case isNowPlay:
				if (orien == 0)
					now_playing.setImageResource(R.drawable.playing_shortcut);
				else
					now_playing
							.setImageResource(R.drawable.playing_shortcut_land);
				break;
			case isAToZ:
				aToz_light.setVisibility(View.INVISIBLE);
				break;
			case isReturn:
				if (pageMode == 2) {
					return_button_light.setVisibility(View.INVISIBLE);
					return_button.setVisibility(View.VISIBLE);
				} else {
					if (orien == 0)
						return_button
								.setImageResource(R.drawable.return_drawable);
					else
						return_button
								.setImageResource(R.drawable.return_drawable_land);
				}
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Return button for pages 0, 1 and 3. It shows the pressed drawable for the current
	 * orientation, finishes on a click and restores the drawable 300 ms after the lift.
	 */
	private OnTouchListener return_back = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (orien == 0)
					return_button
							.setImageResource(R.drawable.return_drawable_down);
				else
					return_button
							.setImageResource(R.drawable.return_drawable_land_down);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
					// perform click action
					finish();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Handler handler2 = new ClickHandler();
				Thread b2 = new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
						}
						Message ms = new Message();
						ms.what = isReturn;
						handler2.sendMessage(ms);
					}
				};
				b2.start();

			}

			return true;
		}
	};

	/**
	 * Asks the bound playback service whether it is playing. If so it stores the current path and
	 * playlist for the shortcut and reveals it, except on page 2, where now_playing is never
	 * assigned.
	 */
	private ServiceConnection music_checker = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			IMediaPlaybackService mService = IMediaPlaybackService.Stub
					.asInterface(service);
			// The remote calls are made only while Utils.sService is non-null. Otherwise nothing
			// is read and the shortcut stays hidden.
			if (Utils.sService != null) {
				try {
					if (mService.isPlaying()) {
						mCurrentPath = mService.getPath();
						mCurrentList = mService.getPlaylist();
						if (pageMode != 2)
							now_playing.setVisibility(View.VISIBLE);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};

	@Override
	protected void onResume() {
		try {
			// Marks this page as current. CBackgroundHandler compares Utils.getPage() with
			// SERIAL_NUM two seconds after a pause.
			Utils.setPage(SERIAL_NUM);

			super.onResume();

			// The background depends on pageMode and, for artist and playlist pages, on
			// orientation. Pages 1 and 2 already encode orientation.
			al = (AbsoluteLayout) findViewById(R.id.AbsoluteLayout01);

			if (pageMode == 1)
				al.setBackgroundResource(R.drawable.album_background);
			else if (pageMode == 2)
				al.setBackgroundResource(R.drawable.music_albums_land_background);
			else if (pageMode == 0) {
				if (orien == 0)
					al.setBackgroundResource(R.drawable.music_artists_background);
				else
					al.setBackgroundResource(R.drawable.music_artists_background_land);
			} else if (pageMode == 3) {
				if (orien == 0)
					al.setBackgroundResource(R.drawable.music_playlist_background);
				else
					al.setBackgroundResource(R.drawable.music_playlist_background_land);
			}
			Utils.bindToService(this, music_checker);
			Utils.unbindFromService(this);
		} catch (OutOfMemoryError OME) {
			finish();
		} catch (Exception ex) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastRec);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The extraction thread is stopped and joined, then nulled so extractAlbumArt creates a
		// new one. A Thread that has already run cannot be started again.
		if (extractAlbumThread != null)
			extractAlbumThread.stopExtract();
		extractAlbumThread = null;
		// Two seconds after pausing, the background drawable is detached and dropped if another
		// page has become current meanwhile.
		Handler hdl = new CBackgroundHandler();
		Thread thd = new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message ms = new Message();
				hdl.sendMessage(ms);
			}
		};
		thd.start();
		super.onPause();
	}

	class CBackgroundHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// If this page was resumed within the two seconds, the page number equals SERIAL_NUM
			// again and the background is kept.
			if (Utils.getPage() != SERIAL_NUM
					&& al.getBackground() != null) {
				al.getBackground().setCallback(null);
				al.setBackgroundDrawable(null);
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Set at the end of each render method. It gates list clicks and lets the progress dialog
	 * close.
	 */
	boolean isRendered = false;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			// Dialog 0 is an indeterminate, non-cancelable progress dialog. A thread polls
			// isRendered every 100 ms and dismisses it once rendering is done, so it stays up for
			// as long as no render completes.
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getResources().getText(R.string.pleasewait)
					.toString());
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			final ProgressDialog fd = mDialog;
			Thread thd = new Thread() {
				public void run() {
					while (!isRendered) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					fd.dismiss();
				}
			};
			thd.start();

			dialog = mDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Queries albums sorted by name and joins each one with its entry from the AlbumArt file. In
	 * landscape it also builds mAZindex. The result is a new adapter set on the list.
	 */
	private void renderAlbum() {
		dataArrayList.clear();
		mIds.clear();
		// unknown[0] stays null until an "<unknown>" album is seen, and the check after the loop
		// relies on that. If several such rows exist, only the last is kept.
		String[] unknown = new String[3];
		int unknownId = -1;
		Uri contentUri = Albums.EXTERNAL_CONTENT_URI;
		String[] projection = { "_id", "album", "artist" };
		Cursor cur = managedQuery(contentUri, projection, null, null, "album");
		if (cur != null) {
			if (cur.moveToFirst()) {
				// Maps album ID to a pair: index 0 feeds coverPath and index 1 becomes the row's
				// art path.
				albumArtPath = readAlbumArtPath();
				ArrayList<String> albumNames = new ArrayList<String>();
				coverPath = new ArrayList<String>();
				do {
					int _id = cur.getInt(cur.getColumnIndex(Albums._ID));
					String _Album = cur.getString(cur
							.getColumnIndex(Albums.ALBUM));
					String _Artist = cur.getString(cur
							.getColumnIndex(Albums.ARTIST));
					String[] _AlbumArtPath = albumArtPath.get(_id);
					if (_AlbumArtPath == null) {
						// An album with no stored entry gets a pair of nulls, so the row's art
						// path becomes the text "null" through string concatenation.
						_AlbumArtPath = new String[2];
					}
					// Albums with a null name are left out of every list.
					if (_Album != null) {
						if (_Album.equals("<unknown>")) {
							unknown = new String[4];
							unknown[0] = _id + "";
							unknown[1] = _Album;
							unknown[2] = _Artist;
							unknown[3] = _AlbumArtPath[1] + "";
							unknownId = _id;
						} else {
							dataArrayList.add(new String[] { _id + "", _Album,
									_Artist, _AlbumArtPath[1] + "" });

							// Albums marked NoAlbumArt get a null cover, so setLandAlbumPhoto
							// shows the default image.
							if (NemoNumber.NoAlbumArt.equals(_AlbumArtPath[0])) {
								coverPath.add(null);
							} else {
								coverPath.add(_AlbumArtPath[0]);
							}

							// albumNames holds only the named albums, in list order. The
							// "<unknown>" row is appended after the loop, so albumNames indices
							// equal list positions.
							albumNames.add(_Album);
							mIds.add(_id);
						}
					}
				} while (cur.moveToNext());
				if (unknown[0] != null) {
					dataArrayList.add(unknown);
					mIds.add(unknownId);
					coverPath.add(null);
				}
				// The cursor leaves managed mode before closing, so the activity never tries to
				// requery a closed cursor.
				stopManagingCursor(cur);
				cur.close();
				// The A–Z table is built only in landscape, the only page with the strip.
				if (orien == 1) {
					int maximum = 0;
					// -1 marks a label that has no position yet.
					for (int i = 0; i < 27; i++) {
						mAZindex[i] = -1;
					}

					for (int i = 0; i < 27; i++) {

						// The "#" slot takes the first name that does not start with a digit or a
						// letter. If there is none it defaults to the last named album.
						if (i == 26) {
							mAZindex[i] = albumNames.size() - 1;
							for (int j = 0; j < albumNames.size(); j++) {
								if (!albumNames.get(j).toUpperCase()
										.matches("[0-9a-zA-Z].*")) {
									maximum = j;
									mAZindex[i] = j;
									break;
								}
							}
						}

						// Each letter takes the first album whose upper-cased name starts with it.
						// For example, with "Abba" at 0 and "Dire" at 1, A becomes 0, and at D the
						// back-fill sets C and B to 1 before D becomes 1.
						for (int j = 0; j < albumNames.size(); j++) {

							if (albumNames.get(j).toUpperCase()
									.startsWith(labelList[i])) {
								// letters without albums point to the next found one
								int sum = i;
								while (sum - 1 >= 0 && mAZindex[sum - 1] == -1) {
									mAZindex[sum - 1] = j;
									maximum = j;
									sum--;
								}
								mAZindex[i] = j;
								break;
							}
						}
					}
					// Letters from Z downward that are still -1 take maximum, the last index
					// written by a back-fill or the "#" search. With the example above, E through
					// Z become 1.
					int tt = 25;
					while (tt >= 0 && mAZindex[tt] == -1) {
						mAZindex[tt] = maximum;
						tt--;
					}
				}
			}
		}
		// CursorController turns the rows into a cursor. The third adapter argument is 1 for
		// albums and 2 for artists and playlists, and the fourth follows orien.
		Cursor csr = CursorController.getAlbumCursor(dataArrayList);

		ControlListAdapter ada;
		if (orien == 1) {
			ada = new ControlListAdapter(this, csr, 1, 1);
		} else {
			ada = new ControlListAdapter(this, csr, 1, 0);
		}
		setListAdapter(ada);
		mAda = ada;
		// Only the landscape adapter gets the big cover view and the cover list.
		if (orien == 1) {
			mAda.setAlbumView(albumPhoto);
			mAda.setCoverList(coverPath);
		}
		isRendered = true;
	}

	/**
	 * Reads the AlbumArt file in the app's files directory, where each line is "id|a|b". The pipe
	 * is escaped because split takes a regular expression.
	 */
	private HashMap<Integer, String[]> readAlbumArtPath() {
		HashMap<Integer, String[]> albumArtPathTemp = new HashMap<Integer, String[]>();
		try {
			// A missing file throws, the exception is caught below, and an empty map is returned,
			// so every album counts as unextracted.
			BufferedReader myReader = new BufferedReader(new FileReader(
					getFilesDir().getPath() + "/AlbumArt"), 8192);
			String temp = myReader.readLine();
			while (temp != null) {
				String s[] = temp.split("\\|");
				albumArtPathTemp.put(Integer.parseInt(s[0]), new String[] {
						s[1], s[2] });
				temp = myReader.readLine();
			}
			myReader.close();
		} catch (OutOfMemoryError e) {
			// Running out of memory deletes the file, and the map read so far is still returned.
			final File file = new File(getFilesDir().getPath() + "/AlbumArt");
			if (file.exists())
				file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return albumArtPathTemp;
	}

	/**
	 * Runs the render chosen by msg.what on the UI thread. Only the album render (0) goes on to
	 * start cover extraction. A new scroll listener is attached after every message.
	 */
	class RenderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				renderAlbum();
			else if (msg.what == 1)
				renderArtist();
			else if (msg.what == 2)
				renderPlaylist();
			super.handleMessage(msg);
			if (msg.what == 0)
				extractAlbumArt();
			getListView().setOnScrollListener(new ListScrollListener());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// swallow the search and menu keys
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds {id, name} rows for artists sorted by name. The "<unknown>" artist is moved to the
	 * end with the localized R.string.unknow label. Null artist names stay in the list as ordinary
	 * rows.
	 */
	private void renderArtist() {
		ArrayList<String[]> arr = new ArrayList<String[]>();
		// A new list replaces mIds rather than clearing the old one.
		mIds = new ArrayList<Integer>();

		String[] unknown = new String[2];
		Uri contentUri = Artists.EXTERNAL_CONTENT_URI;
		String[] projection = { "_id", "artist" };
		Cursor cur = managedQuery(contentUri, projection, null, null, "artist");
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					String artist = cur.getString(1);
					if (artist != null && artist.equals("<unknown>")) {

						unknown = new String[] { cur.getInt(0) + "",
								getResources().getString(R.string.unknow) };
					} else {
						arr.add(new String[] { cur.getInt(0) + "", artist });
						mIds.add(cur.getInt(0));
					}
				} while (cur.moveToNext());
				if (unknown[0] != null) {
					arr.add(unknown);

					mIds.add(Integer.valueOf(unknown[0]));
				}
				stopManagingCursor(cur);
				cur.close();
			}
		}
		Cursor csr = CursorController.getGeneralCursor(arr);

		ControlListAdapter ada = new ControlListAdapter(this, csr, 2, 0);
		setListAdapter(ada);
		mAda = ada;
		isRendered = true;
	}

	private void renderPlaylist() {

		ArrayList<String[]> arr = new ArrayList<String[]>();
		mIds = new ArrayList<Integer>();

		// Slot 0 is reserved for the fixed-name playlist with a placeholder ID 0, so that name
		// always heads the list.
		arr.add(new String[] { "0", "Music-To-Go" });
		mIds.add(0);
		Uri contentUri = Playlists.EXTERNAL_CONTENT_URI;
		String[] projection = { "_id", "name" };
		Cursor cur = managedQuery(contentUri, projection, null, null, "name");
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					// A stored playlist with the reserved name takes over slot 0 with its real ID.
					// All other playlists follow in name order.
					if ("Music-To-Go".equals(cur.getString(1))) {
						arr.set(0, new String[] { cur.getInt(0) + "",
								cur.getString(1) });
						mIds.set(0, cur.getInt(0));
					} else {
						arr.add(new String[] { cur.getInt(0) + "",
								cur.getString(1) });
						mIds.add(cur.getInt(0));
					}

				} while (cur.moveToNext());
				stopManagingCursor(cur);
				cur.close();
			}
		}
		Cursor csr = CursorController.getGeneralCursor(arr);

		ControlListAdapter ada = new ControlListAdapter(this, csr, 2, 0);
		setListAdapter(ada);
		mAda = ada;
		isRendered = true;
	}

	/**
	 * Shared between the UI thread and the extraction threads. It is filled from the file and
	 * updated by extractSelectedAlbumArt.
	 */
	HashMap<Integer, String[]> albumArtPath;

	/**
	 * Created eagerly. onPause and list clicks stop it and null it, and extractAlbumArt builds a
	 * new one when needed.
	 */
	ExtractAlbumThread extractAlbumThread = new ExtractAlbumThread();

	/**
	 * Hands the missing albums to WatchdogService.readCover, then polls getUpdatedAlbumArt every
	 * 700 ms. Each new path is copied into its row and the adapter until as many results as were
	 * requested have arrived.
	 */
	class ExtractAlbumThread extends Thread {
		private boolean isShutDown = false;
		private int extractSize = 0;
		HashMap<Integer, Integer> unExtractedAlbumID = null;

		@Override
		public void run() {
			// When setUnExtractAlbum was never called, run returns at once.
			if (unExtractedAlbumID != null) {
				try {
					WatchdogService.stopExtract(false);
					WatchdogService.readCover(ListIndexActivity.this,
							getContentResolver(), unExtractedAlbumID, mIds,
							getFilesDir().getPath() + "/" + "AlbumArt",
							albumArtPath);

				} catch (OutOfMemoryError OME) {
					isShutDown = true;
				} catch (Exception ex) {
					isShutDown = true;
				}

				// Counts the updates already applied, so each poll handles only the entries added
				// to the growing list since the last one.
				int getDataStartKey = 0;
				while (!isShutDown) {
					try {
						if (!isShutDown) {
							ArrayList<String[]> al = WatchdogService.getUpdatedAlbumArt();
							if (al.size() > getDataStartKey) {
								for (; getDataStartKey < al.size(); getDataStartKey++) {
									int album_ID = Integer.valueOf(al
											.get(getDataStartKey)[0]);
									// Album IDs are mapped to list positions through mIds, so the
									// positions follow the current render.
									int location = mIds.indexOf(album_ID);
									String[] temp = dataArrayList.get(location);
									temp[3] = al.get(getDataStartKey)[1];
									mAda.setAlbumPath(location, temp[3]);
									dataArrayList.set(location, temp);
								}
							}
							// Only the portrait album page refreshes the visible rows, through
							// UpdateListHandler on the UI thread.
							if (pageMode == 1) {
								Message msg = new Message();
								updateListhandler.sendMessage(msg);
							}
							// all requested albums are done
							if (!(extractSize > al.size()))
								break;
							// stopExtract's interrupt breaks this sleep, and the isShutDown flag
							// then ends the loop.
							Thread.sleep(700);
						} else {
							break;
						}
					} catch (InterruptedException ie) {
					} catch (NullPointerException npe) {
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				super.run();
			}
		}

		/**
		 * Must be called before start. extractSize is the number of results the polling loop waits
		 * for.
		 */
		public void setUnExtractAlbum(
				HashMap<Integer, Integer> unextractedalbumid) {
			unExtractedAlbumID = unextractedalbumid;
			extractSize = unextractedalbumid.size();
		}

		/**
		 * Does nothing if the thread never started or has finished. Otherwise it flags the
		 * shutdown, tells WatchdogService to stop, interrupts any sleep and blocks the caller
		 * until run returns.
		 */
		public void stopExtract() {
			if (this.isAlive()) {
				isShutDown = true;
				WatchdogService.stopExtract(true);
				this.interrupt();
				try {
					this.join();
				} catch (InterruptedException e) {
				}
			}
		}

	}

	/**
	 * An album row needs extraction when it has no file entry, when its stored path is empty, or
	 * when the stored file no longer exists, unless the path is marked NoAlbumArt. Each entry maps
	 * album ID to row index.
	 */
	private void extractAlbumArt() {
		HashMap<Integer, Integer> unExtractAlbumID = new HashMap<Integer, Integer>();
		if (albumArtPath == null)
			albumArtPath = readAlbumArtPath();
		for (int i = 0; i < dataArrayList.size(); i++) {

			String[] ss = dataArrayList.get(i);

			try {
				int albumID = Integer.valueOf(ss[0]);
				// A row whose ID does not parse throws, is caught below and is skipped.
				if (albumArtPath.containsKey(albumID)) {
					if ("".equals(albumArtPath.get(albumID)[1])) {
						unExtractAlbumID.put(albumID, i);
					} else if (!NemoNumber.NoAlbumArt.equals(albumArtPath.get(albumID)[1])) {
						File albumArt = new File(albumArtPath.get(albumID)[1]);
						if (!albumArt.exists()) {
							unExtractAlbumID.put(albumID, i);
						}
					}
				} else
					unExtractAlbumID.put(albumID, i);
			} catch (Exception ex) {
			}
		}

		if (unExtractAlbumID.size() > 0) {
			// The toast appears at most once every 10 000 ms, even across instances, because
			// lastShowBusyToast is static.
			if ((System.currentTimeMillis() - lastShowBusyToast) > 10000) {
				showToast(R.string.initialAlbumArt);
				lastShowBusyToast = System.currentTimeMillis();
			}
			// Starting a thread that has already started throws IllegalThreadStateException, which
			// is swallowed. Repeated calls, such as one on every focus gain, do nothing while the
			// same thread object is kept.
			try {
				if (extractAlbumThread == null)
					extractAlbumThread = new ExtractAlbumThread();
				extractAlbumThread.setUnExtractAlbum(unExtractAlbumID);
				extractAlbumThread.start();
			} catch (IllegalThreadStateException e) {
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Album pages re-check for missing covers each time the window gains focus.
		if (hasFocus && (pageMode == 1 || pageMode == 2))
			try {
				extractAlbumArt();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Keeps the first visible row and reports it to WatchdogService whenever the scroll state
	 * changes.
	 */
	class ListScrollListener implements OnScrollListener {
		private int startPosition = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			WatchdogService.setStartPosition(startPosition);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mAda.change(null);
		// Clicks are ignored until a render has finished. Extraction is stopped first so the
		// selected album's cover can be read right away.
		if (isRendered == true) {
			if (extractAlbumThread != null) {
				extractAlbumThread.stopExtract();
			}
			extractAlbumThread = null;
			String value = mAda.getText(position);

			if (pageMode == 2) {
				setLandAlbumPhoto(position);
			}
			if (pageMode == 1 || pageMode == 2) {
				extractSelectedAlbumArt(v, position);
			}
			// On the portrait album page, a tap left of ALBUM_PORT_PLAY_ALL_ALBUM_KEY_X plays the
			// album's tracks in title order, starting with the first. X holds the raw x of the
			// last lift, which the back listener stores before the click arrives.
			if (pageMode == 1 && X < NemoNumber.ALBUM_PORT_PLAY_ALL_ALBUM_KEY_X) {

				ArrayList<String> songpath = new ArrayList<String>();

				Uri contentUri = Media.EXTERNAL_CONTENT_URI; // 獲得SD卡上多媒體的位置
				String[] projection = { Media.DATA, Media.ARTIST_ID,
						Media.ALBUM_ID };
				String selection = Media.ALBUM_ID + "="
						+ String.valueOf(mIds.get(position));

				Cursor cur = managedQuery(contentUri, projection, selection,
						null, Media.TITLE);
				if (cur != null && cur.moveToFirst()) {
					do {
						songpath.add(cur.getString(cur
								.getColumnIndex(Media.DATA)));

					} while (cur.moveToNext());
					stopManagingCursor(cur);
					cur.close();
				}

				String path = songpath.get(0);
				MusicPlayActivity.launch(getApplicationContext(), path, " ",
						songpath);

			} else {
				// Every other tap opens GeneralPlaylistActivity with the row text, the page mode
				// as the "index" extra and the row's ID.
				Intent i = new Intent(getApplicationContext(),
						GeneralPlaylistActivity.class);
				i.putExtra("listname", value);
				i.putExtra("index", pageMode);
				i.putExtra("listID", mIds.get(position));
				startActivity(i);
			}
		}

	}

	/**
	 * Reads one album's cover on demand in a plain thread. Unlike extractAlbumArt, it also retries
	 * albums marked NoAlbumArt. On success it updates the map, the adapter and the row.
	 */
	private void extractSelectedAlbumArt(View v, final int position) {
		boolean extractFlag = false;
		final int albumID = mIds.get(position);
		try {
			if (albumArtPath.containsKey(albumID)) {
				if ("".equals(albumArtPath.get(albumID)[1])
						|| NemoNumber.NoAlbumArt.equals(albumArtPath.get(albumID)[1])) {
					extractFlag = true;
				} else {
					File albumArt = new File(albumArtPath.get(albumID)[1]);
					if (!albumArt.exists()) {
						extractFlag = true;
					}
				}
			} else
				extractFlag = true;
		} catch (Exception ex) {

		}
		if (extractFlag) {
			new Thread() {
				@Override
				public void run() {
					String[] ss = WatchdogService.readCover(
							ListIndexActivity.this, getContentResolver(),
							albumID, null, getFilesDir().getPath()
									+ "/AlbumArt", albumArtPath);
					// A null result or one marked NoAlbumArt leaves every list untouched.
					if (ss != null && !NemoNumber.NoAlbumArt.equals(ss[0])) {

						albumArtPath.put(albumID, ss);
						mAda.setAlbumPath(position, ss[1]);
						String[] temp = dataArrayList.get(position);
						temp[3] = ss[1];
						dataArrayList.set(position, temp);
						if (pageMode == 1) {
							Message msg = new Message();
							updateListhandler.sendMessage(msg);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Created as a field, so it is bound to the UI thread and can be posted to from the extraction
	 * threads.
	 */
	final UpdateListHandler updateListhandler = new UpdateListHandler();

	/**
	 * Repaints the album photo of each visible row from its art path. The child at index i shows
	 * position first + i, so the loop runs last − first + 1 times.
	 */
	class UpdateListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			ListView lv = getListView();

			int startPosition = lv.getFirstVisiblePosition();
			int lastPosition = lv.getLastVisiblePosition();

			for (int i = 0; i <= lastPosition - startPosition; i++) {

				View childView = lv.getChildAt(i);

				if (childView != null) {

					// Empty or null paths are skipped, and so are paths that fail to decode (a
					// null Drawable). Those rows keep their current image.
					if (!"".equals(dataArrayList.get(startPosition + i)[3])
							&& dataArrayList.get(startPosition + i)[3] != null) {
						Drawable drawable = Drawable.createFromPath(dataArrayList
								.get(startPosition + i)[3]);
						if (drawable != null) {
							ImageView album_photo = (ImageView) childView
									.findViewById(R.id.album_photo);
							album_photo.setImageDrawable(drawable);
						}
					}

				}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Time of the last label change, cut to int. Subtracting two such values still gives the right
	 * gap for nearby times, because int subtraction wraps.
	 */
	int dTime = 0;
	double X;
	/**
	 * Raw point of the last ACTION_DOWN on the list, used to tell a drag from a tap.
	 */
	double preX, preY;

	/**
	 * List position for each of the 27 labels. It is filled by renderAlbum in landscape only.
	 */
	private int[] mAZindex = new int[27];

	class TouchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			int Time = (int) Calendar.getInstance().getTimeInMillis();
			// Fires about 500 ms after a label change. It jumps only if no newer change came in
			// the meantime and the strip is still open, so sliding across labels jumps only once
			// the finger rests.
			if (Time - dTime > 500 && lowerType == 1) {
				getListView().setSelection(mAZindex[nowOnLabel]);
			}
			super.handleMessage(msg);
		}
	};

	private OnTouchListener labelTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			GestureX = event.getRawX();
			GestureY = event.getRawY();

			// Converts the raw x into a label index by truncating division. An x between
			// ATOZ_STARTX + 3 units and ATOZ_STARTX + 4 units gives 3, which is "D".
			int nowClick = (int) ((GestureX - NemoNumber.ATOZ_STARTX) / NemoNumber.ATOZ_LENGTH_PER_UNIT);
			// Acts only when the index changes and lies within 0–26, so moving inside one label
			// does not restart the timer.
			if (nowClick != nowOnLabel && nowClick <= 26 && nowClick >= 0) {
				if (nowOnLabel != -1) {
					allLabel[nowOnLabel].setText(labelList[nowOnLabel]);
				} else {
					biggerLabel.setVisibility(View.VISIBLE);
					biggerLabel_light.setVisibility(View.VISIBLE);
				}
				// The chosen label is blanked while the enlarged copy and its light are placed
				// over it at index × ATOZ_LENGTH_PER_UNIT plus their offsets.
				allLabel[nowClick].setText("");
				nowOnLabel = nowClick;
				biggerLabel.setText(labelList[nowOnLabel]);
				biggerLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(NemoNumber.BIG_LABEL_WIDTH,
						NemoNumber.BIG_LABEL_HEIGHT, nowOnLabel * NemoNumber.ATOZ_LENGTH_PER_UNIT
								+ NemoNumber.BIG_LABEL_CHANGER, NemoNumber.BIG_LABEL_Y));
				biggerLabel_light
						.setLayoutParams(new AbsoluteLayout.LayoutParams(NemoNumber.BIG_LABEL_LIGHT_LEN_AND_WID,
								NemoNumber.BIG_LABEL_LIGHT_LEN_AND_WID, nowOnLabel * NemoNumber.ATOZ_LENGTH_PER_UNIT
										+ NemoNumber.BIG_LABEL_LIGHT_CHANGER, NemoNumber.BIG_LABEL_LIGHT_Y));

				dTime = (int) Calendar.getInstance().getTimeInMillis();

				Handler hdl = new TouchHandler();
				Thread thd = new Thread() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message ms = new Message();
						ms.what = 0;
						hdl.sendMessage(ms);
					}
				};
				thd.start();
			}

			// A lift within 500 ms of the last change jumps at once. Otherwise TouchHandler has
			// already jumped.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int sTime = (int) Calendar.getInstance().getTimeInMillis();
				if (sTime - dTime <= 500) {
					getListView().setSelection(mAZindex[nowOnLabel]);
				}
			}
			return true;
		}
	};

	/**
	 * Returns false, so the list still scrolls and clicks normally. Before any render mAda is
	 * null, and the exception this causes is swallowed.
	 */
	private OnTouchListener back = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					preX = event.getRawX();
					preY = event.getRawY();
				}
				// Highlights are cleared on the lift, or once the finger strays more than 10 px
				// from the press point on either axis.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (pageMode == 1)
						mAda.setNothingArrowPhoto();
					if (pageMode != 2)
						mAda.setNothingArrow();
					mAda.setNothingBackground();
					X = event.getRawX();
				} else if (Math.abs(preX - event.getRawX()) > 10
						|| Math.abs(preY - event.getRawY()) > 10) {
					if (pageMode == 1)
						mAda.setNothingArrowPhoto();
					if (pageMode != 2)
						mAda.setNothingArrow();
					mAda.setNothingBackground();
				}
			} catch (Exception e) {
			}
			return false;
		}

	};

	/**
	 * Shows the row's cover scaled to the big cover size. A null entry, the text "null" or a
	 * failed decode shows the default landscape image instead.
	 */
	private void setLandAlbumPhoto(int position) {
		if (coverPath.get(position) != null
				&& !coverPath.get(position).equals("null")) {

			Bitmap bm = Utils.getScaledImage(coverPath.get(position),
					NemoNumber.BIG_COVER_WIDTH, NemoNumber.BIG_COVER_HEIGHT, false, 0);
			if (bm != null) {
				albumPhoto.setImageBitmap(bm);
			} else {
				albumPhoto
						.setImageResource(R.drawable.music_playview_land_imageback);
			}

		} else {
			albumPhoto
					.setImageResource(R.drawable.music_playview_land_imageback);
		}
	}

	private void showToast(int res) {
		// One Toast is kept and its text replaced, rather than making a new one on each call.
		if (mToast == null) {
			mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		}

		mToast.setText(res);
		mToast.show();
	}

}
