/*
 * Runs a home screen with three pages, music, video and photos, each with its own list of browsing
 * rows and a "recently played" panel. onCreate probes the SD card, builds the views and opens the
 * remembered page through its click method. onResume binds the playback service, redraws the panel
 * and, while the watchdog service is loading, keeps a progress dialog up from a polling thread.
 * The static mSelectedPage survives across instances; between onPause and onResume, 0 marks that
 * the photo page was showing. updateRecently takes the panel's entry from the path the playback
 * service reports, delivered by the service connection and a meta-changed broadcast, or from
 * RecentlyController histories.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.nemoplayer.database.SettingsAdapter;
import com.valvalio.nemoplayer.imageutil.PhotoMarqueeHandler;
import com.valvalio.nemoplayer.imageutil.PhotoMarqueeThread;
import com.valvalio.nemoplayer.mediainfo.ControlListAdapter;
import com.valvalio.taglib.MP3Information;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.taltalix.ro.common.ROFileFilter;

/**
 * Implements the URL callback so an address typed into GoToURLDialog is played as a video.
 */
public class MainActivity extends ListActivity implements GoToURLDialog.GoToURLCallback{
	/**
	 * Static so that the static media receiver can finish whichever instance onCreate stored last.
	 */
	private static Activity act;
	/**
	 * Current page: 1 music, 2 video, 3 photo, and 0 while paused on the photo page; being static,
	 * a new instance reopens the last page, starting with photo.
	 */
	private static int mSelectedPage = 3;
	/**
	 * Page id this screen registers through Utils.setPage; CBackgroundHandler compares against it
	 * to tell whether another screen took over.
	 */
	private final int SERIAL_NUM = 0;
	/**
	 * Set by checkSDCard when the test write fails; it then blocks the resume work and the photo
	 * marquee.
	 */
	private static boolean isNOSDcard = false;
	/**
	 * Path, title, thumb and cover of the item shown in the panel, filled by updateRecently and
	 * used by recently_Played to relaunch it.
	 */
	private String mLastMusicPath = "", mLastVideoPath = "",
			mLastVideoTitle,  mLastVideoThumbPath = "", mLastMusicCover;
	private ImageView mVCover, mVBackground;
	private ImageButton mVIv1, mVIv2, mVIv3;
	private TextView mVRecenS, mVRecenF;
	private ImageView mVenter;
	private AbsoluteLayout mVLayout;
	private ImageView[] mMarqueePhoto;
	/**
	 * mRecentlyPlayed is the list updateRecently scans; mMusicRecently holds one path from the
	 * playback service or the meta-changed broadcast.
	 */
	private ArrayList<String> mRecentlyPlayed, mMusicRecently;
	private int mOrien;	// 0 : Portrait 1: Landscape
	/**
	 * Raw coordinates of the last ACTION_DOWN on the list, used by switchIcon to detect a drag.
	 */
	private double mPreX, mPreY;
	/**
	 * Adapter of the current page, replaced by each page click; selection and touch drive its
	 * highlight methods.
	 */
	private ControlListAdapter mCla;
	/**
	 * Registered for mount events too, but only unmount is acted on, by finishing the stored
	 * activity.
	 */
	private static final BroadcastReceiver broadcastRec = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
				act.finish();
			}
		}

	};

	/**
	 * When trackball focus rests on a tab button for a page not shown, switches to that page and
	 * clears the list's arrow, photo and background highlight; the event then goes on to the
	 * default handling.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {

		if(mVIv1.isFocused()&&mSelectedPage!=1){
			mVIv1_Click(false);
			mCla.setNothingArrow();
			mCla.setNothingHomePhoto();
			mCla.setNothingBackground();

		}
		else if(mVIv2.isFocused()&&mSelectedPage!=2){
			mVIv2_Click(false);
			mCla.setNothingArrow();
			mCla.setNothingHomePhoto();
			mCla.setNothingBackground();

		}
		else if(mVIv3.isFocused()&&mSelectedPage!=3){
			mVIv3_Click(false);
			mCla.setNothingArrow();
			mCla.setNothingHomePhoto();
			mCla.setNothingBackground();

		}
		return super.onTrackballEvent(event);
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			act = this;
			registerMount(this);
			registerUpdate(this);
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Only ROTATION_0 counts as portrait (mOrien 0); the other rotations all count as
			// landscape.
			if(getWindowManager().getDefaultDisplay().getOrientation()==Surface.ROTATION_0)
				mOrien = 0;
			else
				mOrien = 1;

 			// Runs before the layout is set; on failure it shows the no-SD-card dialog.
 			checkSDCard();

			setContentView(R.layout.iiivpa_tab);
			initViews();

			// Passing true forces set-up even though mSelectedPage already names this page;
			// otherwise the click methods ignore a repeat.
			if(mSelectedPage==1)
				mVIv1_Click(true);
			else if(mSelectedPage==2)
				mVIv2_Click(true);
			else if(mSelectedPage==3)
				mVIv3_Click(true);
		}
		catch(OutOfMemoryError OME){
			// Any failure during creation, including running out of memory, closes the screen.
			OME.printStackTrace();
			finish();
		}
		catch(Exception Ex){
			Ex.printStackTrace();
			finish();
		}

	}
	/**
	 * Probes the card by writing a small file; an IOException from opening, writing or closing
	 * marks the card missing.
	 */
	private void checkSDCard(){
		isNOSDcard = false;

			FileWriter fw;
			try {
				fw = new FileWriter("/sdcard/text.txt");
				fw.write("TEST");
				fw.close();
			}
			catch(IOException e){
				isNOSDcard = true;
				showDialog(2);

			}
			// The probe file is removed whether or not the write succeeded.
			File test = new File("/sdcard/text.txt");
			if(test.exists())
				test.delete();
	}
	/**
	 * Looks up the tab buttons, the panel texts, cover and overlay, and the marquee views; the
	 * texts, overlay and cover share recently_Played, so a tap on any of them replays the panel's
	 * item.
	 */
	private void initViews() {

		mVIv1 = (ImageButton)findViewById(R.id.ImageView01);
		mVIv1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mVIv1_Click(false);
			}
		});
		mVIv2 = (ImageButton)findViewById(R.id.ImageView02);
		mVIv2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mVIv2_Click(false);
			}
		});
		mVIv3 = (ImageButton)findViewById(R.id.ImageView03);
		mVIv3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mVIv3_Click(false);
			}
		});
		mVRecenF = (TextView)findViewById(R.id.TextView01);
		mVRecenF.setOnClickListener(recently_Played);
		mVRecenS = (TextView)findViewById(R.id.TextView02);
		mVRecenS.setOnClickListener(recently_Played);
		mVenter = (ImageView)findViewById(R.id.transparent_mainpage);
		mVenter.setOnClickListener(recently_Played);
		mVRecenF.setSelected(true);
		mVRecenS.setSelected(true);
		mVCover = (ImageView)findViewById(R.id.ImageView04);
		mVCover.setOnClickListener(recently_Played);
		mVBackground = (ImageView)findViewById(R.id.ImageView05);

		// In landscape the page art is a background resource; in portrait it is the image content,
		// highlighting the music tab at first.
		if(mOrien == 1)
			mVBackground.setBackgroundResource(R.drawable.main_back_music_land);
		else
			mVBackground.setImageResource(R.drawable.music_touched);

		mVLayout = (AbsoluteLayout)findViewById(R.id.AbsoluteLayout01);


		// Views photo0 to photo5 fill the array; stopPhotoMarquee and startPhotoMarquee walk it up
		// to MAIN_MARQUEE_ARRAYSIZE.
		mMarqueePhoto = new ImageView[NemoNumber.MAIN_MARQUEE_ARRAYSIZE];
		mMarqueePhoto[0] = (ImageView) findViewById(R.id.photo0);
		mMarqueePhoto[1] = (ImageView) findViewById(R.id.photo1);
		mMarqueePhoto[2] = (ImageView) findViewById(R.id.photo2);
		mMarqueePhoto[3] = (ImageView) findViewById(R.id.photo3);
		mMarqueePhoto[4] = (ImageView) findViewById(R.id.photo4);
		mMarqueePhoto[5] = (ImageView) findViewById(R.id.photo5);

	}

	@Override
  	protected void onDestroy() {
      	// As in onPause the dialog is dismissed; here it is also dropped, and both receivers
      	// registered in onCreate are unregistered.
      	stopPhotoMarquee();
      	if(mWatchdogDialog != null)
      		mWatchdogDialog.dismiss();

      	mWatchdogDialog = null;
      	unregisterReceiver(broadcastRec);
      	unregisterReceiver(broadcastUpdateMusicRecentRec);
      	// Turns the paused marker 0 back into the photo page so the next instance opens there.
      	if(mSelectedPage==0)
      		mSelectedPage=3;
      	super.onDestroy();


  	}

  	/**
  	 * Built in onPause on the UI thread, so handleMessage runs there; it frees the large
  	 * background drawables only if another screen has taken the page id since, and leaves them
  	 * when this screen came back in time.
  	 */
  	class CBackgroundHandler extends Handler{
  		@Override
  		public void handleMessage(Message msg) {
  			if(Utils.getPage()!=SERIAL_NUM){
  				if(mVLayout.getBackground() != null){
  					// The drawable's callback is detached before the view drops it, so the
  					// drawable no longer points back at the view.
  					mVLayout.getBackground().setCallback(null);
  					mVLayout.setBackgroundDrawable(null);
  				}
  				if(mOrien == 1)
  					if(mVBackground.getBackground() != null){

  						mVBackground.getBackground().setCallback(null);
  						mVBackground.setBackgroundDrawable(null);
  					}
  			}
  			super.handleMessage(msg);
  		}

  	}

  	@Override
  	public void onPause(){

      	// Dismisses the loading dialog so it doesn't stay over a screen that is leaving.
      	if(mWatchdogDialog != null)
      		mWatchdogDialog.dismiss();

      	super.onPause();
  		// Pairs with bindToService in onResume.
  		Utils.unbindFromService(this);
  		Handler handler = new CBackgroundHandler();
  		// release the background drawables shortly after leaving the page
  		Thread orienThread = new Thread(){
  			public void run(){
  				try {
  					// The two-second delay gives a quick return to this screen time to set the
  					// page id again, so the handler then keeps the drawables.
  					Thread.sleep(2000);
  				} catch (InterruptedException e) {
  					e.printStackTrace();
  				}
  				Message m = new Message();
  				handler.sendMessage(m);
  			}
  		};
  		orienThread.start();

  		// 0 marks that the photo page was up; onResume turns it back to 3 and restarts the
  		// marquee.
  		if(mSelectedPage==3){
  			mSelectedPage=0;
  		}
  		// Ends the polling loop started in onResume, so its thread dismisses the dialog and exits.
  		mCloseProcessDialog = true;
  	}

	@Override
	public void onResume(){
		try{
		super.onResume();

		if(!isNOSDcard){

			// Claims the page id that CBackgroundHandler checks before freeing drawables.
			Utils.setPage(SERIAL_NUM);
			// Once connected, osc fills mMusicRecently from the playback service and may redraw
			// the panel again.
			Utils.bindToService(this, osc);

			// Runs before the marker 0 is turned back into 3, so in that case it reads the general
			// history, as the photo page does.
			updateRecently();


			if(mSelectedPage==0){
				mSelectedPage=3;
			}

			if(mSelectedPage==3){
				// startPhotoMarquee does nothing if a marquee thread already runs.
				startPhotoMarquee(false);
			}



			if(mOrien == 0){
				mVLayout.setBackgroundResource(R.drawable.main_background);
			}
			else{
				if(mSelectedPage==1)
					mVBackground.setBackgroundResource(R.drawable.main_back_music_land);
				else if(mSelectedPage==2)
					mVBackground.setBackgroundResource(R.drawable.main_back_video_land);
				else if(mSelectedPage==3)
					mVBackground.setBackgroundResource(R.drawable.main_back_image_land);
			}
		// Clears the highlights when a touch ends or drags.
		getListView().setOnTouchListener(switchIcon);

		// Keyboard or trackball selection moves the adapter's arrow, photo and background
		// highlight to the selected row.
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView parentView, View childView,
					int position, long id) {

				childView.setSelected(true);
				mCla.setHomePhoto(position);
				mCla.setArrow(position);
				mCla.setBackground(position);
			}

			public void onNothingSelected(AdapterView parentView) {
				mCla.setNothingArrow();
				mCla.setNothingHomePhoto();
				mCla.setNothingBackground();
			}

		});
		// The dialog shows while the static flags of WatchdogService report it loading or not yet
		// created.
		if(WatchdogService.mIsLoading||!WatchdogService.mIsCreated){
				showDialog(0);
				// Starts the service if needed, then polls every 500 ms until loading ends or
				// onPause sets mCloseProcessDialog, and finally dismisses the dialog.
				Thread processDialog = new Thread(){

					public void run(){
						// Cleared at the start of each run, so a close request left by an earlier
						// pause doesn't stop this run at once.
						mCloseProcessDialog = false;
						if(!WatchdogService.mIsCreated)
							startWatchdogService();
						while(WatchdogService.mIsLoading&&!mCloseProcessDialog)
			    		{
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
			    		}
						// Set when onCreateDialog builds dialog 0; onDestroy nulls it.
						if(mWatchdogDialog != null)
							mWatchdogDialog.dismiss();
					}
				};

				processDialog.start();
		}

		}
		}
		catch(OutOfMemoryError OME){
			OME.printStackTrace();
			finish();
		}
		catch(Exception ex){
			ex.printStackTrace();
			finish();
		}
	};

	/**
	 * Picks and draws the panel's item: page 1 takes the first existing supported audio file in
	 * mMusicRecently, and the video loop scans the page's history for the first existing supported
	 * video. Failures, null pointers included, finish the activity.
	 */
	public void updateRecently() {
		try{
			int albumID = -1;
			String lastMusicArtist = "";
			String lastMusicTitle = "";
			mLastMusicCover = null;
			if(mSelectedPage==1){
				// A null first element, as osc stores when the service reports no path, counts as
				// an empty list.
				if(mMusicRecently == null)
					mRecentlyPlayed = new ArrayList<String>();
				else if(mMusicRecently.get(0) != null)
					mRecentlyPlayed = mMusicRecently;
				else
					mRecentlyPlayed = new ArrayList<String>();
			}
			else if(mSelectedPage==2)
				mRecentlyPlayed = RecentlyController.getRecentPlayedByType(this, "video");
			else
				mRecentlyPlayed = RecentlyController.getRecentPlayed(this);

			// canBreak ends the music loop at the first existing file; if it is still false
			// afterwards, the video loop below also runs, even on page 1.
			boolean canBreak = false;
			// Maps album id to the cover entry read from the AlbumArt cache file.
			HashMap<Integer,String[]> hm = new HashMap<Integer,String[]>();
			if(mSelectedPage==1)
			for(int i=0;i<mRecentlyPlayed.size();i++){

				// stored paths may carry a "_<?n?>" suffix that is stripped before use
				if(SupportCodec.isAudioSupport(mRecentlyPlayed.get(i).replaceAll(NemoNumber.parseRegex, ""))){
					// Only an existing file becomes the panel's item; a missing one still goes
					// through the cache and MediaStore steps below, with whatever mLastMusicPath
					// already held.
					if(new File(mRecentlyPlayed.get(i).replaceAll(NemoNumber.parseRegex, "")).exists()){
						MP3Information mi = Utils.getMP3Tag(getContentResolver(), mRecentlyPlayed.get(i).replaceAll(NemoNumber.parseRegex, ""));
						mLastMusicPath = mRecentlyPlayed.get(i).replaceAll(NemoNumber.parseRegex, "");
						if(mi!=null&&mi.getArtist()!=null)
							lastMusicArtist = mi.getArtist();
						if(mi!=null&&mi.getTitle()!=null)
							lastMusicTitle = mi.getTitle();

						canBreak = true;
					}
					// load the cached album id -> album art table
					try{
						// Each cache line is split on the pipe into id and two fields, so a line
						// "12|a|b" maps 12 to {"a","b"}.
						BufferedReader br = new BufferedReader(new FileReader(getFilesDir().getPath()+"/AlbumArt"),8192);
						String temp = br.readLine();
						while(temp!=null){
							String s[] = temp.split("\\|");
							hm.put(Integer.parseInt(s[0]), new String[]{s[1],s[2]});
							temp = br.readLine();
						}
						br.close();
					}
					catch(OutOfMemoryError e){
						// Running out of memory while reading deletes the cache file; any other
						// error, such as a missing file, leaves the map partly or wholly empty.
						File f = new File(getFilesDir().getPath()+"/AlbumArt");
						if(f.exists())
							f.delete();
					}
					catch(Exception E){

					}

						Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
						String[] proj = new String[]{
								MediaStore.Audio.Media.ALBUM_ID,
								MediaStore.Audio.Media.DATA
							};
					String selection = MediaStore.Audio.Media.DATA + "=?";

					// Finds the album id by exact DATA match; the managed cursor is released from
					// the activity before being closed.
					Cursor cc = managedQuery(musicUri, proj, selection, new String[]{mLastMusicPath}, null);
					if(cc!=null&&cc.moveToFirst()==true){

						albumID = cc.getInt(0);
						// The cover path is the first field of the cached entry; no entry leaves
						// it null.
						if(hm.get(albumID)!=null)
							mLastMusicCover = hm.get(albumID)[0];
						else
							mLastMusicCover = null;
						stopManagingCursor(cc);
						cc.close();
						cc = null;
					}
					else{
						mLastMusicCover = null;
					}

				}
				else{
						continue;
				}
				if(canBreak)
					break;
			}
			for(int i=0;i<mRecentlyPlayed.size()&&!canBreak;i++){
				// Only the part before any "::" is treated as the path.
				String[] pathTime = mRecentlyPlayed.get(i).split("::");

				if(SupportCodec.isVideoSupport(pathTime[0])){
					if(new File(pathTime[0]).exists()){

						mLastVideoPath = pathTime[0];
						String selection = MediaStore.Video.Media.DATA + "=?";
						// A null projection returns all columns, so display name and
						// mini_thumb_data are read by column name.
						Cursor cur = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,null, selection, new String[]{mLastVideoPath}, null);
						if(cur!=null&&cur.moveToFirst() == true){
							mLastVideoTitle = cur.getString(cur.getColumnIndex("_display_name"));
							if(Utils.checkThumbDirectory()){
								mLastVideoThumbPath = cur.getString(cur.getColumnIndex("mini_thumb_data"));
							}
							stopManagingCursor(cur);
							cur.close();
							cur = null;
						}
						// Set even when MediaStore has no row, in which case title and thumb keep
						// their earlier values.
						canBreak = true;
					}
					else{
						continue;
					}
				}
				else{
						continue;
				}
				if(canBreak)
					break;
			}
			// Texts are cleared first, so the photo page shows them blank.
			mVRecenF.setText("");
			mVRecenS.setText("");
			if(mSelectedPage==1){
				mVCover.setImageResource(R.drawable.album_default);
				// lastMusicTitle starts as "" and is never set to null, so this branch always runs
				// on page 1.
				if(lastMusicTitle!=null){
					mVRecenF.setText(lastMusicArtist);
					mVRecenS.setText(lastMusicTitle);

					if(mLastMusicCover!=null){
						// Tries the cached cover at panel size; if that gives no bitmap, a known
						// album id makes WatchdogService.readCover fetch the cover again, which is
						// scaled to the big cover size unless it is the NoAlbumArt marker.
						Bitmap bm = Utils.getScaledImage(mLastMusicCover, NemoNumber.MAIN_PHOTO_WID_AND_LEN, NemoNumber.MAIN_PHOTO_WID_AND_LEN, false, 0);
						if(bm!=null)
							mVCover.setImageBitmap(bm);
						else{
							if(albumID!=-1)
								mLastMusicCover = WatchdogService.readCover(this,getContentResolver(),albumID,mLastMusicPath,getFilesDir().getPath()+"/AlbumArt",hm)[0];
							if(!NemoNumber.NoAlbumArt.equals(mLastMusicCover))
								bm = Utils.getScaledImage(mLastMusicCover, NemoNumber.BIG_COVER_WIDTH, NemoNumber.BIG_COVER_HEIGHT, false, 0);

							if(bm!=null)
								mVCover.setImageBitmap(bm);
							else
								mVCover.setImageResource(R.drawable.album_default);
						}


					}
				}
			}
			else if(mSelectedPage==2){
				mVCover.setImageResource(R.drawable.video_default);

				// Without a title, the default video image stays.
				if(mLastVideoTitle!=null){
					mVRecenS.setText(mLastVideoTitle);
					if(mLastVideoThumbPath != null&&!mLastVideoThumbPath.equals("")){
						Bitmap bm = Utils.getScaledImage(mLastVideoThumbPath, NemoNumber.MAIN_PHOTO_WID_AND_LEN, NemoNumber.MAIN_PHOTO_WID_AND_LEN, false, 0);
						if(bm!=null)
							mVCover.setImageBitmap(bm);
					}
				}
			}

		}
		catch(NullPointerException NPE){
			NPE.printStackTrace();
			finish();
		}
		catch(Exception EX){
			EX.printStackTrace();
			finish();
		}
    }

  /**
   * Keeps mMusicRecently's single entry in step with the path carried by the metachanged
   * broadcast, then redraws the panel for whatever page is showing.
   */
  private BroadcastReceiver broadcastUpdateMusicRecentRec = new BroadcastReceiver(){

      	  public void onReceive(Context context, Intent intent) {
      		  if(intent.getAction().equals("com.valvalio.nemoplayer.metachanged")){
      			  String tempPath = intent.getExtras().getString("path");
      				if(tempPath!=null){
      					// Replaces the first element, or makes a new list when there is none or it
      					// is null.
      					if(mMusicRecently == null || mMusicRecently.get(0) == null){
      						mMusicRecently = new ArrayList<String>();
      						mMusicRecently.add(tempPath);
      					}
      					else
      						mMusicRecently.set(0,tempPath);

      					updateRecently();
					}
      		  }
      	  }
        };

    /**
     * Registered in onCreate and unregistered in onDestroy, so updates also arrive while the
     * screen is paused.
     */
    public void registerUpdate(Context c){
    	 IntentFilter intentFilter = new IntentFilter();

         intentFilter.addAction("com.valvalio.nemoplayer.metachanged");

         c.registerReceiver(broadcastUpdateMusicRecentRec, intentFilter);
    }
    /**
     * Media mount broadcasts carry a file URI, so the filter needs the file data scheme to match
     * them.
     */
    public static void registerMount(Context c){

    	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);

        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
       intentFilter.addDataScheme("file");

       c.registerReceiver(broadcastRec, intentFilter);
    }

    /**
     * Switches to the music page: stops the marquee, shows the cover, swaps the page art, installs
     * a new page-1 adapter and redraws the panel; mSelectedPage is set first because
     * updateRecently branches on it.
     */
    public void mVIv1_Click(boolean byCreate){
    	if(mSelectedPage!=1||byCreate){
    		mSelectedPage = 1;
				stopPhotoMarquee();
			Utils.runGarbageCollector();
			mVCover.setVisibility(View.VISIBLE);
			if(mOrien == 0)
				mVBackground.setImageResource(R.drawable.music_touched);
			else{
				// The old landscape background is detached and dropped before the new one is set,
				// as CBackgroundHandler does.
				if(mVBackground.getBackground()!=null){
					mVBackground.getBackground().setCallback(null);
					mVBackground.setBackgroundDrawable(null);
				}
				mVBackground.setBackgroundResource(R.drawable.main_back_music_land);
			}
			ControlListAdapter cla = new ControlListAdapter(this,null,0,1);

			setListAdapter(cla);
			mCla = cla;

			updateRecently();
    	}
	}
    /**
     * Same steps as the music page, with the page-2 art and adapter.
     */
    public void mVIv2_Click(boolean byCreate){
    	if(mSelectedPage!=2||byCreate){
    		mSelectedPage = 2;
				stopPhotoMarquee();
			Utils.runGarbageCollector();
			mVCover.setVisibility(View.VISIBLE);
			if(mOrien == 0)
				mVBackground.setImageResource(R.drawable.video_touched);
			else{
				if(mVBackground.getBackground()!=null){
					mVBackground.getBackground().setCallback(null);
					mVBackground.setBackgroundDrawable(null);
				}
				mVBackground.setBackgroundResource(R.drawable.main_back_video_land);
			}
			ControlListAdapter cla = new ControlListAdapter(this,null,0,2);
			setListAdapter(cla);
			mCla = cla;
	        updateRecently();
    	}

    }
    /**
     * The photo page hides the cover and starts the marquee instead of stopping it, with no
     * garbage collector call.
     */
    public void mVIv3_Click(boolean byCreate){

    	if(mSelectedPage!=3||byCreate){
    		mSelectedPage = 3;
			mVCover.setVisibility(View.INVISIBLE);
			startPhotoMarquee(!byCreate);
			if(mOrien == 0)
				mVBackground.setImageResource(R.drawable.image_touched);
			else{
				if(mVBackground.getBackground()!=null){
					mVBackground.getBackground().setCallback(null);
					mVBackground.setBackgroundDrawable(null);
				}
				mVBackground.setBackgroundResource(R.drawable.main_back_image_land);
			}
			ControlListAdapter cla = new ControlListAdapter(this,null,0,3);

			setListAdapter(cla);
			mCla = cla;
	        updateRecently();

    	}
    }

    /**
     * Replays the panel's item: page 1 opens the music player on mLastMusicPath and page 2 reopens
     * the last video playlist at that path; on the photo page a tap does nothing.
     */
    View.OnClickListener recently_Played = new View.OnClickListener() {
		public void onClick(View v) {
			if (mSelectedPage == 1) {
				// Send to MusicPlayActivity.class
				if (mLastMusicPath != "")
					MusicPlayActivity.launch(getApplicationContext(),
							mLastMusicPath, null, null);
			}
			if (mSelectedPage == 2) {
				// indexOf gives -1 when the path isn't in the stored playlist, and that index is
				// passed on as is.
				if (mLastVideoPath != "") {
					ArrayList<String> lastPlaylist = RecentlyController.getLastPlaylist(getApplicationContext(), "last_playlist_video");
					VideoPlayActivity.launch(getApplicationContext(), lastPlaylist.indexOf(mLastVideoPath), lastPlaylist);
				}
			}
		}
	};
	/**
	 * Hides and empties each marquee view, stops the thread and nulls the reference so that
	 * startPhotoMarquee can create a new one.
	 */
	private void stopPhotoMarquee(){
		if(mMarqueePhoto!=null){
			for(int i=0;i<NemoNumber.MAIN_MARQUEE_ARRAYSIZE;i++){
				mMarqueePhoto[i].setVisibility(View.INVISIBLE);
				mMarqueePhoto[i].setImageBitmap(null);
			}
		}
		if(photoMarqueeThread!=null)
			photoMarqueeThread.stopMarqueeThread();
		photoMarqueeThread = null;
	}
	private PhotoMarqueeThread photoMarqueeThread = null;
	private void startPhotoMarquee(boolean isClick){
		// Does nothing while a marquee thread exists or the card is missing, and returns early
		// before initViews has built the views.
		if(photoMarqueeThread==null&&!isNOSDcard){
			if(mMarqueePhoto!=null){
				for(int i=0;i<NemoNumber.MAIN_MARQUEE_ARRAYSIZE;i++){
					mMarqueePhoto[i].setVisibility(View.VISIBLE);
				}
			}
			else{
				return;
			}
			// The thread gets a handler bound to the marquee views and the orientation.
			PhotoMarqueeHandler photoMarqueeHandler = new PhotoMarqueeHandler(this, mMarqueePhoto, mOrien);
			photoMarqueeThread = new PhotoMarqueeThread(photoMarqueeHandler);
			photoMarqueeThread.start();
		}
	}

  	@Override
  	protected void onListItemClick(ListView l, View v, int position, long id) {
  		mCla.change(null);
  		stopPhotoMarquee();

  		switch(mSelectedPage)
  		{
  			case 1:

  		      	// Music rows 0 to 2 open the index list by artist, album or playlist; row 3 lists
  		      	// all music.
  		      	if(position==0){
  		      		Intent i = new Intent(this, ListIndexActivity.class);
  		      		i.putExtra("index", "artist");
  		      		startActivity(i);
  		      	}
  		      	else if(position==1){
  		      		Intent i = new Intent(this, ListIndexActivity.class);
  		      		i.putExtra("index", "album");
  		      		startActivity(i);
  		      	}
  		      	else if(position==2){
  		      		Intent i = new Intent(this, ListIndexActivity.class);
  		      		i.putExtra("index", "playlist");
  		      		startActivity(i);
  		      	}
  		      	else if(position==3){
  		      		Intent i = new Intent(this, AllMediaActivity.class);
  		      		i.putExtra("media", "MUSIC_ALL");
  		      		startActivity(i);
  		      	}
  		    break;
  		    case 2:

  		    	// Video rows open the recent, all and camera video lists.
  		    	if(position==0){
  		    		Intent i = new Intent(this, AllMediaActivity.class);
  		    		i.putExtra("media", "VIDEO_RECENT");
  		    		startActivity(i);
  		    	}
  		    	else if(position==1){
  		    		Intent i = new Intent(this, AllMediaActivity.class);
  		    		i.putExtra("media", "VIDEO_ALL");
  		    		startActivity(i);
  		    	}
  		    	else if(position ==2){
  		    		Intent i = new Intent(this, AllMediaActivity.class);
  		    		i.putExtra("media", "VIDEO_CAMERA");
  		    		startActivity(i);
  		    	}

  		    break;
  		    case 3:

  		    	// Photo rows open the time view, folder view, photo wall, and the wall limited to
  		    	// camera photos.
  		    	if(position == 0){
					Intent i = new Intent(this, PhotoTimeActivity.class);
  		    		this.startActivity(i);
  		    	}
  		    	else if(position == 1){
					Intent i = new Intent(this, PhotoFolderActivity.class);
  		    		this.startActivity(i);
  		    	}
  		    	else if(position == 2){
  		    		Intent i = new Intent(this, PhotoWallActivity.class);
  		    		this.startActivity(i);
  		    	}
  		    	else if(position == 3){
  		    		Intent i = new Intent(this, PhotoWallActivity.class);
  		    		i.putExtra("caller", "CameraPhotos");
					i.putExtra("title", "Camera Photos");
					this.startActivity(i);
  		    	}

  		    break;
  		}
  	}


  @Override
  protected Dialog onCreateDialog(int id) {
 	 Dialog dialog = null;
 	 switch(id){

 	 case 0:


 	 	ProgressDialog process_dialog = new ProgressDialog(this);
 	 	// Kept so that onPause, onDestroy and the polling thread can dismiss it.
 	 	mWatchdogDialog = process_dialog;
 	 	process_dialog.setMessage(getResources().getText(R.string.pleasewait).toString());
 	 	process_dialog.setIndeterminate(true);
 	 	process_dialog.setCancelable(false);

 	 	 dialog = process_dialog;

 	 	 break;

 	 case 1:


 		 // Reads the raw about resource line by line, ending each line with a newline; a read
 		 // error keeps what was read so far.
 		 BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.about)),8192);
 		 String temp = "";
 		 String content = "";
 		 try {
 			temp = br.readLine();
	 		while(temp!=null){
	 			content += temp+"\n";
	 			temp = br.readLine();
	 		}
 		} catch (IOException e) {
 			e.printStackTrace();
 		}

 		dialog = new AlertDialog.Builder(this)
	         .setTitle("About")
	         .setMessage(content)
	         .create();

		break;

 	 case 2:

 		 // The OK button closes the activity.
 		 dialog = new AlertDialog.Builder(this)
		 .setMessage(R.string.nosdcard)
		 .setPositiveButton(R.string.ok,
			 new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			 }
		 })
		 // swallow all keys so the dialog can only be left through the OK button
		 .setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
		 })
		 .create();

 	}
 	 return dialog;
  }



@Override
public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_iiivpa, menu);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	 boolean bOk = false;

	 switch(item.getItemId())
	 {
	 case R.id.menu_about:
		 showDialog(1);
	     bOk = true;
	     break;
	 case R.id.menu_preference:
		 startActivity(new Intent(this, SettingsActivity.class));
	     bOk = true;
	     break;
	 case R.id.menu_open_url:
		 new GoToURLDialog(this, this).show();
	     bOk = true;
	     break;
     case R.id.menu_photo:
		stopPhotoMarquee();
     	Intent i=new Intent();
        	i.setAction(Intent.ACTION_MAIN);
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
         		| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.setClassName("com.android.camera", "com.android.camera.Camera");
	        startActivity(i);
        	 bOk = true;
        	 break;
     case R.id.menu_video:
     	stopPhotoMarquee();
     	Intent j=new Intent();
        	j.setAction(Intent.ACTION_MAIN);
        	j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
         		| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			j.setClassName("com.android.camera", "com.android.camera.VideoCamera");

	        startActivity(j);
        	 bOk = true;
       	 break;
	 }
	 return bOk;
  }
  //GoToURLCallback
	@Override
	public void onURLInputed(CharSequence url) {
		playVideo(String.valueOf(url));
	}
	private void playVideo(String filepath){
		VideoPlayActivity.launch(this, filepath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		SettingsAdapter.Config.update(this, "tutorialed", "true");
	}

  /**
   * Returns paths of files under dir that pass the type filter, recursing into subdirectories. For
   * music from /sdcard, "/sdcard/DCIM" lowercases to "/sdcard/dcim" and is skipped, and
   * "/sdcard/Pictures" matches the "/sdcard/picture" prefix and is skipped. "/sdcard/Videos" is
   * recursed, since "/sdcard/video" only skips an exact match.
   */
  protected List<String> recurScanSdcard(File dir, String fileType){
	  	ArrayList<String> ret = new ArrayList<String>();
	  	FilenameFilter filter;

	  	if(fileType.equals("music"))
	  		filter = ROFileFilter.getMusicFileFilter();
	  	else if(fileType.equals("video"))
	  		filter = ROFileFilter.getVideoFilter();
	  	else if(fileType.equals("image"))
	  		filter = ROFileFilter.getImageFileFilter();
	  	else
	  		filter = ROFileFilter.getAllFileFilter();


	  	// File.list gives null when dir is not a directory or can't be read, and the result is
	  	// then empty.
	  	String[] filelist = dir.list(filter);
	  	if(filelist!=null){
	  		for(String s : filelist){

	  			File file = new File(dir + "/" + s);
	  			if(file.isDirectory()){
	  	            if(fileType.equals("music")){
	  	            	// skip directories of other media types
	  	            	if(file.getPath().toLowerCase().equals("/sdcard/video") ||
	  	            		file.getPath().toLowerCase().equals("/sdcard/dcim") ||
	  	            		file.getPath().toLowerCase().startsWith("/sdcard/image") ||
	  	            		file.getPath().toLowerCase().startsWith("/sdcard/picture") ||
	  	            		file.getPath().toLowerCase().startsWith("/sdcard/photo"))
	  	            		continue;
	  	            	else
	  	            		ret.addAll(recurScanSdcard(file, fileType));
	  	            }
	  	            else if(fileType.equals("video")){
	  	            	// skip directories of other media types
	  	            	if(file.getPath().toLowerCase().equals("/sdcard/music") ||
			  	            		file.getPath().toLowerCase().equals("/sdcard/audio") ||
		  	            		file.getPath().toLowerCase().equals("/sdcard/dcim") ||
		  	            		file.getPath().toLowerCase().startsWith("/sdcard/image") ||
		  	            		file.getPath().toLowerCase().startsWith("/sdcard/picture") ||
		  	            		file.getPath().toLowerCase().startsWith("/sdcard/photo"))
	  	            		continue;
	  	            	else
	  	            		ret.addAll(recurScanSdcard(file, fileType));
	  	            }
	  	            else if(fileType.equals("image")){
	  	            	// skip directories of other media types
	  	            	if(file.getPath().toLowerCase().equals("/sdcard/music") ||
			  	            		file.getPath().toLowerCase().equals("/sdcard/audio") ||
		  	            		file.getPath().toLowerCase().equals("/sdcard/video"))
	  	            		continue;
	  	            	else
	  	            		ret.addAll(recurScanSdcard(file, fileType));
	  	            }
	   	            else{
	   	            	ret.addAll(recurScanSdcard(file, fileType));
	   	            }

				} else if(file.isFile()) // Double check if it is a file
	  				ret.add(file.getPath());
	  		}
	  	}
	    return ret;
  }



	private ProgressDialog mWatchdogDialog;

	/* bind to watchdog service */
	private Boolean mWatchdogBound = false;
	/**
	 * Set when mWatchDogConnection connects; a disconnect leaves it as is.
	 */
	private IWatchdogService mWatchdogService;
	/**
	 * Written by onPause on the UI thread and read by the polling thread started in onResume.
	 */
	private boolean mCloseProcessDialog = false;
	private ServiceConnection mWatchDogConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mWatchdogService = IWatchdogService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};


	/**
	 * Clears the highlights when the finger lifts or moves more than 10 pixels in x or y from the
	 * down point; a down at (100, 200) and a move to (105, 212) differ by 12 in y, so they clear
	 * it. Returning false lets the list still handle the touch.
	 */
	View.OnTouchListener switchIcon = new View.OnTouchListener() {
		public boolean onTouch(View arg0, MotionEvent arg1) {

			if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
				   	mPreX = arg1.getRawX();
				   	mPreY = arg1.getRawY();
				   }

			if(arg1.getAction() == MotionEvent.ACTION_UP){
				mCla.setNothingArrow();
		    	mCla.setNothingHomePhoto();
		    	mCla.setNothingBackground();
			}
			else if(Math.abs(mPreX - arg1.getRawX())>10 || Math.abs(mPreY - arg1.getRawY())>10){
				// finger moved: drop the highlight
				mCla.setNothingArrow();
		    	mCla.setNothingHomePhoto();
		    	mCla.setNothingBackground();
			}


			return false;
		}

	};

	private void bindWatchdogService() {
		// The bind result goes to mWatchdogBound, and BIND_AUTO_CREATE creates the service if
		// needed.
		mWatchdogBound =
			bindService(new Intent(this, WatchdogService.class),
					mWatchDogConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * @brief : start watchdog service
	 */
	private void startWatchdogService() {
		// The extra tells the service that the start came from this screen.
		startService(new Intent(this, WatchdogService.class).putExtra("fromMainActivity",true));
	}

	/**
	 * @brief : stop watchdog service
	 */
	private void killWatchdogService() {
		stopService(new Intent(this, WatchdogService.class));
	}
	/**
	 * Publishes the playback service in Utils.sService and stores its current path, or its
	 * recently played path when there is none, as the one element of mMusicRecently; that element
	 * may be null, which updateRecently treats as an empty list. Only the music page redraws.
	 */
	private ServiceConnection osc = new ServiceConnection() {
	    public void onServiceConnected(ComponentName classname, IBinder obj) {
	    	IMediaPlaybackService mService = IMediaPlaybackService.Stub.asInterface(obj);
			if(mService != null){
				Utils.sService = mService;
				ArrayList<String> ar = new ArrayList<String>();
				if(mService!=null){
					try {
						if(mService.getPath()!=null)
							ar.add(mService.getPath());
						else
							ar.add(mService.getRecentlyPlayedPath());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				mMusicRecently =ar;
				if(mSelectedPage==1)
					updateRecently();
			}
	    }
	    public void onServiceDisconnected(ComponentName classname) {
	    }
	};
}
