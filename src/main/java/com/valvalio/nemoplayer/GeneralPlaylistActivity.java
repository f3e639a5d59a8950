/*
 * Shows the songs of one album, artist or playlist, read from the MediaStore, and starts the
 * player with the tapped song. Intent extras pick pageMode, and the screen orientation refines it.
 * pageMode then decides the layout, the query, the adapter variant and the background set in
 * onResume. mPath is filled with one file path per row in row order, so a clicked position indexes
 * it directly, and the whole list goes to MusicPlayActivity as the queue. The return and
 * now-playing buttons show a pressed image on touch, and ClickHandler restores it 300 ms after
 * release. onStart asks the playback service whether music is playing, to reveal the now-playing
 * shortcut. A static receiver registered in onCreate closes the screen when external storage is
 * unmounted.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.nemoplayer.mediainfo.ControlListAdapter;
import com.valvalio.nemoplayer.mediainfo.CursorController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

// General Music List Activity
public class GeneralPlaylistActivity extends ListActivity {
    /**
     * Raw screen position at ACTION_DOWN on the return or now-playing button. ACTION_UP compares
     * against it to decide whether the touch was a tap; both listeners share these fields.
     */
    private double GestureX;
    private double GestureY;
    /**
     * Message codes for ClickHandler that say which button's normal image to restore after a
     * press.
     */
    private static final int isReturn = 1;

    private static final int isNowPlay = 2;

    /**
     * Page number stored with Utils.setPage in onResume and compared in CBackgroundHandler; it is
     * also the third adapter argument in playlist mode.
     */
    private final int SERIAL_NUM = 3;
    private ImageView return_button;
    private ImageView return_button_light;
    private ControlListAdapter mAda;
    private ImageView now_playing;

    private AbsoluteLayout al;
    private TextView artist; // can be used as album or artist
    private int mListID;
    private String mListName;
    /**
     * 1 = album in portrait, 2 = album in landscape, 3 = playlist; any other value takes the
     * artist branch (0 in onResume's backgrounds).
     */
    private int pageMode;

    /**
     * Filled by music_checker only when the service reports playback; nowPlay uses them to reopen
     * the player on the current song and queue.
     */
    private String mCurrentList[];
    private String mCurrentPath;
    private final double TANGENT_15 = Math.tan(Math.toRadians(30));
    /**
     * 0 for portrait, 1 when the default display reports ROTATION_90.
     */
    private int orien = 0; 
    /**
     * The receiver is static, so it reaches the activity through this field: whichever instance
     * last ran onCreate.
     */
    private static Activity act;
    
    /**
     * mPath holds one path per list row in the same order as the adapter rows; mIds is filled only
     * in album mode.
     */
    private ArrayList<Integer> mIds = new ArrayList<Integer>();
    private ArrayList<String> mPath = new ArrayList<String>();

    /**
     * Touch-down position for the list listener "back", used to detect a drag of more than 10 px.
     */
    double preX = 0;
    double preY = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	act = this;
	registerMount(this);
	
	// display rotated: use the landscape layouts
	if(getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90) orien = 1;

        // Must run before any setContentView call below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

	ArrayList<String[]> arr = null;
	ControlListAdapter ada = null;

	Intent intent = getIntent();
	// Widget: AlbumInfo
	if (intent.hasExtra("caller")) {
	    if (intent.getExtras().getString("caller")
		    .equals("WidgetAudioPlay")) {
		mListID = Integer.valueOf(intent.getExtras().getString("id"));
		mListName = getAlbumName(mListID);
		pageMode = 1; // Album
	    }
	}
	// App: By Album, Artist, Playlist
	else {
	    mListName = intent.getExtras().getString("listname");
	    mListID = intent.getExtras().getInt("listID");
	    pageMode = intent.getExtras().getInt("index");
	}
	// List
        String artist_name = "";
	// For either album value, orientation decides the final mode. For example, index 2 arriving on
	// a portrait display becomes 1.
	if (pageMode == 1 || pageMode == 2) {

        if(orien == 0) pageMode = 1;
        else pageMode = 2;

	    setContentView(R.layout.album_info);
        // The light return image exists only in the landscape layout; it is used only when
        // pageMode is 2, which also implies orien 1.
        if(orien == 1) return_button_light = (ImageView) findViewById(R.id.return_light);
	    arr = new ArrayList<String[]>();
	    Uri musicUri = Media.EXTERNAL_CONTENT_URI;
	    String[] projection = { Media._ID, Media.TITLE, Media.ARTIST,
		    Media.DATA };
	    String selection = Media.ALBUM_ID + "=" + mListID;
	    String bigCoverPath = null;
	    // Songs with this album id, ordered by track number; the artist label comes from the first
	    // row only.
	    Cursor cur = managedQuery(musicUri, projection, selection, null,
		    Media.TRACK);

	    if (cur != null && cur.moveToFirst()) {
            artist_name = cur.getString(2);
		do {
		    // Paths are appended in the same order as rows go into arr, keeping position n in the
		    // list matched to mPath.get(n).
		    mPath.add(cur.getString(3));
		// used to get the path for the music
		    int id = cur.getInt(0);
            mIds.add(cur.getInt(0));
		    String title = cur.getString(1);

		    arr.add(new String[] { String.valueOf(id), title });
		} while (cur.moveToNext());
		stopManagingCursor(cur);
		cur.close();
	    }

        // The last adapter argument is 2 for landscape album mode and 1 otherwise.
        if(pageMode == 2) ada = new ControlListAdapter(this, CursorController.getGeneralCursor(arr), 2, 2);
        else ada = new ControlListAdapter(this, CursorController.getGeneralCursor(arr), 2, 1);
	    setListAdapter(ada);
	    mAda = ada;

		TextView title = (TextView) findViewById(R.id.TextView02);
		title.setSelected(true); // for scrolling text
		title.setText(mListName);

		TextView artist = (TextView) findViewById(R.id.TextView01);
        artist.setSelected(true); // for scrolling text
        artist.setText(artist_name);

	    // The AlbumArt cache in the app files dir has lines of the form id|bigCoverPath|second
	    // field. The pipe is escaped because split takes a regex. The line matching mListID gives
	    // the big cover, and every line goes into albumArtPath for readCover below.
	    HashMap<Integer, String[]> albumArtPath = new HashMap<Integer, String[]>();
	    try {
	    BufferedReader br = new BufferedReader(new FileReader(getFilesDir().getPath() + "/AlbumArt"), 8 * 1024);
	    String temp = br.readLine();
	    String[] s;
	    while (temp != null) {
		s = temp.split("\\|");
		if (Integer.parseInt(s[0]) == mListID) {
		    bigCoverPath = s[1];
		  }
		
		albumArtPath.put(Integer.parseInt(s[0]), new String[]{s[1], s[2]});
		temp = br.readLine();
	    }
	    br.close();
	    
	    } catch (OutOfMemoryError e) {
	       File file = new File(getFilesDir().getPath() + "/AlbumArt");
	       
	       if (file.exists())
	          file.delete();
  	  	
  	} catch (Exception e) { e.printStackTrace(); }

	    // find out whether to show the album cover
	    boolean AlbumArtExist = false;
	    // The cached cover is used only if its file still exists. Otherwise readCover gets the map
	    // and cache path, and the first element it returns is the big cover path.
	    // NemoNumber.NoAlbumArt means no image.
	    if (bigCoverPath != null) {
		File coverFile = new File(bigCoverPath);
		if (coverFile.exists()) {
		    ImageView cover = (ImageView)findViewById(R.id.ImageView01);
        cover.setImageBitmap(Utils.getScaledImage(coverFile.getPath(), NemoNumber.BIG_COVER_WIDTH, NemoNumber.BIG_COVER_HEIGHT, false, 0));

		    AlbumArtExist = true;
				}
	    }

	    if (!AlbumArtExist) {
		bigCoverPath = WatchdogService.readCover(this,
			getContentResolver(), mListID, null, getFilesDir().getPath() +
			"/AlbumArt", albumArtPath)[0];

		if (bigCoverPath != null && !NemoNumber.NoAlbumArt.equals(bigCoverPath)) {
		    ImageView cover = (ImageView)findViewById(R.id.ImageView01);
        cover.setImageBitmap(Utils.getScaledImage(bigCoverPath, NemoNumber.BIG_COVER_WIDTH, NemoNumber.BIG_COVER_HEIGHT, false, 0));
		}
	    }
		artist.setText(artist_name);
	} else if (pageMode == 3) {
	    // Playlist: no album art
	    setContentView(R.layout.music_playlist);
	    // The field must be set before fetchPlaylistSong, which writes the list name into it.
	    artist = (TextView) findViewById(R.id.TextView01);
	    ada = fetchPlaylistSong();
	    setListAdapter(ada);
	    mAda = ada; // to enable clear all

	    } else {
	    
	    // By artist
	    setContentView(R.layout.music_artistlist);

	    arr = new ArrayList<String[]>();
	    Uri musicUri = Media.EXTERNAL_CONTENT_URI;
	    // Column 0 is the artist id, so every row's first value here is the same artist id, not a
	    // song id; rows are sorted by title.
	    String[] projection = { Media.ARTIST_ID, Media.TITLE, Media.DATA };
	    String selection = Media.ARTIST_ID + "=" + mListID;
	    Cursor cur = managedQuery(musicUri, projection, selection, null,
		    Media.TITLE);

	    if (cur != null && cur.moveToFirst()) {
		do {
		    mPath.add(cur.getString(2));

		    arr.add(new String[] { cur.getInt(0) + "",
			    cur.getString(1) });

		} while (cur.moveToNext());
		stopManagingCursor(cur);
		cur.close();
	    }

	    TextView artist = (TextView) findViewById(R.id.TextView01);
	    artist.setSelected(true); // for scrolling text
	    artist.setText(mListName);

	    ada = new ControlListAdapter(this, CursorController
			  .getGeneralCursor(arr), 2, 1);

	    setListAdapter(ada);
	    mAda = ada;
	}

    // Kept as a field because onResume sets its background and CBackgroundHandler later drops it.
    al = (AbsoluteLayout)findViewById(R.id.AbsoluteLayout01);

    return_button = (ImageView)findViewById(R.id.return_button);
	// DOWN shows the pressed image (landscape album mode swaps to the separate light view) and
	// records the position. UP finishes the activity only if the finger moved less than
	// TOUCH_FAULT_LIMIT on both axes.
	return_button.setOnTouchListener(new View.OnTouchListener(){

	@Override
	public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN){

                if(pageMode == 2){
                return_button_light.setVisibility(View.VISIBLE);
                return_button.setVisibility(View.INVISIBLE);
                }
            else {if(orien == 0) return_button.setImageResource(R.drawable.return_drawable_down);
                else return_button.setImageResource(R.drawable.return_drawable_land_down);}

			    GestureX = event.getRawX();
			    GestureY = event.getRawY();
			}

			if (event.getAction() == MotionEvent.ACTION_UP){

				double curX = event.getRawX();
				double curY = event.getRawY();

				if (Math.abs(GestureX - curX) < NemoNumber.TOUCH_FAULT_LIMIT
					&& Math.abs(GestureY - curY) < NemoNumber.TOUCH_FAULT_LIMIT)
				    finish();
			}

			if(event.getAction() == MotionEvent.ACTION_UP){

				// Every UP, tap or not, schedules the image restore. The handler is made here on
				// the UI thread, so the worker's message is handled there after 300 ms.
				Handler h = new ClickHandler();

		new Thread() {
			public void run() {
	    try {
		Thread.sleep(300);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	    Message m = new Message();
	    m.what = isReturn;
	    h.sendMessage(m);

			    }
			}.start();
					}
		    
		// Consuming every event keeps this view receiving the matching ACTION_UP.
		return true;
	}
  });

    // now_playing is never looked up in landscape album mode and stays null there, which is why
    // onStart checks for null.
    if (pageMode != 2){
        now_playing = (ImageView)findViewById(R.id.now_playing);
        now_playing.setOnTouchListener(nowPlay);
    }

	setListAdapter(mAda);

    // "back" clears row highlighting when a touch ends or drags on the list.
    this.getListView().setOnTouchListener(back);
    }

    /**
     * Reads playlists/<mListID>/members in playlist order and rebuilds mPath. Each row is id,
     * title and artist for getSongCursor.
     */
    private ControlListAdapter fetchPlaylistSong() {
	ArrayList<String[]> arr = new ArrayList<String[]>();
	Uri playlistUri = Playlists.EXTERNAL_CONTENT_URI;
	Uri PlaylistMemberUri = Uri.withAppendedPath(Uri.withAppendedPath(
		playlistUri, String.valueOf(mListID)),

	Playlists.Members.CONTENT_DIRECTORY);

	String[] projection = { Media._ID, Media.TITLE, Media.ARTIST, Media.DATA };
	Cursor cur = managedQuery(PlaylistMemberUri, projection, null, null,
		Playlists.Members.DEFAULT_SORT_ORDER);

	if (cur != null && cur.moveToFirst()) {
	    
	    // mPath is cleared only when the playlist has rows, so an empty result leaves the previous
	    // paths in place.
	    mPath.clear();
	    HashMap<String, Integer> tempHashMap = new HashMap<String, Integer>();
	    do{

	    // tag repeated paths with their position so each entry stays distinct
	    if(tempHashMap.containsKey(cur.getString(3)))
	    {
	    // Example: the same file at positions 0 and 4 gives "path" and "path_<?4?>", so the
	    // player's queue holds two distinct entries.
	    mPath.add(cur.getString(3) + "_<?" + cur.getPosition()	+ "?>");
	    }else{
	    mPath.add(cur.getString(3));
	    tempHashMap.put(cur.getString(3), cur.getPosition());
	    }
		arr.add(new String[] { cur.getInt(0) + "", cur.getString(1),
			cur.getString(2) });
	    } while (cur.moveToNext());
	    stopManagingCursor(cur);
	    cur.close();
	}

	artist.setSelected(true); // for scrolling text
	artist.setText(mListName);

	return new ControlListAdapter(this, CursorController
		.getSongCursor(arr), SERIAL_NUM, 0);
    }

    /**
     * Returns the album title for this id, or "" when no row matches; if several rows came back,
     * the last one wins.
     */
    private String getAlbumName(int albumID) {
	String albumName = "";
	Uri albumUri = Albums.EXTERNAL_CONTENT_URI;
	String[] projection = { Albums._ID, Albums.ALBUM };
	String selection = Albums._ID + "=" + albumID;
	Cursor cur = managedQuery(albumUri, projection, selection, null,

	Albums.ALBUM);

	if (cur != null && cur.moveToFirst()) {
	    do {
		albumName = cur.getString(cur
			.getColumnIndex(Media.ALBUM));
	    } while (cur.moveToNext());
	}

	return albumName;
    }

    /**
     * MOUNTED is also in the filter, but only UNMOUNTED acts, finishing the instance held in act.
     */
    private static final BroadcastReceiver broadcastRec = new BroadcastReceiver(){
      public void onReceive(Context context, Intent intent){
        if(intent.getAction().equals(android.content.Intent.ACTION_MEDIA_UNMOUNTED)) act.finish();
      }
    };

    public static void registerMount(Context c){
	IntentFilter intentFilter = new IntentFilter(
	  Intent.ACTION_MEDIA_MOUNTED
  );
	intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	// Media mount broadcasts carry a file: data URI, so without this scheme the filter would not
	// match them.
	intentFilter.addDataScheme("file");

	c.registerReceiver(broadcastRec, intentFilter);
    }

    @Override
    public void onResume() {
        // Marks this page as current, so a pending CBackgroundHandler from onPause keeps the
        // background that is set next.
        Utils.setPage(SERIAL_NUM);
        if(pageMode == 1) al.setBackgroundResource(R.drawable.album_info_back);
        else if(pageMode == 2) al.setBackgroundResource(R.drawable.music_albums_land_background);
        else if(pageMode == 0) {
            if(orien == 0) al.setBackgroundResource(R.drawable.music_artists_background);
            else al.setBackgroundResource(R.drawable.music_artists_background_land);
        }else if(pageMode == 3) {
            if(orien == 0) al.setBackgroundResource(R.drawable.music_playlist_background);
            else al.setBackgroundResource(R.drawable.music_playlist_background_land); 
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Two seconds after pausing, if another page has called setPage, the background drawable
        // is detached to free it; onResume sets it again. The message carries no code because the
        // handler checks none.
        Handler handler = new CBackgroundHandler();
        new Thread() {
            public void run() {
                try { Thread.sleep(2000); }
                catch (InterruptedException e) { e.printStackTrace(); }
                Message m = new Message();

                handler.sendMessage(m);
            }
        }.start();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
	// Pairs with registerMount in onCreate.
	unregisterReceiver(broadcastRec);
	super.onDestroy();
    }

    @Override
    public void onStart() {
	super.onStart();

    // Hidden until music_checker confirms playback.
    if(now_playing != null)
    now_playing.setVisibility(View.INVISIBLE);

	 // Keyboard or trackball selection highlights the row; the arrow is set only outside landscape
	 // album mode, whose layout omits it.
	 getListView().setOnItemSelectedListener(
		 new AdapterView.OnItemSelectedListener() {
		     public void onItemSelected(AdapterView parentView,
			     View childView, int position, long id) {

			 childView.setSelected(true);
			 if (pageMode != 2)
             mAda.setArrow(position);
			 mAda.setBackground(position);
		     }

		     public void onNothingSelected(AdapterView parentView) {
			 mAda.setNothingBackground();
			 if (pageMode != 2)
			     mAda.setNothingArrow();
		     }

		 });
    
	 // music_checker's onServiceConnected queries the binder: when Utils.sService is set and
	 // playback is running, it stores the current path and queue and shows the shortcut.
	 Utils.bindToService(this, music_checker);
    Utils.unbindFromService(this);
    }
    
    private ServiceConnection music_checker = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder obj) {
            IMediaPlaybackService mService = IMediaPlaybackService.Stub.asInterface(obj);
            
		        if (Utils.sService != null)
                    try {
            		if (mService.isPlaying()) {
            		    mCurrentPath = mService.getPath();
            	            mCurrentList = mService.getPlaylist();
            		    if (now_playing != null)
            			now_playing.setVisibility(View.VISIBLE);
            		    }
            		} catch (RemoteException e) {
            		    e.printStackTrace();
            	}
        }
        
        public void onServiceDisconnected(ComponentName name) {}
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	// The tapped row's path starts playback with the whole mPath as the queue, including any
	// position-tagged duplicates.
	mAda.change(null);
	String path = mPath.get(position);
	MusicPlayActivity.launch(getApplicationContext(), path, mListName, mPath);
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// The clear menu exists only for a non-empty list named "Music-To-Go"; every other list gets
	// the default menu.
	if (!mListName.equals("Music-To-Go") || mAda.isEmpty())
	    return super.onCreateOptionsMenu(menu);
	else {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_playlist, menu);
	    return true;
	    }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.menu_clear:
	    showDialog(0);
	    
	    break;
	default:
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	// Confirming calls WatchdogService.createDFPlaylist, ignores any exception and closes the
	// screen; cancel does nothing.
	case 0: // clear all
		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.sure)
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
				    public void onClick(
					    DialogInterface dialog,
					    int whichButton) {
				    try {
				        WatchdogService.createDFPlaylist(getContentResolver());
				    } catch (Exception ex) {}

					finish();
				    }
				}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
					    public void onClick(
						    DialogInterface dialog,
						    int whichButton) {
					    }
					}).create();
		break;
	default:
	    dialog = super.onCreateDialog(id);
	    break;
	}
	return dialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	// Regaining focus, for example on return from the player, reloads the playlist so changes made
	// elsewhere appear.
	if (hasFocus)
	    refreshPlaylist();
	super.onWindowFocusChanged(hasFocus);
    }

    private void refreshPlaylist() {
	if (pageMode == 3) {
	    // A copy is needed because fetchPlaylistSong rebuilds mPath in place; the comparison
	    // includes the duplicate tags.
	    ArrayList<String> before = new ArrayList<String>(mPath);
	    ControlListAdapter cla = fetchPlaylistSong();
	    // The adapter is swapped only when the rows change (their count or their songs), so an
	    // unchanged list keeps the old one.
	    if(cla.getCount() != mAda.getCount() || !before.equals(mPath)){
	    setListAdapter(cla);
	    mAda = cla;
	    mAda.notifyDataSetChanged();
	    }
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// SEARCH is always consumed. MENU is consumed except in playlist mode, the only mode that can
	// show the clear menu.
	if (pageMode != 3) {
	    if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
		return true;
	}else
	    if(keyCode == KeyEvent.KEYCODE_SEARCH)
		return true;
	return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the UI thread and puts back the unpressed image for the code sent after a 300 ms
     * delay.
     */
    class ClickHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    
	    case isReturn:
            if(pageMode == 2){
            return_button_light.setVisibility(View.INVISIBLE);
            return_button.setVisibility(View.VISIBLE);
            }
            else return_button.setImageResource((orien==0)?R.drawable.return_drawable:R.drawable.return_drawable_land);
		break;
	    case isNowPlay:
            now_playing.setImageResource((orien==0)?R.drawable.playing_shortcut:R.drawable.playing_shortcut_land);
		break;
	    default:
		break;
	    }
	    super.handleMessage(msg);
	}
    }

    /**
     * Drops the background only if Utils.getPage shows another page has become current since the
     * pause.
     */
    class CBackgroundHandler extends Handler{
    @Override
    public void handleMessage(Message msg){
        if(Utils.getPage()!=SERIAL_NUM&&al.getBackground()!=null)
        {
        al.getBackground().setCallback(null);
        al.setBackgroundDrawable(null);
        }
    super.handleMessage(msg);
    }
    }

    /**
     * A tap reopens the player on the service's current song, with a copy of its playlist array as
     * the queue and "whatever" as the list name.
     */
    View.OnTouchListener nowPlay = new View.OnTouchListener() {

	@Override
	public boolean onTouch(View v, MotionEvent event) {

	    if (event.getAction() == MotionEvent.ACTION_DOWN){
		now_playing.setImageResource((orien==0)?R.drawable.playing_shortcut_down:R.drawable.playing_shortcut_land_down);
		  GestureX = event.getRawX();
		  GestureY = event.getRawY();
	      }

	   if (event.getAction() == MotionEvent.ACTION_UP){

		    double curX = event.getRawX();
		    double curY = event.getRawY();

	        if (Math.abs(GestureX - curX) < NemoNumber.TOUCH_FAULT_LIMIT
		    && Math.abs(GestureY - curY) < NemoNumber.TOUCH_FAULT_LIMIT){
                ArrayList<String> songpath_current = new ArrayList<String>();
                for(String s : mCurrentList) songpath_current.add(s);
		        MusicPlayActivity.launch(getApplicationContext(), mCurrentPath, "whatever", songpath_current);
              }
	    }

	    if(event.getAction() == MotionEvent.ACTION_UP) {
		Handler h = new ClickHandler(); 

		new Thread() {
		    public void run() {
			try {
			    Thread.sleep(300);
			} catch (InterruptedException e) {
			}

			Message m = new Message();
			m.what = isNowPlay;
			h.sendMessage(m);

		}
	    }.start();
	    }

	    return true;
	}
    };


    /**
     * Returns false so the ListView still scrolls and clicks. setNothingBackground runs in every
     * mode; only the arrow call depends on pageMode.
     */
    View.OnTouchListener back = new View.OnTouchListener() {

	@Override
	public boolean onTouch(View v, MotionEvent event) {

	     if (event.getAction()== MotionEvent.ACTION_DOWN){
			preX = event.getRawX();
			preY = event.getRawY();
	      }

	     if(event.getAction() == MotionEvent.ACTION_UP){
	         if(pageMode != 2)
		    mAda.setNothingArrow();
		    mAda.setNothingBackground();

             }
	     else{
		// Any non-UP event that has moved more than 10 px from the down point clears the
		// highlight, so a scroll does not leave a row marked.
		if (Math.abs(preX - event.getRawX()) > 10
		 || Math.abs(preY - event.getRawY()) > 10){
                  if(pageMode != 2)
		          mAda.setNothingArrow();
		          mAda.setNothingBackground();

		     }
	      }

	  return false;

	}};

}
