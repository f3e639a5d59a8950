/*
 * Lists device media from the MediaStore in one of four modes chosen by the "media" extra: all
 * music, all video, recently played video or camera video. It starts the music or video player
 * when a row is tapped. onCreate picks the layout and pageMode. onResume sets the background and,
 * the first time only, posts showFiles through a short delayed handler; showFiles fills the
 * parallel lists mFileList, mIds and dataArrayList and wraps dataArrayList in a
 * ControlListAdapter. In the all-video and camera modes, ExtractKeyFrameThread asks
 * WatchdogService for missing thumbnails and copies finished paths back into dataArrayList and the
 * adapter, while UpdateListHandler redraws the visible rows. Two image buttons show a pressed
 * image on touch, ClickHandler restores them 300 ms after release, and a static receiver finishes
 * the most recently created instance when storage is unmounted.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.Toast;

import com.valvalio.lp4parser.LightMP4Parser;
import com.valvalio.lp4parser.MP4Information;
import com.valvalio.nemoplayer.database.SettingsAdapter;
import com.valvalio.nemoplayer.mediainfo.ControlListAdapter;
import com.valvalio.nemoplayer.mediainfo.CursorController;
import com.valvalio.nemoplayer.mediainfo.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.taltalix.ro.common.ROFileFilter;
import org.taltalix.ro.common.Tools;

public class AllMediaActivity extends ListActivity
{
	/**
	 * File path of each listed row, in the same order as dataArrayList, so one list position
	 * indexes both lists.
	 */
	ArrayList<String> mFileList = new ArrayList<String>();
	ArrayList<Long> mLastPlayed = null;
		
	/**
	 * MediaStore _ID of each video row, in row order; ExtractKeyFrameThread turns an ID back into
	 * a row position with indexOf. fetchAllMusic leaves it empty.
	 */
	private ArrayList<Integer> mIds;
	
	/**
	 * 0 all music, 1 all video, 2 recent video, 3 camera video, set from the "media" extra; it
	 * selects the layout, background, fetch method and whether thumbnails are extracted.
	 */
	private int pageMode;
	/**
	 * Set once onResume has scheduled showFiles, so later resumes don't reload the list;
	 * onListItemClick ignores taps while it is false.
	 */
	private boolean hasShown = false;
	private ControlListAdapter mAdp = null;
	private AbsoluteLayout al;
	private ImageView return_button;
	private ImageView now_playing;
	
	private String mCurrentPath;
	private String[] mCurrentList;
	/**
	 * First entry of the recently played video list, of the form "path::value"; the now-playing
	 * handler splits it on "::" and uses the path part.
	 */
	private String shortcutPath;
	private ArrayList<String> recentlyPlayed;
	/**
	 * Static so the static broadcastRec can reach the screen; onCreate overwrites it with each new
	 * instance.
	 */
	private static Activity act;
	/**
	 * Message codes sent to ClickHandler, telling it which button image to restore.
	 */
	private static final int isReturn = 1;
	private static final int isNowPlay = 2;
	
    private int mSelectedPosition;
    /**
     * 1 when the display rotation was ROTATION_90 at creation, else 0; every image and background
     * choice reads it to pick the landscape or portrait drawable.
     */
    private int orien = 0;
    private static final int CMENU_PLAY_ID = 0;
    private static final int CMENU_ADD_TO_PLAYLIST_ID = 1;
    private static final int CMENU_DELETE_ID = 2;
    /**
     * Becomes true at the end of showFiles; the thread started in onCreateDialog polls it every
     * 100 ms and dismisses the progress dialog when it is set.
     */
    private boolean isRendered = false;
    /**
     * Static, so the 10-second limit on the thumbnail toast in extractKeyFrame holds across
     * instances.
     */
    private static long lastShowBusyToast = 0;
    /**
     * Raw coordinates of the last ACTION_DOWN on either image button, shared by both button
     * listeners to tell a tap from a drag.
     */
    private double GestureX;
	private double GestureY;
	   
    ProgressDialog mDialog;  
	private Toast mToast;
	
	ArrayList<MediaInfo> mDisplay = new ArrayList<MediaInfo>();
	/**
	 * One String[] per row. All and camera video: {id, display name, formatted duration, mime
	 * type, thumbnail path}. Music: {id, title, artist}. Recent video: {id, name, value from the
	 * entry, thumbnail path}.
	 */
	ArrayList<String[]> dataArrayList = new ArrayList<String[]>();
    /**
     * Page number registered with Utils.setPage in onResume; CBackgroundHandler drops the
     * background only once the current page differs from it.
     */
    private final int SERIAL_NUM = 4;
    /**
     * A touch counts as a tap only if the raw position moved less than
     * NemoNumber.TOUCH_FAULT_LIMIT on both axes between down and up. For example, down at
     * (100,200) and up at (104,203) moves 4 and 3 pixels, so it is a tap when the limit exceeds 4.
     */
    OnTouchListener nowPlay = new OnTouchListener(){
        public boolean onTouch(View view, MotionEvent event) {
        	if(event.getAction()==MotionEvent.ACTION_DOWN){
            	now_playing.setImageResource(orien == 0? R.drawable.playing_shortcut_down:R.drawable.playing_shortcut_land_down);
            	GestureX=event.getRawX();
 				GestureY=event.getRawY();	
			  }
			else if(event.getAction()==MotionEvent.ACTION_UP)
            	if (Math.abs(GestureX-event.getRawX())<NemoNumber.TOUCH_FAULT_LIMIT && Math.abs(GestureY-event.getRawY())<NemoNumber.TOUCH_FAULT_LIMIT){
		        	  // In music mode, mCurrentPath and mCurrentList come from music_checker,
		        	  // which shows this button only when the playback service reports it is
		        	  // playing.
		        	  if(pageMode == 0 || shortcutPath == null){
			        	 ArrayList<String> songpath_current = new ArrayList<String>();
			        	  for (String os : mCurrentList){
			         	    songpath_current.add(os);
			        	  }
			        	 MusicPlayActivity.launch(getApplicationContext(), mCurrentPath,"whatever",songpath_current);
		        	  }else{
		        		  	// Element 0 is the file path; the last played video is launched at
		        		  	// that path's index in the saved "last_playlist_video" list, and only
		        		  	// if the file still exists.
		        		  	String [] pathTime = shortcutPath.split("::");
		        		    File f = new File(pathTime[0]);
		        		    if (f.exists()) {
		          				ArrayList<String> lastPlaylist = RecentlyController.getLastPlaylist(getApplicationContext(), "last_playlist_video");
		          				VideoPlayActivity.launch(getApplicationContext(), lastPlaylist.indexOf(pathTime[0]),lastPlaylist);
		        		    }
		        	  }
            }
        	
            // Every ACTION_UP, tap or not, schedules the image restore. The handler is created
            // here on the UI thread, so its handleMessage runs there after the worker thread's 300
            // ms sleep.
            if (event.getAction()==MotionEvent.ACTION_UP){
                  Handler handler = new ClickHandler();
                  Thread t = new Thread(){
                  public void run(){
                            try{
                                    Thread.sleep(300);
                            } catch (InterruptedException e){}
                            Message m = new Message();
                            m.what = isNowPlay;
                            handler.sendMessage(m);
                  }
               };
            t.start();
            }
            return true;
        }
    };
      
    /**
     * Same tap test and restore pattern as nowPlay, but a tap closes the activity.
     */
    OnTouchListener return_back = new OnTouchListener(){
        public boolean onTouch(View view, MotionEvent event) {
        	if(event.getAction()==MotionEvent.ACTION_DOWN){
				return_button.setImageResource(orien == 0? R.drawable.return_drawable_down:R.drawable.return_drawable_land_down);
				GestureX=event.getRawX();
 				GestureY=event.getRawY();	
			  }
			else if(event.getAction()==MotionEvent.ACTION_UP)
            	if (Math.abs(GestureX-event.getRawX())<NemoNumber.TOUCH_FAULT_LIMIT && Math.abs(GestureY-event.getRawY())<NemoNumber.TOUCH_FAULT_LIMIT)
            		finish();
            if (event.getAction()==MotionEvent.ACTION_UP){
                  Handler handler = new ClickHandler();
                  Thread t = new Thread(){
                  public void run(){
                            try{
                                    Thread.sleep(300);
                            } catch (InterruptedException e){}
                            Message m = new Message();
                            m.what = isReturn;
                            handler.sendMessage(m);
                  }
               };
            t.start();
            }
            return true;
        }
    };
    
	/**
	 * Registered for both mounted and unmounted events with the file scheme, but acts only on
	 * unmounted by finishing the instance held in act.
	 */
	private static final BroadcastReceiver broadcastRec = 
		new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
				act.finish();
		}
	};
	
    //Update Background Handler
    class CBackgroundHandler extends Handler {
        /**
         * Posted from onPause after 2 s; if another page has become current meanwhile, clears the
         * drawable callback and removes this screen's background.
         */
        public void handleMessage(android.os.Message msg) {
            if (Utils.getPage() != SERIAL_NUM) {
        		if(al.getBackground() != null) {
                     al.getBackground().setCallback(null);
                     al.setBackgroundDrawable(null);
                }
            }
        	super.handleMessage(msg);
        }
    }

    //Click Handler
    class ClickHandler extends Handler {
    	
    	ClickHandler(){
    		super();
		}
    	
        //Restores the button images after a touch
        public void handleMessage(android.os.Message msg) {
    		switch(msg.what) {
    		case isReturn:
    			return_button.setImageResource(orien == 0? R.drawable.return_drawable:R.drawable.return_drawable_land);
	            break;
	        case isNowPlay:
	            now_playing.setImageResource(orien == 0? R.drawable.playing_shortcut:R.drawable.playing_shortcut_land);
	            break;

    		}
    		super.handleMessage(msg);
    	}
    };
    
    private ServiceConnection music_checker = new ServiceConnection() {
		// Wraps the binder; the path and playlist are read only when Utils.sService is non-null
		// and the service reports it is playing, and only then is the now-playing button shown.
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			IMediaPlaybackService mService = IMediaPlaybackService.Stub.asInterface(obj);
			if (Utils.sService != null) {
				try {
					if (mService.isPlaying()) {
						mCurrentPath = mService.getPath();
						mCurrentList = mService.getPlaylist();
						now_playing.setVisibility(View.VISIBLE);
						if(mAdp!=null){
							mService.getAudioId();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		public void onServiceDisconnected(ComponentName classname) {
		}
	};

    /**
     * onCreate: Any Exception or OutOfMemoryError during setup finishes the activity at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try{    		
	        super.onCreate(savedInstanceState);

			act = this;
			registerMount(this);
	        
	        // Android requires window features to be requested before setContentView is called
	        // below.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        Display display = getWindowManager().getDefaultDisplay(); 
			int orientation = display.getOrientation();
			if(orientation == Surface.ROTATION_90)
				orien = 1;

	        String mMedia = getIntent().getExtras().getString("media");
	        
	        getListView().setOnTouchListener(back);
	
			// The "media" extra picks both the layout and pageMode; each layout must supply
			// AbsoluteLayout01, return_button and now_playing for the lookups that follow.
			if (mMedia.equals("MUSIC_ALL")) {
				setContentView(R.layout.music_songs);
				pageMode = 0;
			} else if (mMedia.equals("VIDEO_ALL")) {
				setContentView(R.layout.video_all);
				pageMode = 1;
			} else if (mMedia.equals("VIDEO_RECENT")) {
				setContentView(R.layout.video_recent);
				pageMode = 2;
			} else if (mMedia.equals("VIDEO_CAMERA")) {
				setContentView(R.layout.video_camera);
				pageMode = 3;
			} 
			// Lets a long press on a row open onCreateContextMenu.
			registerForContextMenu(getListView());
			
			al = (AbsoluteLayout) findViewById(R.id.AbsoluteLayout01);
	        return_button = (ImageView)findViewById(R.id.return_button);
	        now_playing = (ImageView) findViewById(R.id.now_playing);
        } catch (OutOfMemoryError e) {
        	finish();
		} catch (Exception e) {
			finish();
		}
    }
    
    /**
     * Dialog id 0 is a non-cancelable progress dialog; a worker thread waits until isRendered
     * becomes true and then dismisses it. Any other id goes to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
	        case 0:
	    		mDialog = new ProgressDialog(this);
	    		mDialog.setMessage(getResources().getText(R.string.pleasewait).toString());
	    		mDialog.setIndeterminate(true);
	    		mDialog.setCancelable(false);
	    		dialog = mDialog;
	    		
	    		final Dialog d = mDialog;
	    		new Thread() {
	    			public void run() {
	    				while (isRendered != true) {
	    					try {
	    						Thread.sleep(100);
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	    				}
	    				d.dismiss();
	    			}
	    		}.start();
	    		break;
	    		
	        default:
	        	dialog = super.onCreateDialog(id);
	            break;
        }
        return dialog;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Moving the selection highlights the chosen row's arrow and background through mAdp;
    	// losing the selection clears both.
    	getListView().setOnItemSelectedListener(
    			new OnItemSelectedListener() {
					public void onItemSelected(AdapterView parentView,
							View childView, int position, long id) {
						childView.setSelected(true);
	                    mAdp.setArrow(position);
	                    mAdp.setBackground(position);
					}		
					public void onNothingSelected(AdapterView parentView) {		
						mAdp.setNothingBackground();
						mAdp.setNothingArrow();
					}
    			});
        
        return_button.setOnTouchListener(return_back);
        now_playing.setOnTouchListener(nowPlay);
        // The button starts hidden and is shown either by music_checker or by
        // showRecentlyButtonOrNot.
        now_playing.setVisibility(View.INVISIBLE);
        
        if (pageMode == 0){
        	// In music mode it binds to the playback service so music_checker can read the current
        	// track, then calls Utils.unbindFromService; other modes decide from the recently
        	// played video list.
        	Utils.bindToService(this, music_checker);
    		Utils.unbindFromService(this);
        } else {
        	showRecentlyButtonOrNot();
        }
    }
    
	/**
	 * Registers the shared static receiver on the given context; onDestroy unregisters it.
	 */
	public static void registerMount(Context c) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		c.registerReceiver(broadcastRec, intentFilter);
	}
    
    @Override
    public void onResume() {
    	// Marks this page as current, which CBackgroundHandler checks after a pause.
    	Utils.setPage(SERIAL_NUM);
 
		if (pageMode == 0) {
			if(orien == 0)
				al.setBackgroundResource(R.drawable.music_songs_background);
			else
				al.setBackgroundResource(R.drawable.music_songs_background_land);
		} else if (pageMode == 1) {
			if(orien == 0)
				al.setBackgroundResource(R.drawable.video_allvideo_background);
			else
				al.setBackgroundResource(R.drawable.video_all_back_land);			
		} else if (pageMode == 2) {
			if(orien == 0)
				al.setBackgroundResource(R.drawable.video_recent_background);
			else
				al.setBackgroundResource(R.drawable.video_recentlyplayed_background_land);
		} else if (pageMode == 3) {
			if(orien == 0)
				al.setBackgroundResource(R.drawable.video_camera_back);
			else
				al.setBackgroundResource(R.drawable.video_camera_back_land);
		}
		
		// Only on the first resume: a worker thread sleeps 100 ms and then posts to
		// ShowFilesHandler, so the list is loaded on the UI thread after onResume has returned.
		if (hasShown == false) {
			Handler handler = new ShowFilesHandler();
			Thread t = new Thread() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Message m = new Message();
					handler.sendMessage(m);
				}
			};
			t.start();
			hasShown = true;
		}
		super.onResume();
    }
    
	class ShowFilesHandler extends Handler {
		/**
		 * Runs showFiles on the thread that created the handler, the UI thread.
		 */
		public void handleMessage(android.os.Message msg) {
			showFiles();
			super.handleMessage(msg);
	    }
	}
	
    @Override 
    protected void onPause() {
    	// stopExtract blocks until the worker ends; the field is then nulled so extractKeyFrame
    	// builds a fresh thread next time.
    	if (extractKeyFrameThread != null)
    		extractKeyFrameThread.stopExtract();
    	extractKeyFrameThread = null;
		// The background is dropped 2 s later, and only if another page has become current by
		// then.
		Handler handler = new CBackgroundHandler();
		Thread t = new Thread(){
			public void run(){
				try{
					Thread.sleep(2000);
				} catch (InterruptedException e){
					e.printStackTrace();
				}
				Message m = new Message();
				handler.sendMessage(m);
			}
		};
		t.start();
    	super.onPause();	
    }
    
    @Override
    protected void onDestroy() {
    	// Matches the registration made through registerMount in onCreate.
    	unregisterReceiver(broadcastRec);
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
       // Menu and Search keys are consumed and do nothing; other keys go to the default handling.
       if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH)
          return true;
       else
          return super.onKeyDown(keyCode, msg);
    }
    
	/**
	 * Judge to show MP4Recently Button
	 */
	void showRecentlyButtonOrNot(){
		// Shows the now-playing button only when at least one recently played video exists, and
		// keeps the newest entry as the shortcut.
		recentlyPlayed = RecentlyController.getRecentPlayedByType(this,"video");
		if(recentlyPlayed == null || recentlyPlayed.size() == 0){
			now_playing.setVisibility(View.INVISIBLE);
		}else{
			now_playing.setVisibility(View.VISIBLE);	
			shortcutPath = recentlyPlayed.get(0);
		}
	}
	
    /**
     * Clears the shared lists and rebuilds them for the current mode; it runs on the first resume
     * and again after a delete.
     */
    private void showFiles() {
		mFileList.clear();
		dataArrayList.clear();
		if (pageMode == 0) {
			fetchAllMusic();
		} else if (pageMode == 1) {
			fetchAllVideo();
		} else if (pageMode == 2) {
			fetchRecentVideo();
		} else if (pageMode == 3) {
			fetchCameraVideo();
		}
		isRendered = true;
		// Only the all-video and camera modes store a thumbnail path at index 4, so only they
		// start thumbnail extraction.
		if (pageMode == 1 || pageMode == 3) {
			extractKeyFrame();
		}
		// Reports the first visible row to WatchdogService whenever the scroll state changes.
		getListView().setOnScrollListener(new ListScrollListener());
	}
    
    class ExtractKeyFrameThread extends Thread {
		/**
		 * ExtractKeyFrameThread: run hands the map to WatchdogService.setKeyFrame, then polls
		 * WatchdogService.getUpdatedKeyFrame every 700 ms and applies new rows. If setKeyFrame
		 * throws, isShutDown is set and the polling loop never runs.
		 */
		private boolean isShutDown = false;
		/**
		 * Number of videos handed over; the polling loop ends once the updated list holds at least
		 * this many rows.
		 */
		private int extractSize = 0;
		/**
		 * Maps each video ID that needs a thumbnail to its row index.
		 */
		HashMap<Integer, Integer> unExtractedVideoID = null;

		final UpdateListHandler updateListhandler = new UpdateListHandler();

		public void run() {
			if (unExtractedVideoID == null)
				return;

			try {
				WatchdogService.stopExtract(false);
				WatchdogService.setKeyFrame(getContentResolver(),
						unExtractedVideoID, mIds);
			} catch (OutOfMemoryError e) {
				isShutDown = true;
			} catch (NullPointerException e) {
				isShutDown = true;
			} catch (Exception e) {
				isShutDown = true;
			}

			int getDataStartKey = 0;
			while (isShutDown != true) {
				if (isShutDown)
					break;
				// Each entry is {video id, thumbnail path}; the loop below reads them in this
				// form.
				ArrayList<String[]> al = WatchdogService
						.getUpdatedKeyFrame();

				// Rows are copied once the list holds more than getDataStartKey entries.
				// getDataStartKey counts the rows already applied, so each row is applied once.
				if (al.size() > getDataStartKey) {
					// Example: the first poll returns 3 rows, so rows 0 to 2 are applied and
					// getDataStartKey becomes 3; a later poll with 5 rows applies only rows 3 and
					// 4.
					for (; getDataStartKey < al.size(); getDataStartKey++) {
						int video_ID = Integer.valueOf(al
								.get(getDataStartKey)[0]);
						// The row position is the ID's index in mIds, which holds IDs in the same
						// order as dataArrayList.
						int location = mIds.indexOf(video_ID);

						String[] temp = dataArrayList.get(location);
						temp[4] = al.get(getDataStartKey)[1];
						mAdp.setVideoPath(location, temp[4]);
						dataArrayList.set(location, temp);
					}
				}
				// A redraw is requested after every poll, even when no new rows arrived.
				Message msg = new Message();
				updateListhandler.sendMessage(msg);
				// Example: with 5 videos handed over, the loop stops on the first poll that
				// returns 5 or more rows.
				if (extractSize <= al.size()) {
					break;
				}
				try {
				Thread.sleep(700);
				} catch (InterruptedException ex) {
				}
			}
			super.run();
		}

		public void setUnExtractVideo(HashMap<Integer, Integer> hm) {
			unExtractedVideoID = hm;
			extractSize = hm.size();
		}

		/**
		 * Sets the flag, tells the service to stop and interrupts the thread to break its sleep,
		 * then joins until run returns; if the thread isn't alive it does nothing. It is called
		 * from onPause, so it blocks the UI thread until the worker exits.
		 */
		public void stopExtract() {
			if (isAlive() == true) {
				isShutDown = true;
				WatchdogService.stopExtract(true);
				this.interrupt();
				try {
					this.join();
				} catch (InterruptedException e) {
				}
			}
		}
	};
    
    class UpdateListHandler extends Handler {
		/**
		 * Visible child i shows adapter position firstVisible + i, so its thumbnail is loaded from
		 * that row's index 4. Example: with rows 10 to 14 visible, children 0 to 4 get rows 10 to
		 * 14.
		 */
		public void handleMessage(android.os.Message msg) {
			ListView lv = getListView();
			int startPosition = lv.getFirstVisiblePosition();
			int lastPosition = lv.getLastVisiblePosition();
			
			for (int i = 0; i <= (lastPosition - startPosition); i++) {
				View childView = lv.getChildAt(i);
				
				if (childView != null) {
					ImageView video_photo = (ImageView) childView.findViewById(R.id.video_photo);
					video_photo.setImageDrawable(Drawable.createFromPath(dataArrayList.get(startPosition + i)[4]));
				}
			}
			super.handleMessage(msg);
		}
	};
  
    /**
     * Position of the last ACTION_DOWN on the list, used by the back listener.
     */
    double preX = 0;
    double preY = 0;
    
    // Clears the list highlight when a touch ends or moves away
    OnTouchListener back = new OnTouchListener(){
        // Clears on ACTION_UP, or on any other event once the finger is more than 10 pixels from
        // the down point on either axis; for example, a move from (50,50) to (50,62) clears. It
        // returns false so the list still handles the touch.
        public boolean onTouch(View view, MotionEvent event) {
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		preX = event.getRawX();
        		preY = event.getRawY();
        	}
        	if (event.getAction() == MotionEvent.ACTION_UP) {
        		if (mAdp != null) {
        			mAdp.setNothingArrow();
        			mAdp.setNothingBackground();
        		}
        	} else if ((Math.abs(preX - event.getRawX()) > 10 || Math.abs(preY - event.getRawY()) > 10)
        			&& mAdp != null) {
        		mAdp.setNothingArrow();
        		mAdp.setNothingBackground();
        	}
        	return false;
        }
    };
    
	//Extract key frame, include get and create thumbnail
	ExtractKeyFrameThread extractKeyFrameThread = new ExtractKeyFrameThread();
	/**
	 * Collects rows whose thumbnail path is null or points to a missing file, skips rows marked
	 * NemoNumber.NoKeyFrame, and quietly skips any row whose data throws, such as a non-numeric
	 * ID.
	 */
	private void extractKeyFrame() {
		HashMap<Integer, Integer> unExtractVideoID = new HashMap<Integer, Integer>();
		for (int i = 0; i < dataArrayList.size(); i++) {
			String[] data = dataArrayList.get(i);

			try {
				if (data[4] == null)
					unExtractVideoID.put(Integer.valueOf(data[0]), i);
				else if (NemoNumber.NoKeyFrame.equals(data[4]))
					;
				// do nothing
				else {
					File file = new File(data[4]);
					if (!file.exists()) {
						unExtractVideoID.put(Integer.valueOf(data[0]), i);
					}
				}
			} catch (Exception e) {
			}
		}

		if (unExtractVideoID.size() > 0) {
			// The toast appears at most once every 10 seconds across all instances.
			if (System.currentTimeMillis() - lastShowBusyToast > 10000) {
				showToast(R.string.initialKeyframe);
				lastShowBusyToast = System.currentTimeMillis();
			}
			try {
				// Rebuilt here when onPause has nulled the field.
				if (extractKeyFrameThread == null)
					extractKeyFrameThread = new ExtractKeyFrameThread();
				extractKeyFrameThread.setUnExtractVideo(unExtractVideoID);
				// A Thread object can be started only once, so starting one that has already run
				// throws IllegalThreadStateException; that is caught and no second run begins.
				extractKeyFrameThread.start();
			} catch (IllegalThreadStateException e1) {
			}
		}
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	mAdp.change(null);
    	if (hasShown != true) 
			return;

		File file = new File(mFileList.get(position));
		if (file.isFile()) {
			if (pageMode == 0) {
				// Music mode saves the path as the "lastfile" setting and passes the whole list to
				// the player.
				SettingsAdapter.Config.update(this, "lastfile", file.getPath());
				MusicPlayActivity.launch(getApplicationContext(),file.getPath(),file.getParent(),mFileList);		
	         } else {
	        	 // Files that pass the video filter open with their position in the full list; any
	        	 // other file opens by its path alone.
	        	 if(ROFileFilter.getVideoFilter().accept(file.getParentFile(), file.getName())){
	        		 VideoPlayActivity.launch(getApplicationContext(), position,mFileList);
	        	 }else{
	        		 VideoPlayActivity.launch(getApplicationContext(), file.getPath());
	        	 }
	         }
		}
    }
    
    /**
     * Keeps the paths for which Utils.isMusicFile returns true, in their original order.
     */
    private ArrayList<String> getMusicList(ArrayList<String> list){
    	ArrayList<String> ret = new ArrayList<String>();
    	for (String path : list){
    		if (Utils.isMusicFile(path)) ret.add(path);
    	}
    	return ret;
    }
    
	/**
	 * Queries all external audio sorted by title and adds each row's path and {id, title, artist};
	 * the cursor is closed only when it has at least one row.
	 */
	protected void fetchAllMusic() {
 		mIds = new ArrayList<Integer>();
		final Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String [] projection = new String[]{
				BaseColumns._ID,
				MediaStore.Audio.AudioColumns.TITLE,
				MediaStore.Audio.AudioColumns.ARTIST,
				MediaStore.Audio.AudioColumns.DATA
		};
		
		Cursor cur = managedQuery(musicUri, projection, null, null, MediaStore.Audio.AudioColumns.TITLE);
		
		if (cur != null) {
			if (cur.moveToFirst() != false) {
				do {
					mFileList.add(cur.getString(3));
					dataArrayList.add(new String[] {
							cur.getInt(0)+"",cur.getString(1),cur.getString(2)
					});
				} while(cur.moveToNext() != false);
				// The cursor is released from activity management before it is closed, so the
				// activity won't touch it again later.
				stopManagingCursor(cur);
				cur.close();
			}
		}
		
		ControlListAdapter adp = new ControlListAdapter (
				this,CursorController.getSongCursor(dataArrayList),3,0
		);
		setListAdapter(adp);
		mAdp = adp;
		getListView().setOnTouchListener(back);
    }
	
	/**
	 * Projection indexes: 0 id, 1 display name, 2 duration, 3 mime type, 4 mini_thumb_data, 5 data
	 * (file path); the rows are sorted by display name.
	 */
	protected void fetchAllVideo() {
		mIds = new ArrayList<Integer>();
		final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		final String [] projection = new String[]{
			BaseColumns._ID,
			MediaStore.Video.VideoColumns.DISPLAY_NAME,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.MIME_TYPE,
			"mini_thumb_data",
			MediaStore.Video.VideoColumns.DATA
		};

		Cursor cur = managedQuery(videoUri, projection, null, null, MediaStore.Video.VideoColumns.DISPLAY_NAME);

		if (cur != null) {
			if (cur.moveToFirst() != false) {
				do {
					mFileList.add(cur.getString(5));
					mIds.add(cur.getInt(0));

					int id = cur.getInt(0);
					int duration = cur.getInt(2);
					String path = cur.getString(5);
					String thumbPath = cur.getString(4);

					// check duration
					if (duration == 0
							&& path.indexOf("/DCIM/Camera") != -1) {
						duration = updateDuration(id, path);

						try {
							thumbPath = updateKeyFrame(id, path,
									thumbPath);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// Tools.MSecTo formats the millisecond duration for display; the thumbnail
					// path may still be null, which extractKeyFrame handles later.
					dataArrayList.add(new String[] { cur.getInt(0) + "",
							cur.getString(1),
							Tools.MSecTo(duration),
							cur.getString(3), thumbPath });
				} while (cur.moveToNext() != false);
				stopManagingCursor(cur);
				cur.close();
			}
		}

		ControlListAdapter ada = new ControlListAdapter (
				this,CursorController.getVideoCursor(dataArrayList),4,1
		);
		setListAdapter(ada);
		mAdp = ada;
		getListView().setOnTouchListener(back);
	}
	
	/**
	 * Each recent entry "path::value" is looked up by an exact _data match; entries with no
	 * MediaStore row are skipped, so the list can be shorter than the recent list.
	 */
	protected void fetchRecentVideo() {
		mIds = new ArrayList<Integer>();
		ArrayList<String> recentlyPlayed = RecentlyController.getRecentPlayedByType(this, "video");
		final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		final String [] projection = new String[]{
				BaseColumns._ID,
				MediaStore.Video.VideoColumns.DISPLAY_NAME,
				"mini_thumb_data",
				MediaStore.Video.VideoColumns.DATA
		};
		
		for (int i = 0; i < recentlyPlayed.size(); i++) {
			String [] pathTime = recentlyPlayed.get(i).split("::");
			
			String selection = "_data=?";
			Cursor cur = managedQuery(videoUri, projection, selection, new String[] { pathTime[0] }, null);

			if (cur != null) {
				if (cur.moveToFirst() != false) {
					mFileList.add(cur.getString(3));
					mIds.add(cur.getInt(0));
					// The third column holds the entry's second part, parsed as a long and turned
					// back into text; these rows have only four columns.
					dataArrayList.add(new String[] {
							cur.getInt(0)+"",cur.getString(1),Long.parseLong(pathTime[1])+"", cur.getString(2)
					});
					stopManagingCursor(cur);
					cur.close();
				}
			}
		}
		
		ControlListAdapter adp = new ControlListAdapter(
				this,CursorController.getRecentVideoCursor(dataArrayList),4,0
		);
		setListAdapter(adp);
		mAdp = adp;
		getListView().setOnTouchListener(back);
	}
	
	/**
	 * Like fetchAllVideo, but only rows whose _data starts with /sdcard/DCIM/Camera/ are queried,
	 * and rows with a negative duration are left out of all three lists.
	 */
	protected void fetchCameraVideo() {
		mIds = new ArrayList<Integer>();
		final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		final String [] projection = new String[]{
			BaseColumns._ID,
			MediaStore.Video.VideoColumns.DISPLAY_NAME,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.MIME_TYPE,
			"mini_thumb_data",
			MediaStore.Video.VideoColumns.DATA
		};
		
		String selection = "_data LIKE \"/sdcard/DCIM/Camera/%\"";
	    
	    Cursor cur = managedQuery(videoUri, projection, selection, null, MediaStore.Video.VideoColumns.DISPLAY_NAME);
	    
		if (cur != null) {
			if (cur.moveToFirst() != false) {
				do {
					// The skip check runs before any list is appended, so mFileList, mIds and
					// dataArrayList stay aligned.
					if (cur.getInt(2) >= 0) {
						mFileList.add(cur.getString(5));
						mIds.add(cur.getInt(0));
						
						int id = cur.getInt(0);
						int duration = cur.getInt(2);
						String path = cur.getString(5);
						String thumbPath = cur.getString(4);
						
						// check duration
						if (duration == 0 && path.indexOf("/DCIM/Camera") != -1) {
							duration = updateDuration(id, path);
							try {
								thumbPath = updateKeyFrame(id,path,thumbPath);
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
						
						dataArrayList.add(new String[] { cur.getInt(0) + "",
								cur.getString(1),
								Tools.MSecTo(duration),
								cur.getString(3), thumbPath });
					}
				} while (cur.moveToNext() != false);
				stopManagingCursor(cur);
				cur.close();
			}
		}

		ControlListAdapter adp = new ControlListAdapter(this,
				CursorController.getVideoCursor(dataArrayList),
				4, 1);
		setListAdapter(adp);
		mAdp = adp;
		getListView().setOnTouchListener(back);
	}
    
	/**
	 * Parses the file with LightMP4Parser and stores its duration times 1000 in the DURATION
	 * column of the row with this ID; for example, 42 is stored as 42000.
	 */
	protected Integer updateDuration(Integer id ,String filepath) {
		ContentResolver cr = getContentResolver();
		Uri videoUri = Video.Media.EXTERNAL_CONTENT_URI;

		MP4Information info = LightMP4Parser.parse(filepath);
		Integer duration = info.duration * 1000;

		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Video.VideoColumns.DURATION, duration);
		String where = MediaStore.Video.VideoColumns._ID + "=" + id;
		cr.update(videoUri, values, where, null);

		return duration;
	}

	/**
	 * Returns "" when Utils.checkThumbDirectory fails; otherwise returns the thumbnail path, which
	 * may be newly generated or null if scaling failed.
	 */
	public String updateKeyFrame(Integer id, String path, String thumbPath)
			throws Exception {
		String res = "";
		ContentResolver cr = getContentResolver();
		Uri videoUri = Video.Media.EXTERNAL_CONTENT_URI;

		if (Utils.checkThumbDirectory()) {
			// A new name is the current time in milliseconds followed by a random number from 0 to
			// 999 and ".jpg", inside Utils.thumbnailDirectory.
			if (thumbPath == null) {
				Random rand = new Random();
				thumbPath = Utils.thumbnailDirectory + "/"
						+ Long.toString(System.currentTimeMillis())
						+ rand.nextInt(1000) + ".jpg";
			}

			try {
				File file = new File(thumbPath);
				// A thumbnail is made only when the file doesn't exist yet: a video frame is
				// grabbed, scaled to the list size, written as JPEG at quality 75, and its path
				// saved in mini_thumb_data.
				if (!file.exists()) {
					Bitmap thumbBmp = Utils.getVideoFrame(path);
					if (thumbBmp != null) {
						thumbBmp = Utils.getNoIDThumb(thumbBmp, NemoNumber.VIDEO_LIST_WIDTH, NemoNumber.VIDEO_LIST_HEIGHT);
						if (thumbBmp == null)
							thumbPath = null;
						else {
							FileOutputStream outStream = new FileOutputStream(
									thumbPath);

							thumbBmp.compress(Bitmap.CompressFormat.JPEG, 75,
									outStream);
							outStream.close();

							ContentValues values = new ContentValues(1);
							values.put(
									"mini_thumb_data",
									thumbPath);
							String where = MediaStore.Video.VideoColumns._ID
									+ "=" + id;
							cr.update(videoUri, values, where, null);
						}
					}
				}
			} catch (Exception e) {
			}

			res = thumbPath;
		}
		return res;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfoIn) {
        menu.add(0, CMENU_PLAY_ID, 0, R.string.cmenu_play);
        menu.add(0, CMENU_DELETE_ID, 0, R.string.cmenu_delete);
        if (pageMode == 0)
        	menu.add(0, R.id.cmenu_edit_id3_tag, 0, R.string.cmenu_edit_id3_tag);
        
        mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfoIn).position;
        menu.setHeaderTitle(getItemTitle(mSelectedPosition));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {            
            case CMENU_PLAY_ID: {
                if (mSelectedPosition >= 0) {
                	File file = new File(getItemPath(mSelectedPosition));
                	if (file.isFile()) {
                		// Play picks the player with the file filters: video files open in the
                		// video player; music files save "lastfile" and open in the music player;
                		// anything else goes to the video player.
                		if(ROFileFilter.getVideoFilter().accept(file.getParentFile(), file.getName())){
                			VideoPlayActivity.launch(
                					getApplicationContext(), file.getPath());
                		} else if (ROFileFilter.getMusicFileFilter().accept(file.getParentFile(), file.getName())) {
                			SettingsAdapter.Config.update(this,"lastfile",file.getPath());
                			MusicPlayActivity.launch(getApplicationContext(), file.getPath());
                		} else {
                			VideoPlayActivity.launch(
                					getApplicationContext(), file.getPath());
                		}
                    }
                 }
                return true;
            }
            case CMENU_ADD_TO_PLAYLIST_ID: {
            	return true;
            }
            case R.id.cmenu_edit_id3_tag: {
            	// Passes the row's file path to the tag editor as the "filepath" extra.
            	Intent i = new Intent(this, ID3EditActivity.class);
            	i.putExtra("filepath", getItemPath(mSelectedPosition));
            	startActivity(i);
            	return true;
            }
            case CMENU_DELETE_ID: {
                // Asks for confirmation; on yes, a regular file is deleted from storage, the list
                // is rebuilt with showFiles and a notice is shown.
                AlertDialog.Builder b = new AlertDialog.Builder(AllMediaActivity.this);
                b.setMessage(R.string.confirm_delete);
                b.setTitle(R.string.delete);
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    
                    public void onClick(DialogInterface dialog, int which) { 
                    	File file = new File(getItemPath(mSelectedPosition));
                    	if (file.isFile()) {
                    		file.delete();
                         	showFiles();
                         	showToast(R.string.delete_notify);
                         }
                    }
                });
                b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    
                    public void onClick(DialogInterface dialog, int which) {  
                        //NoOperation
                    }
                });
                b.show();
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    String getItemTitle(int position) {
        // The adapter's items are row views; the row's title comes from the adapter.
        return mAdp.getText(position);
    }
	
    String getItemPath(int position) {
        // The position indexes mFileList, which is kept in row order.
        return mFileList.get(position);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return false;
    }
    
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing.
     */
    private void showToast(int resid) {
		if (mToast == null)
			mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		mToast.setText(resid);
		mToast.show();
	}

    @Override
	public void onWindowFocusChanged (boolean hasFocus) {
    	if (hasFocus) {
    		if (pageMode == 1 || pageMode == 3) {
    			if (dataArrayList.size() > 0) {
    				try {
    					extractKeyFrame();
    				} catch(Exception ex) {
    					ex.printStackTrace();
    				}
    			}
    		}
		}
		super.onWindowFocusChanged(hasFocus);
	}
    
	class ListScrollListener implements OnScrollListener {
		/**
		 * Tracks the first visible row on each scroll and hands it to WatchdogService whenever the
		 * scroll state changes.
		 */
		private int startPosition = 0;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			WatchdogService.setStartPosition(startPosition);
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			startPosition = firstVisibleItem;
		}
	};
}
