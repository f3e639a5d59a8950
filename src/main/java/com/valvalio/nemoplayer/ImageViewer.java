/*
 * Full-screen image viewer that builds a list of file paths from its launch intent and shows one
 * image at a time, fitted to the screen box at one of four zoom levels. The list comes from an
 * "imagepath" extra, a single download file, a MediaStore query by bucket or image id, or, in MMS
 * mode, one picture copied to a temporary JPEG. generateNewImage resolves the current path and
 * reads its store metadata and geotag, then calls setImageSize, which decodes the bitmap and
 * places it in the view `is` with absolute layout params. Buttons, flings and a slideshow thread
 * move the position, and each move is written to the "path" preference. Static fields such as
 * isPlaying, playingPosition, image_play_per and imagePath outlive the instance, so slideshow
 * state carries across recreation.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.valvalio.nemoplayer.imageutil.ExifReaderDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own view factory (makeView), gesture listener (onFling, onScroll) and dialog dismiss
 * listener (onDismiss for the detail dialog).
 */
public class ImageViewer extends Activity implements ViewSwitcher.ViewFactory, GestureDetector.OnGestureListener, DialogInterface.OnDismissListener {
	/**
	 * A non-null matrix is a pending rotate request from the menu: setImageSize then takes the
	 * rotation path and sets it back to null.
	 */
	private Matrix matrix;
	/**
	 * An empty string means list mode. Any other value is the path of the single MMS picture, and
	 * in that mode the navigation, interval and geotag controls are disabled or hidden.
	 */
	private String MMSPicturePath = "";
	/**
	 * Static reference to the most recently created instance, used by the static broadcast
	 * receiver and by the interval toast.
	 */
	static private Activity act;
	private GestureDetector gestureScanner;
	private ImageView iv_back;
	private ImageView iv_play;
	private ImageView iv_next;
	private ImageView iv_back_light;
	private ImageView iv_next_light;
	private ImageView iv_resize;
	private ImageView iv_close;
	private ImageView geoTagBackground;
	private ImageView geoTagButton;
	private ImageView seekImg;
	private TextView minitime;
	private TextView maxtime;
	private TextView setinterval;
	private TextView geoTag;
	private ImageView interval_bar;
	
	/**
	 * Underscore-prefixed fields are the snapshot that saveRestoreData copies to and from.
	 */
	private double _nowWidth;
	private double _nowHeight;
	private double _imageX;
	private double _imageY; 
	private int _position;
	private int _playingPosition;
	private TextView is;
	/**
	 * Size of the screen box that images are fitted into, with the long side as width when mOrien
	 * is 1.
	 */
	private double emulatorWidth;
	private double emulatorHeight;
	/**
	 * Top-left offset of the image view inside the absolute layout. It is negative when a zoomed
	 * image is larger than the screen.
	 */
	private double imageX;
	private double imageY;
	/**
	 * Pixel size from the last bounds decode. Both are -1 when the file cannot be decoded, and
	 * that case hides the zoom, play, rotate and set-as controls.
	 */
	private double imageWidth;
	private double imageHeight;
	/**
	 * Fit size: the largest size with the image's aspect ratio that fits inside the screen box.
	 */
	private double fullWidth;
	private double fullHeight;
	/**
	 * Displayed size, which is the fit size times the zoom factor selected by nowSize.
	 */
	private double nowWidth;
	private double nowHeight;
	private double _imageWidth;
	private double _imageHeight;
	private double _fullWidth;
	private double _fullHeight;
	/**
	 * Zoom index: 0 is fit, 1 is 1.5x, 2 is 2x and 3 is 0.5x. The resize button cycles through
	 * them in that order.
	 */
	private int nowSize;
	private int _nowSize;
	private PlayBackThread startPlaybackThread;
	/**
	 * Raw screen position of the last ACTION_DOWN. Every touch listener shares it to tell a tap
	 * from a drag.
	 */
	private double GestureX;
	private double GestureY;
	/**
	 * Static so that a recreated activity, for example after rotation, knows a slideshow was
	 * running.
	 */
	private static boolean isPlaying = false;
	/**
	 * mOrien is 0 when the display is at ROTATION_0 and 1 otherwise. onStop copies it to
	 * mLastOrien so onResume can detect an orientation change.
	 */
	private static int mLastOrien;
	private static int mOrien;
	/**
	 * True while the detail dialog is open, so that a recreated activity reopens it after an
	 * orientation change.
	 */
	private static boolean isOnDetailDialog;
	private ProgressBar mProgress;
	SharedPreferences.Editor editor;
	public static boolean hasExitedImageViewer = false;
	/**
	 * Slideshow position kept in a static so that it survives recreation. onCreate restores
	 * mCurrentPosition from it unless a fresh launch supplies one.
	 */
	public static int playingPosition = 0;
	/**
	 * Slideshow interval in milliseconds, between 3000 and 10000 in steps of 1000, persisted in
	 * the "image_play_per" preferences.
	 */
	public static int image_play_per = 3000;
    private final static int default_interval_ms = 3000;
    /**
     * Shared list of image file paths. Positions index into it and may point at files that no
     * longer exist, which the navigation code skips.
     */
    public static ArrayList<String> imagePath;
	boolean willRestart;
	
	/**
	 * Finishes the last created activity when external media is unmounted. The mounted action is
	 * registered but ignored.
	 */
	private static final BroadcastReceiver broadcastRec = new BroadcastReceiver(){
    	public void onReceive(Context context, Intent intent){
			if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
				act.finish();
			}
		}
	};
	
	/**
	 * The filter needs the "file" data scheme because media mount broadcasts carry the mount point
	 * as a file URI. onCreate registers the receiver and onDestroy unregisters it.
	 */
	public static void registerMount(Context c){
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	    intentFilter.addDataScheme("file");
	    c.registerReceiver(broadcastRec, intentFilter);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
	    // The display rotation decides mOrien, which in turn selects which screen dimension serves
	    // as width further down.
	    if (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0)
	    	mOrien = 0;
	    else 
	    	mOrien = 1;
	    registerMount(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent i = getIntent();
		Uri uri = i.getData();
		// Without a data URI, the caller must pass the path list in the "imagepath" extra.
		if(uri == null)
		{
			imagePath = i.getExtras().getStringArrayList("imagepath");
		}
		else if(uri.toString().matches("content://mms.*"))
		{
			// MMS mode: the picture is decoded from the content URI and rewritten as a JPEG at
			// quality 80 in the app files directory. The path is set before the copy, so MMS mode
			// is active even if the copy throws.
			ContentResolver cr = getContentResolver();
			try {
				MMSPicturePath = getFilesDir().getPath()+"/temp_bmp_file.jpeg";
				Bitmap bm = getBitmap(cr, uri);
				FileOutputStream out = new FileOutputStream(MMSPicturePath);
				synchronized (out) {
					bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		else if(uri.toString().matches("file:///sdcard/download.*")) {
			// A download file URI becomes a one-entry list holding its path.
			imagePath = new ArrayList<String>();
			imagePath.add(uri.getPath());
		}
		else
		{
			String uriString = uri.toString();
			// Only the last path segment is kept, e.g. ".../media?bucketId=123" becomes
			// "media?bucketId=123". Without a "?" or an id no filter is applied, so every external
			// image is listed in store order.
			uriString = uriString.substring(uriString.lastIndexOf("/")+1);
			String[] proj = {MediaStore.Images.ImageColumns.DATA};
			String where = null;
			String[] whereArgs = null;
			String sortby = null;
			// replaceAll drops everything up to and including the first "bucketId=", so
			// "media?bucketId=123" yields the argument "123". The bucket's images are listed
			// newest taken first.
			if(uriString.matches(".*?[?]bucketId=.*?"))
			{
				where = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
				whereArgs = new String[]{uriString.replaceAll(".*?bucketId=", "")};
				sortby = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
			}
			else if(uriString.indexOf("?")!=-1 || uriString.matches("\\d+"))
			{
				// "42?foo=bar" or "42" becomes "42", and that single image id is queried.
				uriString = uriString.replaceAll("[?].*", "");
				where = MediaStore.Images.ImageColumns._ID + "=?";
				whereArgs = new String[]{uriString};
			}
			// The cursor fills imagePath in query order. stopManagingCursor comes before close so
			// the activity does not requery or close it again later.
			Cursor cur = managedQuery(imageUri, proj, where, whereArgs, sortby);
			imagePath = new ArrayList<String>();
			if(cur != null)
			{
				if(cur.moveToFirst()){
					do{
						imagePath.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA)));
					}while(cur.moveToNext());
				}
				stopManagingCursor(cur);
				cur.close();
			}
		}
		
		// A fresh launch after the previous viewer exited, with no slideshow running, takes the
		// position from the "position" extra, and "action" 1 marks a slideshow to start. Missing
		// extras throw and are ignored, leaving position 0. Otherwise the viewer resumes from the
		// static playingPosition.
		if(!isPlaying && hasExitedImageViewer)
		{
			try {
				mCurrentPosition = i.getExtras().getInt("position");
				action = i.getExtras().getInt("action");
				if(action == 1)	isPlaying=true;
			} catch (NullPointerException e) { }
			playingPosition = mCurrentPosition;
		}
		else
			mCurrentPosition = playingPosition;
		
		hasExitedImageViewer = false;
		// A static flag read through getChange. It is raised on each creation and after a
		// deletion.
		hasChanged = true;
		setContentView(R.layout.imageviewer);
		if(mOrien == 1){
			emulatorWidth = NemoNumber.EMULATOR_LONG;
	        emulatorHeight = NemoNumber.EMULATOR_SHORT;
		}else{
			emulatorWidth = NemoNumber.EMULATOR_SHORT;
	        emulatorHeight = NemoNumber.EMULATOR_LONG;
		}
		// initView binds the views, so it has to run before hideProgress and before any listener
		// touches a view field.
		initView();
		gestureScanner = new GestureDetector(this);  
		// The "path" preference holds the current position. RESULT_OK is set only when the commit
		// succeeds, and every later move repeats this step.
		editor = getSharedPreferences("path",MODE_PRIVATE).edit();
		editor.putInt("path", mCurrentPosition);
		if(editor.commit()){
			setResult(RESULT_OK);
		}
		// The interval controls start hidden and appear on a tap, see onTouchEvent.
		hideProgress();
	}
	/**
	 * Decodes the whole stream into one bitmap. BitmapFactory returns null for data it cannot
	 * decode.
	 */
	public static final Bitmap getBitmap(ContentResolver cr, Uri url)
		throws FileNotFoundException, IOException
	{
		InputStream input = cr.openInputStream(url);
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		input.close();
		return bitmap;
	}
	protected void onPause() {
		super.onPause();
		// Passing isPlaying stops the thread without clearing the flag, so the slideshow state
		// outlives the pause.
		stopPlayback(isPlaying);
	}
	
	protected void onDestroy() {
		// Dismisses the detail dialog so that it does not outlive the activity window.
		if( alertDialog != null )
			alertDialog.dismiss();
		alertDialog = null;
		try {
			// Deletes the temporary MMS copy, if one was made.
			if(!"".equals(MMSPicturePath)){
				File file = new File(MMSPicturePath);
				if(file.isFile())
					file.delete();
			}
		} catch (Exception e) { }
		
		unregisterReceiver(broadcastRec);
		
		super.onDestroy();
	}
	public void initView(){
		// Restores the saved interval, defaulting to 3000 ms.
		image_play_per = getSharedPreferences("image_play_per",MODE_PRIVATE).getInt("image_play_per", default_interval_ms);
		imageX = 0;
		imageY = 0;
		imageWidth = 0;
		imageHeight = 0;
		mProgress = (ProgressBar) findViewById(android.R.id.progress);
		seekImg = (ImageView) findViewById(R.id.seekimg);
		if (MMSPicturePath.equals("")){
			if(mProgress instanceof SeekBar){
				SeekBar seeker = (SeekBar)mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			// Maps the interval to a bar step, one step per second above 3000 ms: 3000 gives 0 and
			// 10000 gives 7.
			mProgress.setProgress((image_play_per-3000)/1000);
			seekImg.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Scales the touch's x offset to tenths of the bar width, so a touch at 45% of
					// the width gives 4, which becomes 7000 ms on release.
					int progress = (int) (10*((event.getRawX()-v.getLeft())/v.getWidth()));
                    mProgress.setProgress(progress);
					if(event.getAction() == MotionEvent.ACTION_UP){
						// Only steps 0 to 7 map to an interval. Any other step leaves
						// image_play_per unchanged, yet the value is still saved and shown in the
						// toast.
						switch(mProgress.getProgress()){
							case 0:
								image_play_per = 3000;
								break;
							case 1:
								image_play_per = 4000;
								break;
							case 2:
								image_play_per = 5000;
								break;
							case 3:
								image_play_per = 6000;
								break;
							case 4: 
								image_play_per = 7000;
								break;
							case 5:
								image_play_per = 8000;
								break;
							case 6: 
								image_play_per = 9000;
								break;
							case 7:
								image_play_per = 10000;
								break;
						}
						SharedPreferences.Editor editor = getSharedPreferences("image_play_per",MODE_PRIVATE).edit();
						editor.putInt("image_play_per", image_play_per);
						editor.commit();
						// The toast shows seconds as a double, e.g. 7000 becomes "7.0".
						Toast.makeText(act, getResources().getString(R.string.changedto)+" "
	                    + image_play_per/1000d + " "
	                    + getResources().getString(R.string.second),
	                    Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});
		}
		iv_back = (ImageView) findViewById(R.id.back);
		iv_play = (ImageView) findViewById(R.id.play);
		iv_next = (ImageView) findViewById(R.id.next);
		iv_close = (ImageView) findViewById(R.id.return_button);
		
		iv_close.setOnTouchListener(close);
		iv_resize = (ImageView) findViewById(R.id.bigger);
		iv_resize.setOnClickListener(resize);
		is = (TextView)findViewById(R.id.ImageSwitcher01);
		
		// In MMS mode the back, play and next buttons get the "close" images and no listeners, so
		// there is nothing to navigate.
		if (MMSPicturePath.equals("")){
			iv_back.setOnTouchListener(previous);
			iv_play.setOnClickListener(play);
			iv_next.setOnTouchListener(next);
		} else{
			iv_back.setImageResource(R.drawable.pic_back_close);
			iv_play.setImageResource(R.drawable.pic_play_close);
			iv_next.setImageResource(R.drawable.pic_next_close);
		}
		
		geoTag = (TextView) findViewById(R.id.geotag);
		geoTagBackground = (ImageView) findViewById(R.id.geotag_bar);
		geoTagButton = (ImageView) findViewById(R.id.geo_button);
		geoTagButton.setOnTouchListener(geo_button);
		
		iv_back_light = (ImageView) findViewById(R.id.back_light);
		iv_next_light = (ImageView) findViewById(R.id.next_light);
		interval_bar = (ImageView) findViewById(R.id.interval_bar);
		minitime = (TextView) findViewById(R.id.minitime);
		maxtime = (TextView) findViewById(R.id.maxtime);
		setinterval = (TextView) findViewById(R.id.setinterval);
	}
	
	/**
	 * hideProgress and showProgress always switch the same six interval controls together.
	 */
	void hideProgress(){
		mProgress.setVisibility(View.INVISIBLE);
		seekImg.setVisibility(View.INVISIBLE);
		interval_bar.setVisibility(View.INVISIBLE);
		minitime.setVisibility(View.INVISIBLE);
		maxtime.setVisibility(View.INVISIBLE);
		setinterval.setVisibility(View.INVISIBLE);
	}
	
	void showProgress(){
		mProgress.setVisibility(View.VISIBLE);
		seekImg.setVisibility(View.VISIBLE);
		interval_bar.setVisibility(View.VISIBLE);
		minitime.setVisibility(View.VISIBLE);
		maxtime.setVisibility(View.VISIBLE);
		setinterval.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
        Utils.setPage(SERIAL_NUM);
        // The image is loaded only while the view has no background, which is the case on first
        // start and after onStop has released it.
        if (is.getBackground() == null)
        {
        	generateNewImage();
		    // Reopens the detail dialog when it was open and the orientation differs from the one
		    // saved in onStop.
		    if (isOnDetailDialog && mOrien!=mLastOrien)
		        detailDialog();
        }
        super.onResume();
	}
	
	public void onStop(){
		mLastOrien = mOrien;
		if(is.getBackground() != null)
		{
			// Clears the drawable callback and the background so the stopped activity holds no
			// bitmap, and onResume decodes a fresh one.
			is.getBackground().setCallback(null);
			is.setBackgroundDrawable(null);
		}
		super.onStop();
	}
	
	/**
	 * Resolves the current path, reads its store metadata and geotag, computes the fit size and
	 * then applies the current zoom level. The scan moves forward with wrap-around until it finds
	 * a path whose file exists; an out-of-range position starts again at 0. When no listed file
	 * exists the activity finishes.
	 */
	public void generateNewImage() {
		imageX = 0;
		imageY = 0;
		
		if(MMSPicturePath.equals("")){
			// A one-entry list always uses position 0, whatever position was saved.
			if (imagePath.size() == 1)
        	{
        		mCurrentPosition = 0;
        	}
        	// Limits the scan to size+1 lookups. With 3 paths it checks 4 positions and finishes
        	// on the fifth pass. An empty list throws on its first get, resets to 0 and then
        	// finishes.
        	int stopCount = 0;
        	while(true){
        		try{
        			if(stopCount++ > imagePath.size()){
        				finish();
        				return;
        			}
	        		mCurrentPath = imagePath.get(mCurrentPosition);
		        	File f = new File(mCurrentPath);
		        	if(f.exists())	break;
		        	if(mCurrentPosition+1 == imagePath.size())
		        		mCurrentPosition = 0;
		        	else
		        		mCurrentPosition++;
        		} catch (IndexOutOfBoundsException e) {
        			mCurrentPosition = 0;
        		}
        	}
		} else {
			mCurrentPath = MMSPicturePath;
		}
		String[] proj = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.MIME_TYPE};
		String where = MediaStore.Images.ImageColumns.DATA +"=?";
		// Looks up the store row by file path. If no row matches, the id, coordinates, orientation
		// and mime type keep the values of the previous image.
		Cursor cur = managedQuery(imageUri, proj, where, new String[]{mCurrentPath}, null);
		if(cur != null && cur.moveToFirst())
		{
			mImageID = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			longitude = cur.getDouble(cur.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE)); 
			latitude = cur.getDouble(cur.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
			orientation = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
			timeModified = cur.getLong(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
			mMimeType = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
			stopManagingCursor(cur);
			cur.close();
		}
		
		// Geotag work and the overlay run only when the image is actually shown, that is, not for
		// a preload during a slideshow unless a click forced the display.
		if(!isPreloading || !isPlaying || fromClick)
		{
			// The store values -999, 0 and 404 count as no location, so the tags are read from the
			// file and any coordinates found are written back to the store row.
			if((longitude==-999||latitude==-999 || longitude == 0 || latitude == 0 || longitude==404||latitude==404) && "".equals(MMSPicturePath)){
				GeoTagInformation gt = new GeoTagInformation (mCurrentPath);
				if(gt.isGeoTag()){
					longitude = gt.getDoubleLongitude();
					latitude = gt.getDoubleLatitude();
					updateImageLongLati(mImageID);
				}
					
				}
			// The overlay is hidden when both values are at or below -999, both are zero, either
			// is 404, or the viewer is in MMS mode.
			if((!(longitude>-999) && !(latitude>-999)) || (longitude==0 && latitude==0) || !"".equals(MMSPicturePath) || longitude==404 || latitude==404)
			{
				geoTag.setVisibility(View.INVISIBLE);
				geoTagBackground.setVisibility(View.INVISIBLE);
				geoTagButton.setVisibility(View.INVISIBLE);
			}
			else{
				geoTag.setVisibility(View.VISIBLE);
				geoTagBackground.setVisibility(View.VISIBLE);
				geoTagButton.setVisibility(View.VISIBLE);
				
				String latIn;
				String lonIn;
				
				// Hemisphere letters replace the sign, so a latitude of -33.86789 shows as "S
				// 33.8679" and a longitude of 151.2 as "E 151.2000".
				if (latitude >= 0)
					latIn = "N "+coordinatesFormatter.format(latitude);
				else
					latIn = "S "+coordinatesFormatter.format(Math.abs(latitude));
				
				if (longitude >= 0)
					lonIn = "E "+coordinatesFormatter.format(longitude);
				else
					lonIn = "W "+coordinatesFormatter.format(Math.abs(longitude));
				
				geoTag.setText(getResources().getText(R.string.gpslatitude).toString()+" "+latIn+"\n"+getResources().getText(R.string.gpslongitude).toString()+" "+lonIn);
			}
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header for the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPath, options);
		imageWidth = options.outWidth;
		imageHeight= options.outHeight;
		
		// Compares aspect ratios to choose the limiting side. In a 480x320 box (ratio 1.5), a
		// 2000x1000 image (ratio 2) fits as 480x240, and a 1000x2000 image as 160x320.
		if((imageWidth/imageHeight) > (emulatorWidth/emulatorHeight))
		{
			fullHeight = imageHeight * (emulatorWidth/imageWidth);
			fullWidth = emulatorWidth;
		}
		else
		{
			fullWidth = imageWidth * (emulatorHeight/imageHeight);
			fullHeight = emulatorHeight;
		}
		
		// An undecodable file with no rotate pending hides the zoom and play buttons.
		if(imageWidth==-1 && imageHeight==-1 && matrix==null){
			iv_resize.setVisibility(View.INVISIBLE);
			iv_play.setVisibility(View.INVISIBLE);
		}
		else {
			iv_resize.setVisibility(View.VISIBLE);
			iv_play.setVisibility(View.VISIBLE);
			// Reapplies the current zoom level to the new image. Only indices 0 to 3 reach
			// setImageSize.
			switch (nowSize){
			case 0:
				setImageSize(0);
				break;
			case 1:
				setImageSize(1);
				break;
			case 2:
				setImageSize(2);
				break;
			case 3:
				setImageSize(3);
				break;
			}	
			
		}
	}
	
	private void updateImageLongLati (int imageID){
		try{
			// Addresses the row by appending the image id to the external images URI. A null
			// pointer here is swallowed and the store keeps its old values.
			Uri updateImageUri = Uri.withAppendedPath(imageUri, String.valueOf(imageID));
			ContentValues values = new ContentValues(2);
			values.put(MediaStore.Images.ImageColumns.LONGITUDE, longitude);
			values.put(MediaStore.Images.ImageColumns.LATITUDE, latitude);
			getContentResolver().update(updateImageUri, values, null, null);
		} catch (NullPointerException e) { }
	}
	
 	/**
 	 * Turns the fit size and a zoom index into the displayed size, centers it, and then either
 	 * decodes and shows the bitmap or applies a rotation.
 	 */
 	public void setImageSize(int size){
		
		switch(size){
			case 0:
				nowWidth = fullWidth;
				nowHeight = fullHeight;
				iv_resize.setImageResource(R.drawable.pic_magnify_fit);
				break;
			case 1:
				nowWidth = fullWidth * 1.5;
				nowHeight = fullHeight * 1.5;
				iv_resize.setImageResource(R.drawable.pic_magnify_oneandhalf);
				break;
			case 2:
				nowWidth = fullWidth * 2;
				nowHeight = fullHeight * 2;
				iv_resize.setImageResource(R.drawable.pic_magnify_two);
				break;
			case 3:
				nowWidth = fullWidth * 0.5;
				nowHeight = fullHeight * 0.5;
				iv_resize.setImageResource(R.drawable.pic_magnify_half);
				break;
		}

		// Centers the image and truncates to whole pixels. A 480x240 fit at 2x is 960x480 in a
		// 480x320 box, giving an offset of (-240, -80).
		imageX = (emulatorWidth-nowWidth)/2;
		imageX = (int)imageX;
		imageY = (emulatorHeight-nowHeight)/2;
		imageY = (int)imageY;
		
		// Releases the current bitmap before decoding the next one. A preload skips this so that
		// the shown image stays on screen.
		if(!isPreloading && is.getBackground() != null)
		{
			is.getBackground().setCallback(null);
			is.setBackgroundDrawable(null);
		}
		
		if (matrix == null && orientation == 0)
		{
			Bitmap b = null;
			// Preloading decodes into preloadBitmap and records its position without touching the
			// view.
			if((isPreloading && isPlaying && !fromClick))
            {
				b = null;
                preloadBitmap = Utils.getScaledImage(mCurrentPath, (int)nowWidth, (int)nowHeight, false,
                		0);
                preloadPosition = mCurrentPosition;
            }
            else if( (preloadBitmap != null && isPlaying && !fromClick && preloadPosition == mCurrentPosition) )
            {
                b = preloadBitmap;
            }
            else
            	b = Utils.getScaledImage(mCurrentPath, (int)nowWidth, (int)nowHeight, false,
                		0);
            
            // Same condition as the geotag update: the view changes only for a displayed image,
            // never for a preload.
            if(!isPreloading || !isPlaying || fromClick)
    		{
		        Utils.runGarbageCollector();
				is.setLayoutParams(new AbsoluteLayout.LayoutParams((int)nowWidth,(int)nowHeight,(int)imageX,(int)imageY));
				BitmapDrawable bd = new BitmapDrawable(b);
				is.setBackgroundDrawable(bd);
				
		        Utils.runGarbageCollector();
		        // Clears the click flag once its forced display has happened.
		        fromClick = false;
    		}
		}
		else{
			Matrix savedMatrix=matrix;
			int newDegree;
			// A menu rotate turns one more quarter from the stored angle, so 270 becomes
			// (270+90)%360 = 0. Otherwise the stored angle is applied as it is.
			if(matrix != null)
				newDegree = (orientation+90)%360;
			else
			{
				newDegree = orientation%360;
				matrix = new Matrix();
			}
				
			matrix.postRotate(newDegree);
			
			// Decodes at the fit size with the rotation applied. setImageXY then recomputes the
			// sizes from the rotated bitmap, whose width and height may have swapped.
			Bitmap b = Utils.getScaledImage(mCurrentPath, (int)fullWidth, (int)fullHeight, true,newDegree);
			
			setImageXY(b);
			
			Utils.runGarbageCollector();
				
			is.setLayoutParams(new AbsoluteLayout.LayoutParams((int)nowWidth,(int)nowHeight,(int)imageX,(int)imageY));
			BitmapDrawable bd = new BitmapDrawable(b);
			is.setBackgroundDrawable(bd);
			
			if(savedMatrix != null){	//when rotating, store the new orientation and rebuild the thumbnails
	            Utils.setOrientation(getContentResolver(), mCurrentPath, newDegree);
	           	try {
					rebuildRotatedThumbs(mCurrentPath, b);
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
			
			// Clears the rotate request so that later calls use the plain path unless the stored
			// orientation is not 0.
			matrix=null;
		}
		
	}
 	
 	/**
 	 * Repeats the fit and zoom arithmetic from generateNewImage and setImageSize, but uses a
 	 * decoded bitmap's real dimensions instead of the file header.
 	 */
 	protected void setImageXY(Bitmap b)
 	{
		imageWidth = b.getWidth();
		imageHeight= b.getHeight();
		
		if((imageWidth/imageHeight) > (emulatorWidth/emulatorHeight))
		{
			fullHeight = imageHeight * (emulatorWidth/imageWidth);
			fullWidth = emulatorWidth;
		}
		else
		{
			fullWidth = imageWidth * (emulatorHeight/imageHeight);
			fullHeight = emulatorHeight;
		}
		
		switch(nowSize){
		case 0:
			nowWidth = fullWidth;
			nowHeight = fullHeight;
			iv_resize.setImageResource(R.drawable.pic_magnify_fit);
			break;
		case 1:
			nowWidth = fullWidth * 1.5;
			nowHeight = fullHeight * 1.5;
			iv_resize.setImageResource(R.drawable.pic_magnify_oneandhalf);
			break;
		case 2:
			nowWidth = fullWidth * 2;
			nowHeight = fullHeight * 2;
			iv_resize.setImageResource(R.drawable.pic_magnify_two);
			break;
		case 3:
			nowWidth = fullWidth * 0.5;
			nowHeight = fullHeight * 0.5;
			iv_resize.setImageResource(R.drawable.pic_magnify_half);
			break;
		}
		imageX = (emulatorWidth-nowWidth)/2;
		imageX = (int)imageX;
		imageY = (emulatorHeight-nowHeight)/2;
		imageY = (int)imageY;
 	}
 	
 	/**
 	 * Writes five JPEG thumbnails of the rotated bitmap at quality 75 to the paths
 	 * Utils.getThumbPath returns. It then raises the Utils refresh flags and deletes the TimeIndex
 	 * and FolderIndex files in the app files directory.
 	 */
 	protected void rebuildRotatedThumbs(String imagePath, Bitmap rotatedBitmap) throws IOException{

 		// width/height pairs of the thumbnails to rebuild
 		Integer[] sizeThumbs = {79,79, 75,75, 61,54, 100,100, 185,185};
 		ContentResolver cr = getContentResolver();

 		// Steps two entries at a time through the width/height pairs (79,79), (75,75), (61,54),
 		// (100,100) and (185,185).
 		for(int i=0; i<sizeThumbs.length; i=i+2){
 			Integer W = sizeThumbs[i];
 			Integer H = sizeThumbs[i+1];
 			Bitmap scaled = Bitmap.createScaledBitmap(rotatedBitmap, W,H, true);
 			String thumbPath = Utils.getThumbPath(cr, 0, imagePath, W, H);
 			FileOutputStream outStream = new FileOutputStream(thumbPath);
 			scaled.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
    		outStream.close();
 		}
 		
 		Utils.timeToRefresh = true;
 		Utils.folderToRefresh = true;
 		try{ // Deletes the index files
			File f = new File(getFilesDir().getPath()+ "/TimeIndex");
			if(f.exists())
				f.delete();
			f = new File(getFilesDir().getPath()+ "/FolderIndex");
			if(f.exists())
				f.delete();
		}catch(final NullPointerException e){
		} 		catch (Exception e) { }
 	}

	/**
	 * Steps forward one position with wrap-around, so position 4 of 5 becomes 0, and repeats until
	 * the path names an existing file. It persists each step unless called for a preload, and it
	 * always returns true.
	 */
	private boolean advancePosition(boolean isPreload)
	{
		File f;
		do{
			if(mCurrentPosition+1 == imagePath.size())
				mCurrentPosition  = 0;
			else
				mCurrentPosition++;
			
			if(!isPreload)
			{
				editor.putInt("path", mCurrentPosition);
				if(editor.commit()){
					setResult(RESULT_OK);
				}
			}
				
			mCurrentPath = imagePath.get(mCurrentPosition);
			// Keeps the static slideshow position in step with the displayed one.
			playingPosition = mCurrentPosition;
			f = new File(mCurrentPath);
		}while(!f.exists());
		return true;
	}
 	
 	/**
 	 * Selector 1 copies the view state into the underscore fields and 2 copies it back. Any other
 	 * value does nothing.
 	 */
 	private void saveRestoreData(int sel){	//1 saves, 2 restores
 		switch(sel){
 		case 1:
			_nowSize = nowSize;
			_position = mCurrentPosition;
			_playingPosition = playingPosition;
			_nowWidth = nowWidth;
			_nowHeight = nowHeight;
			_nowPath = mCurrentPath;
			_imageX = imageX;
			_imageY = imageY;
			_imageWidth = imageWidth;
			_imageHeight = imageHeight;
			_fullWidth = fullWidth;
			_fullHeight = fullHeight;
			_longitude = longitude;
			_latitude = latitude;
			_orientation = orientation;
			break;
 		case 2:
			nowSize = _nowSize;
			mCurrentPosition = _position;
			playingPosition = _playingPosition;
			nowWidth = _nowWidth;
			nowHeight = _nowHeight;
			mCurrentPath = _nowPath;
			imageX = _imageX;
			imageY = _imageY;
			imageWidth = _imageWidth;
			imageHeight = _imageHeight;
			fullWidth = _fullWidth;
			fullHeight = _fullHeight;
			longitude = _longitude;
			latitude = _latitude;
			orientation = _orientation;
			break;
 		}
	}
 	
 	int _orientation;
 	private String _nowPath;
 	
 	/**
 	 * ViewSwitcher factory: returns an ImageView that fills its parent and scales its content to
 	 * fit centered.
 	 */
 	public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(android.R.color.transparent);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }
    
    /**
     * Switches the icon to pause (list mode only), keeps the screen on and starts a playback
     * thread unless one is already running, so at most one exists at a time.
     */
    private void startPlayback(){
    	if(MMSPicturePath.equals("")){
			iv_play.setImageResource(R.drawable.pic_pause);
		}
    	is.setKeepScreenOn(true); //Keep screen on when playing the slideshow
    	isPlaying = true;
    	if(startPlaybackThread == null){
			startPlaybackThread = new PlayBackThread();	
			startPlaybackThread.startTime = System.currentTimeMillis();
			startPlaybackThread.start();
    	}
    }
    
    /**
     * The argument becomes the new isPlaying value. This lets onPause stop the thread while
     * remembering the slideshow, and lets the controls stop it outright. The thread is joined
     * before the reference is dropped.
     */
    private void stopPlayback(boolean stillPlay){
    	if(MMSPicturePath.equals("")){
			iv_play.setImageResource(R.drawable.pic_play);
		}
    	isPlaying = stillPlay;
    	is.setKeepScreenOn(false); //Turn off keep screen on
		if(startPlaybackThread != null){
			startPlaybackThread.stopPlay();
			startPlaybackThread = null;
		}
    }
    
    /**
     * Moves by delta, either +1 or -1, with wrap-around, trying each position at most once and
     * finishing when no listed file exists. An empty list finishes at once.
     */
    private void moveNextOrPrevious(int delta)
	{
    	int stopCount = 0;
    	while(stopCount < imagePath.size()){
			stopCount++;
			mCurrentPosition += delta;
			// Java's % keeps the sign, so position 0 with delta -1 gives -1 % 5 = -1, and adding
			// the size makes it 4.
			mCurrentPosition %= imagePath.size();
			if (mCurrentPosition < 0)
			{
				mCurrentPosition += imagePath.size();
			}
			editor.putInt("path",mCurrentPosition);
			if(editor.commit()){
				setResult(RESULT_OK);
			}
                
			mCurrentPath = imagePath.get(mCurrentPosition);
			playingPosition = mCurrentPosition;
			File f = new File(mCurrentPath);
			if(f.exists())
			{
				// A button move resets the zoom to fit, and fromClick forces a display even while
				// a slideshow is running.
				nowSize = 0;
				fromClick = true;
				generateNewImage();
				return;
			}
    	}
    	finish();
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back only clears the static flag, so a later launch does not resume the slideshow.
			// Menu stops playback so that it does not advance under the menu.
			isPlaying = false;
		}else if(keyCode==KeyEvent.KEYCODE_MENU){
			stopPlayback(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onWindowFocusChanged(boolean hasFocus){
		KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		// Losing focus stops playback and clears the flag. Regaining focus restarts playback only
		// when the flag is still set and the keyguard does not restrict input, which is how a
		// slideshow requested at launch with action 1 begins.
		if(hasFocus == false){
			stopPlayback(false);
		}else if(hasFocus == true && !km.inKeyguardRestrictedInputMode() && isPlaying){
			startPlayback();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// In MMS mode there is no options menu at all.
		if (!MMSPicturePath.equals("")){
			return false;
		}
		else{
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.menu_imageviewer, menu);
			return true;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rotate and set-as are hidden for a file that could not be decoded, matching the -1
		// bounds set by the header decode.
		if ((imageWidth==-1)&&(imageHeight==-1)){
			menu.findItem(R.id.menu_rotate).setVisible(false);
			menu.findItem(R.id.menu_set).setVisible(false);
		}
		else{
			menu.findItem(R.id.menu_rotate).setVisible(true);
			menu.findItem(R.id.menu_set).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch(item.getItemId()){
		case R.id.menu_delete:
			showDialog(0);
			break;
		case R.id.menu_rotate:
			// A fresh matrix marks the rotate request that setImageSize consumes.
			matrix = new Matrix();
			generateNewImage();
			break;
		case R.id.menu_detail:
			detailDialog();
			break;
		case R.id.menu_share:
			// Shares the store's content URI for the current image id, typed with the mime type
			// from the store row.
			Uri u = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"+ mImageID);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType(mMimeType);
            share.putExtra(Intent.EXTRA_STREAM, u);
            try{
            startActivity(Intent.createChooser(share, getResources().getText(R.string.imageshare).toString()));
            } catch (ActivityNotFoundException e) {
    			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            }
            break;
		case R.id.menu_set:
			// For an MMS picture, the picture is written to a file path and inserted into the list
			// at the current position, so that the set-as intent below can name it.
			if (MMSPicturePath != null && !"".equals(MMSPicturePath)){	// for mms pictures
				try {
					Intent i = getIntent();
					Uri uri = i.getData();
					ContentResolver cr = getContentResolver();
	    			Bitmap bm = getBitmap(cr, uri);
					MMSPicturePath = "/sdcard/dcim/.thumbnails/temp_bmp_file.jpeg";
					FileOutputStream out = new FileOutputStream(MMSPicturePath);
					synchronized (out) {
						bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				imagePath.add(mCurrentPosition, MMSPicturePath);
			}
			// Offers the file URI to any activity that accepts ATTACH_DATA for images.
			u= Uri.parse("file://"+imagePath.get(mCurrentPosition));
			Intent set = new Intent("android.intent.action.ATTACH_DATA");
			set.setDataAndType(u, "image/*");
			set.putExtra("mimeType", "image/*");
			startActivity(Intent.createChooser(set,  getResources().getText(R.string.setas).toString()));
			break;
		default:
			b=false;
		}
		return b;
	}
	/**
	 * Maps a path to a fixed temp path with its lowercased extension, so "/x/A.JPG" becomes
	 * ".../temp.jpg". Unknown extensions return the whole path in lowercase.
	 */
	public String toLowerExtension(String path){
	 	String title = "/sdcard/DCIM/.thumbnails/temp";
	 	String s = path.toLowerCase();
	 	if(s.endsWith("jpg")){
	 		title = title + ".jpg";
	 	} else if(s.endsWith("jpeg")){
	 		title = title + ".jpeg";
	 	} else if(s.endsWith("bmp")){
	 		title = title + ".bmp";
	 	} else if(s.endsWith("gif")){
	 		title = title + ".gif";
	 	} else if(s.endsWith("png")){
	 		title = title + ".png";
	 	} else {
	 		title = s;
	 	}
	 	return title;
	}
 	public static boolean getChange() {
 		return hasChanged;
 	}
	
 	public static void setChange(boolean b) {
 		hasChanged = b;
 	}
	
 	/**
 	 * The open detail dialog and the HTML it was built from. The city lookup later edits this HTML
 	 * and sets it on the dialog.
 	 */
 	private AlertDialog alertDialog = null;
	private String dialogHtmlString = "";
	double _latitude, _longitude;
 	
 	/**
 	 * Reloads the current path and its header size so the detail dialog shows the resolution of
 	 * the image at the current position.
 	 */
 	private void refreshMenuDetail() {
		mCurrentPath = imagePath.get(mCurrentPosition);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPath, options);
		imageWidth = options.outWidth;
		imageHeight= options.outHeight;
 	}
 	
 	 /**
 	  * Created on the UI thread, so the geocoder thread's result is applied there. It replaces the
 	  * "<div:city>" placeholder and resets the message, and does nothing when no dialog is open.
 	  */
 	 private final Handler DetailDialogHandler = new Handler(){ 
 		 /***** Fills the location into the open detail dialog *****/
 		 @Override 
 		 public void handleMessage(Message msg) { 
 			if (alertDialog != null){ 
 				Bundle bundle = msg.getData();  
 				dialogHtmlString = dialogHtmlString.replaceAll("<div:city>",bundle.getString("city")); 

				alertDialog.setMessage(Html.fromHtml(dialogHtmlString));
 			} 
 			super.handleMessage(msg); 
 		 } 
 	 }; 
 	 
 	/**
 	 * Message codes: 1 is a slideshow tick, and 2 to 5 reset the back, next, return and geotag
 	 * button images after a touch.
 	 */
 	private static final int isGet = 1;
 	private static final int isBack = 2;
 	private static final int isNext = 3;
 	private static final int isReturn = 4;
 	private static final int isGeo = 5;
 	
 	private static boolean hasChanged;
 	int action;
 	NumberFormat coordinatesFormatter = new DecimalFormat("#.0000");
 	private boolean mNewSlideShowLoop = false;
	/**
	 * Every callback is empty. The interval is changed only by the touch listener on seekImg.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onStartTrackingTouch(SeekBar bar)
		{
		}
		
		public void onProgressChanged(SeekBar bar,int progress,boolean fromtouch)
		{
		}
		
		public void onStopTrackingTouch(SeekBar bar)
	    {
		}
	};
	
	/**
	 * Written by taps on the UI thread and read by the hide thread, hence volatile. The second
	 * flag allows only one hide thread at a time.
	 */
	private volatile long mLastClicked;
	private volatile boolean mHideThreadStarted = false;
	private final int WAIT_BEFORE_HIDE = 5000;
	private final int SERIAL_NUM = 8;
	final Handler generateNewImageHandler = new GenerateNewImageHandler();
	final Handler clickHandler = new ClickHandler();
	/**
	 * Set by button moves to force generateNewImage and setImageSize to display and update even
	 * while playing. It is cleared after the display.
	 */
	private boolean fromClick = false;
    /**
     * Position that preloadBitmap was decoded for, -1 when none.
     */
    private int preloadPosition = -1;
    private int mPreviousPosition = -1;
    private int mCurrentPosition;
    static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private long timeModified;
    private int orientation;
    private String mCurrentPath = "";
    private String mMimeType = "";
    private int mImageID;
    private double longitude = 0.0;
    private double latitude = 0.0;
    /**
     * When true during playback and without a click, setImageSize decodes into preloadBitmap
     * instead of showing the image.
     */
    Boolean isPreloading = false;
    Bitmap preloadBitmap = null;

    /**
     * Sleeps one interval, then posts a tick to the UI thread. image_play_per is read again on
     * each cycle, so a new interval takes effect after the current sleep.
     */
    class PlayBackThread extends Thread{
    	public long startTime = 0;
    	private boolean isShutDown = false;
    	@Override
    	public void run(){
		 	while(!isShutDown){
		    	try {
		    		Thread.sleep(image_play_per);
		    	} catch (InterruptedException e) {
		    		e.printStackTrace();
		    	}
		    	// Checked again after the sleep so that a stop which interrupted it does not post
		    	// one more tick.
		    	if(isShutDown){
		    		break;
		    	}
		    	Message m = new Message();
		        m.what = isGet;
		        generateNewImageHandler.sendMessage(m);
		}
	}
    	/**
    	 * Sets the flag, interrupts the sleep and waits for the thread to end, so no tick arrives
    	 * after stopPlayback returns.
    	 */
    	public void stopPlay(){
    		if(this.isAlive()){
		 		isShutDown = true;
		 		this.interrupt();
    			try {
			    	this.join();
		    	} catch (InterruptedException e){}
    		}
   	}
	}
    	
 	class GenerateNewImageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case isGet:
            	// Advances and persists the position, clears preloading so the next call displays,
            	// and shows the new image.
            	advancePosition(false);
            	isPreloading = false;
            	generateNewImage();
                break;
            }
            super.handleMessage(msg);
        }
    }
 	
	/**
	 * Restores the normal button images; each touch listener posts here 300 ms after a release.
	 */
	class ClickHandler extends Handler {
		public void handleMessage(Message msg){
			switch(msg.what){
			case isBack:
				iv_back_light.setVisibility(View.INVISIBLE);
				break;
			case isNext:
				iv_next_light.setVisibility(View.INVISIBLE);
				break;
			case isReturn:
				iv_close.setImageResource(R.drawable.video_play_return_close);
				break;
			case isGeo:
				geoTagButton.setImageResource(R.drawable.geo_tag_off);
				break;
			}
			super.handleMessage(msg);
		}
	}
 	
	class HideProgressHandler extends Handler {
		@Override
        public void handleMessage(Message msg){
			hideProgress();
			super.handleMessage(msg);
		}
	}
	
	/************************************************ Listeners **************************************/
	/*****Geolocation*****/
	View.OnTouchListener geo_button = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Shows the pressed image and records where the touch began.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				geoTagButton.setImageResource(R.drawable.geo_tag_over);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
            }else if(event.getAction() == MotionEvent.ACTION_UP){
            	// A release within TOUCH_FAULT_LIMIT of the press on both axes counts as a tap. It
            	// launches ACTION_VIEW at a fixed maps activity with a query URL holding the
            	// coordinates to six decimals.
            	if((Math.abs(GestureX-event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT) && (Math.abs(GestureY-event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)){
				Intent it = new Intent();
                it.setAction(android.content.Intent.ACTION_VIEW);
                NumberFormat formatter = new DecimalFormat("#.000000");
                it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try{
                	Uri uri=Uri.parse("http://maps.google.com/maps?f=q&q="+"("
                	        + formatter.format(latitude)+","+formatter.format(longitude)+")");
                	it.setData(uri);
	                ImageViewer.this.startActivity(it); 
                } catch (ActivityNotFoundException e) {
                	// When no such activity exists, the method returns here and skips the delayed
                	// image reset below.
                	return true;
                }
            	}
            }
			
			if(event.getAction() == MotionEvent.ACTION_UP){
    			new Thread(){
    	    		public void run(){
    	    			try {
    						Thread.sleep(300);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					Message m = new Message();
    	                m.what = isGeo;
    	                clickHandler.sendMessage(m);
    				}
    			}.start();
    		}
			return true;
		}
	};
 	
 	/**************** Buttons *******************/
 	/*****resizing image*****/
 	View.OnClickListener resize = new View.OnClickListener() {
 		public void onClick(View v) {
	 		orientation = Utils.getOrientation(getContentResolver(), mCurrentPath);
	 		
	 		switch(nowSize){
			case 0:
				nowSize = 1;
				break;
			case 1:
				nowSize = 2;
				break;
			case 2:
				nowSize = 3;
				break;
			case 3:
				nowSize = 0;
				break;
			}
	 		if ((orientation==90)||(orientation==270)){// rotated by 90 or 270 degrees: width and height are switched
	 			double temp = fullWidth;
	 			fullWidth=fullHeight;
	 			fullHeight=temp;
	 		}
	 		setImageSize(nowSize);
			
		}
 	};
 	/*****beginning/stopping play back*****/
 	View.OnClickListener play = new View.OnClickListener() {
 		// Toggles playback from the static flag.
 		public void onClick(View v) {
 			if (isPlaying == false){
 				startPlayback();
 			}
 			else{
 				stopPlayback(false);
 			}
 		}
 	};
 	/*****previous button*****/
 	private View.OnTouchListener previous = new View.OnTouchListener(){
 		@Override
 		public boolean onTouch(View v, MotionEvent event) {
 			// Press shows the highlight. A release counts as a tap only within TOUCH_FAULT_LIMIT
 			// on both axes, and every release hides the highlight 300 ms later through
 			// ClickHandler.
 			if(event.getAction() == MotionEvent.ACTION_DOWN){
 				iv_back_light.setVisibility(View.VISIBLE);
 				GestureX = event.getRawX();
 				GestureY = event.getRawY();
 			} else if(event.getAction() == MotionEvent.ACTION_UP){
 				if((Math.abs(GestureX-event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT) && (Math.abs(GestureY-event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)){
 					moveNextOrPrevious(-1);
 				}
 			}
 			if(event.getAction() == MotionEvent.ACTION_UP){
 				new Thread(){
 		    		public void run(){
 		    			try {
 		    				Thread.sleep(300);
 		    			} catch (InterruptedException e) {
 		    				e.printStackTrace();
 		    			}
 		    			Message m = new Message();
 		                m.what = isBack;
 		                clickHandler.sendMessage(m);
 		    		}
 		    	}.start();
 			}
 			return true;
 		}
 	};
 	/*****next button*****/
 	private View.OnTouchListener next = new View.OnTouchListener(){
 		@Override
 		public boolean onTouch(View v, MotionEvent event) {
 			// Same tap rule as the previous button, moving forward by one.
 			if(event.getAction() == MotionEvent.ACTION_DOWN){
 				iv_next_light.setVisibility(View.VISIBLE);
 				GestureX = event.getRawX();
 				GestureY = event.getRawY();
 			} else if(event.getAction() == MotionEvent.ACTION_UP){
 				if((Math.abs(GestureX-event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT) && (Math.abs(GestureY-event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)){
 					moveNextOrPrevious(1);
 				}
 			}
 			if(event.getAction() == MotionEvent.ACTION_UP){
 				new Thread(){
 		    		public void run(){
 		    			try {
 		    				Thread.sleep(300);
 		    			} catch (InterruptedException e) {
 		    				e.printStackTrace();
 		    			}
 		    			Message m = new Message();
 		                m.what = isNext;
 		                clickHandler.sendMessage(m);
 		    		}
 		    	}.start();
 			}
 			return true;
 		}
 	};
 	/*****return button*****/
 	View.OnTouchListener close = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				iv_close.setImageResource(R.drawable.video_play_return);
				GestureX = event.getRawX();
				GestureY = event.getRawY();
            }else if(event.getAction() == MotionEvent.ACTION_UP){
            	// A tap clears the slideshow flag and resets the in-memory interval to 3000 ms
            	// before finishing. The saved interval preference is left unchanged.
            	if((Math.abs(GestureX-event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT) && (Math.abs(GestureY-event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)){
            		isPlaying = false;
            		image_play_per=default_interval_ms;
            		finish();
            	}
            }
			
			if(event.getAction() == MotionEvent.ACTION_UP){
				new Thread(){
		    		public void run(){
		    			try {
		    				Thread.sleep(300);
		    			} catch (InterruptedException e) {
		    				e.printStackTrace();
		    			}
		    			Message m = new Message();
		                m.what = isReturn;
		                clickHandler.sendMessage(m);
		    		}
		    	}.start();
			}
			return true;
		}
	};
	
 	/**************** Dialogs *******************/
 	/*****deleting image*****/
 	protected Dialog onCreateDialog(int id) {
         Dialog dialog;
         switch(id) {
         case 0:
             dialog = new AlertDialog.Builder(ImageViewer.this)
                 .setTitle(R.string.sure)
                 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                     public void onClick(DialogInterface dialog, int whichButton) {
                         // Deletes the file, removes it from the list and from the store, and
                         // flags that the list changed.
                         File f = new File(mCurrentPath);
                         f.delete();
         				 Utils.timeToRefresh = true;
         			     Utils.folderToRefresh = true;
                         imagePath.remove(mCurrentPosition);
                         Utils.deleteImage(getContentResolver(), mCurrentPath);
                         hasChanged = true;
                         // Deleting the last image stores position -1 and finishes.
                         if (imagePath.size() == 0){
         					mCurrentPosition = -1;
         					editor.putInt("path",mCurrentPosition);
                 			if(editor.commit()){
                 				setResult(RESULT_OK);
                 			}
                 			finish();
                         }
                         else{
                        	 // After the removal the same index names the following image:
                        	 // deleting b from [a,b,c] at position 1 leaves c there. An index past
                        	 // the end wraps to 0, and the scan stops at the first existing file.
                        	 for(int n = 0; n < imagePath.size(); n++){
                        		 if(mCurrentPosition >= imagePath.size())
                        			 mCurrentPosition  = 0;
                             
                        		 mCurrentPath = imagePath.get(mCurrentPosition);
								File f2 = new File(mCurrentPath);
							
								if(f2.exists()){
									break;
								}
                             	if(mCurrentPosition >= imagePath.size())
                             		mCurrentPosition  = 0;
                             	else
                             		mCurrentPosition++;
                        	 }
                        	 editor.putInt("path",mCurrentPosition);
	                 			if(editor.commit()){
	                 				setResult(RESULT_OK);
	                 			}
	             			 generateNewImage();
	         				 setImageSize(nowSize);
                         	
                         }
                     }
                 })
                 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                     public void onClick(DialogInterface dialog, int whichButton) {
                    	 
                     }
                 })
                 .create();
             break;
         default:
              dialog = null;
          }
         return dialog;
     }
 	
 	
 	/*****detail image*****/
 	private void detailDialog(){
 		refreshMenuDetail();
 		dialogHtmlString = "";//reset from previous runs
 		String DATE_TAKEN = "";
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm ");
		File f = new File(mCurrentPath);
		// The long division truncates before the conversion to double, so 1536 bytes shows as
		// "1.0K".
		double d = f.length()/1024;
		AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this)
		               .setTitle( getResources().getString(R.string.detail));
		dialogHtmlString  += "<br><font color='#C0C0C0'>"+getResources().getText(R.string.filename).toString()+"</font> "+mCurrentPath.substring(mCurrentPath.lastIndexOf("/")+1)
		+"<br><font color='#C0C0C0'>"+getResources().getText(R.string.filesize).toString()+"</font> "+d+"K";
		String[] proj = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATE_MODIFIED};
 		String where = MediaStore.Images.ImageColumns.DATA +"=?";
 		Cursor cur = managedQuery(imageUri, proj, where, new String[]{mCurrentPath}, null);
 		if(cur != null)
 		{
 			if(cur.moveToFirst()){
 				do{
 					// Column 2 is DATE_TAKEN in the projection. When several rows match, the last
 					// one wins.
 					DATE_TAKEN = sdf.format(new Date(cur.getLong(2)));
 				}while(cur.moveToNext());
 			}
 			stopManagingCursor(cur);
 			cur.close();
 		}
 		ExifReaderDetails gt = new ExifReaderDetails (mCurrentPath);
 		if(gt.getManufacture() != null){
 			dialogHtmlString += "<br><font color='#C0C0C0'>"+getResources().getText(R.string.manufacturer)+"</font>"+gt.getManufacture();
 		}
 		if(gt.getModel() != null){
 			dialogHtmlString += "<br><font color='#C0C0C0'>"+getResources().getText(R.string.model)+"</font>"+gt.getModel();
 		}
 		dialogHtmlString += "<br><font color='#C0C0C0'>"+getResources().getText(R.string.resolution).toString()+"</font> "+(int)imageWidth+"x"+(int)imageHeight+"\n";
 		// An empty date, or one formatted in 1970, counts as missing and is replaced by the EXIF
 		// taken time.
 		if(DATE_TAKEN==null||"".equals(DATE_TAKEN) || DATE_TAKEN.matches("1970.*"))
				DATE_TAKEN = gt.getTakenTime();
 		if(DATE_TAKEN!=null && !"".equals(DATE_TAKEN) && !DATE_TAKEN.matches("1970.*"))
 			dialogHtmlString += "<br><font color='#C0C0C0'>"+getResources().getText(R.string.date_of_taken)+"</font> "+DATE_TAKEN;
 		
 		if((longitude>-999||latitude>-999) && (longitude!=0||latitude!=0) && longitude!=404 && latitude!=404 && "".equals(MMSPicturePath)){
        	String latIn;
			String lonIn;
			if (latitude >= 0)
					latIn = "N "+coordinatesFormatter.format(latitude);
			else
					latIn = "S "+coordinatesFormatter.format(Math.abs(latitude));
			if (longitude >= 0)
					lonIn = "E "+coordinatesFormatter.format(longitude);
			else
					lonIn = "W "+coordinatesFormatter.format(Math.abs(longitude));
 			if(!"".equals(latIn) && !"".equals(lonIn)){
 	 			dialogHtmlString += "<br><font color='#C0C0C0'>"+getResources().getText(R.string.gpslatitude).toString()+"</font>"+latIn
 				+"<br><font color='#C0C0C0'>"+getResources().getText(R.string.gpslongitude).toString()+"</font>"+lonIn;
 	 			// Leaves the "<div:city>" placeholder that DetailDialogHandler later replaces.
 	 			dialogHtmlString += "<br><font color='#C0C0C0'>"+getResources().getText(R.string.location).toString()+"</font><div:city>";
 			}
		
 			// look up the place name in the background and fill it in through DetailDialogHandler
 			new Thread(){
 				// Stays "N/A" when the lookup fails or finds nothing. On success it becomes
 				// "locality, country ". The message is posted either way, so the placeholder is
 				// always replaced.
 				String city = "N/A";
 				public void run(){
 					Geocoder gc = new Geocoder(ImageViewer.this, Locale.getDefault());
 					try {
						List<Address> ls = gc.getFromLocation(latitude, longitude, 1);
						if(ls.size() > 0){
							Address as = ls.get(0);
							city = as.getLocality() + ", ";
							city = city + as.getCountryName() +" ";
						}
					} catch (IOException e) {
						e.printStackTrace();
					}catch(Exception ex){
						ex.printStackTrace();
					}
 					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("city", city);
					msg.setData(bundle);
					DetailDialogHandler.sendMessage(msg);
  					super.run();
 				}
 	 		}.start();
 					
 		}
		// The dismiss listener clears isOnDetailDialog, so onResume does not reopen a closed
		// dialog.
		alertDialog = builder.setMessage(Html.fromHtml(dialogHtmlString)).show();
		alertDialog.setOnDismissListener(this);
		isOnDetailDialog = true;
	}
 	
	public void onDismiss(android.content.DialogInterface arg0){
		isOnDetailDialog = false;
	}

	/********************* Touch Listeners **************/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			 geoTagButton.setImageResource(R.drawable.geo_tag_over);
			GestureX = event.getRawX();
			GestureY = event.getRawY();
		} else if(event.getAction() == MotionEvent.ACTION_UP){
			geoTagButton.setImageResource(R.drawable.geo_tag_off);
			if((Math.abs(GestureX-event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT) && (Math.abs(GestureY-event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)){
				 mLastClicked = System.currentTimeMillis();
		         if (mProgress.getVisibility() == View.INVISIBLE){
		        	 showProgress();
		             Handler hideProgressHandler = new HideProgressHandler();
		        	 // A single hide thread sleeps until 5000 ms have passed since the latest tap.
		        	 // With taps at 0 and 3000 ms it wakes at 5050 and finds 2050 ms, then sleeps
		        	 // 3000 ms more and hides at 8050.
		        	 if (!mHideThreadStarted){
			        	 new Thread(){
			        		 public void run(){
					             mHideThreadStarted = true;
					             long current = System.currentTimeMillis();
					             while(current - mLastClicked < WAIT_BEFORE_HIDE){
					                 try {
							              Thread.sleep(WAIT_BEFORE_HIDE - (current - mLastClicked) + 50);
							          } catch (InterruptedException e) {
							              e.printStackTrace();
							          }
					              current = System.currentTimeMillis();
					            	}
					              Message m = new Message();
					              hideProgressHandler.sendMessage(m);
					             mHideThreadStarted = false;
			            	}
			         	}.start();
		         }
			}else{
			hideProgress();
		    }
		}
	   }
		// Passes every touch on to the gesture detector for flings and scrolls.
		return gestureScanner.onTouchEvent(event);
	}

	/**
	 * Limits swipes to within 15 degrees of horizontal, since the ratio of vertical to horizontal
	 * velocity must not exceed tan 15, about 0.268.
	 */
	private final double TANGENT_15 = Math.tan(Math.toRadians(15));
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		File f;
		// Flings navigate only in list mode and only when the image is no larger than its fit
		// size, meaning zoom fit or half. Larger zooms use scrolling to pan.
		if (MMSPicturePath.equals("") && nowWidth <= fullWidth && nowHeight <= fullHeight) {
			// A rightward fling goes back one. vx=200 with vy=50 gives 0.25 and is accepted, while
			// vy=60 gives 0.3 and is ignored.
			if(velocityX > 60 && Math.abs((double)velocityY/(double)velocityX) <= TANGENT_15) {
				do{
					mCurrentPosition--;
					if (mCurrentPosition < 0)
					{
						mCurrentPosition += imagePath.size();
					}
					// save selected position
					editor.putInt("path",mCurrentPosition);
					if(editor.commit()){
						setResult(RESULT_OK);
					}
					mCurrentPath = imagePath.get(mCurrentPosition);
					f  = new File(mCurrentPath);
				}while(!f.exists());
				// Unlike the buttons, a fling keeps the current zoom level and does not set
				// fromClick.
				generateNewImage();
				setImageSize(nowSize);
				
			} else if(velocityX < -60 && Math.abs((double)velocityY/(double)velocityX) <= TANGENT_15) {
				do{
					mCurrentPosition++;
					mCurrentPosition %= imagePath.size();
					// save selected position
					editor.putInt("path",mCurrentPosition);
					if(editor.commit()){
						setResult(RESULT_OK);
					}
					mCurrentPath = imagePath.get(mCurrentPosition);
					f = new File(mCurrentPath);
				}while(!f.exists());
				generateNewImage();
				setImageSize(nowSize);
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	

	/**
	 * Pans only when the image is larger than the screen on some axis. An axis that fits keeps its
	 * centered offset.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		int fixX = (int)imageX;
		int fixY = (int)imageY;
		
		if(nowWidth > emulatorWidth || nowHeight > emulatorHeight) 
		{	
			
			imageX = (int)imageX-(int)distanceX;
			imageY = (int)imageY-(int)distanceY;
			
			// Clamps so that no gap opens at either edge. A 960-wide image on a 480-wide screen
			// keeps imageX between -480 and 0.
			if(emulatorWidth<nowWidth) //Horizontal
			{
				if(imageX>0)
				{imageX = 0;
				}else if(Math.abs(imageX) + emulatorWidth > nowWidth){
					imageX = emulatorWidth - nowWidth;
				}
			}
			else{
				if(imageX < 0){
					imageX = 0;}
				else if(imageX > emulatorWidth - nowWidth){
					imageX = emulatorWidth - nowWidth;}
			}
			
			if(emulatorHeight < nowHeight) //Vertical
			{
				if(imageY>0)
				{imageY = 0;
				}else if(Math.abs(imageY) + emulatorHeight > nowHeight){
					imageY = emulatorHeight - nowHeight;
				}
			}
			else{
				if(imageY < 0)
				{
					imageY = 0;}
				else if(imageY > emulatorHeight - nowHeight)
				{imageY = emulatorHeight - nowHeight;}
			}
			if(nowWidth <= emulatorWidth){
				imageX = fixX;
			}
			if(nowHeight <= emulatorHeight){
				imageY = fixY;
			}
			is.setLayoutParams(new AbsoluteLayout.LayoutParams((int)nowWidth,(int)nowHeight,(int)imageX,(int)imageY));	
			
		}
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
