/*
 * Builds the rows of the player's list screens from a database cursor, with comeFrom picking the
 * screen kind (0 home menu, 1 albums, 2 songs without artist, 3 songs with artist, 4 videos, 5
 * photos) and specNum its variant. The constructor copies the needed cursor columns into parallel
 * per-row lists once, and getView binds rows from those lists and records each row's arrow, icon
 * and background ImageViews by position. A press on a row posts a delayed message to
 * ChangeHandler, which calls change to highlight that row only if the finger stayed near the press
 * point. change and changeBack drive the set* and setNothing* methods, which share prePosition and
 * callNothing.
 */
package com.valvalio.nemoplayer.mediainfo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvalio.nemoplayer.NemoNumber;
import com.valvalio.nemoplayer.R;
import com.valvalio.nemoplayer.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ControlListAdapter extends BaseAdapter {
	private Context _ctx;
	private LayoutInflater inflater;
	private Cursor _c;
	private ContentResolver _cr;
	/**
	 * comeFrom chooses the screen kind and specNum its variant; both are fixed at construction and
	 * decide which lists exist and which cursor columns are read.
	 */
	private int comeFrom,specNum;
	/**
	 * Decoded album covers (comeFrom 1, specNum 0) or photo thumbnails (comeFrom 5), keyed by row
	 * position; a null value is stored when decoding fails, so containsKey stops repeated decode
	 * attempts.
	 */
	private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	/**
	 * Video key frames keyed by row position, filled by getView and setVideoPath.
	 */
	private HashMap<Integer, Drawable> drawableCache = new HashMap<Integer, Drawable>();
	private int nowPlayingID;
	/**
	 * Row whose highlight is currently shown, or -1 for none; only setBackground changes it, and
	 * the other set* methods read it to undo the previous highlight.
	 */
	private int prePosition = -1;
	private ImageView bigCover;
	/**
	 * Row count reported by getCount; it stays 0 when the comeFrom and specNum pair matches no
	 * branch of the constructor.
	 */
	private int mainSize = 0;
	/**
	 * Set to true on each press and set to false by setNothingArrow and setNothingBackground; a
	 * pending long-press check only highlights while it is still true.
	 */
	private boolean callNothing = false;
	/**
	 * Per-row big cover paths, supplied by setCoverList and read by change for albums with specNum
	 * 1, so it must be set before such a row is pressed.
	 */
	private ArrayList<String> bigCoverList;
	
	/**
	 * Holder and raw screen coordinates of the latest touch event of any action, so moves keep x
	 * and y current while a press check is pending.
	 */
	private Holder touchedHolder;
	private double x;
	private double y;
	
	/**
	 * Returns false so the event is not consumed and the row still gets its normal touch and click
	 * handling.
	 */
	View.OnTouchListener specialChanger = new View.OnTouchListener() {			
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			final Holder h = (Holder)v.getTag();
			touchedHolder = h;
			x = e.getRawX();
			y = e.getRawY();
			// Only a press schedules a check; moves and releases just update touchedHolder, x and
			// y.
			if(e.getAction() == MotionEvent.ACTION_DOWN){
				callNothing = true;
				// The Handler is created on the thread that delivers touch events, so
				// handleMessage and the view changes it triggers run on that thread, not on the
				// sleeping worker.
				final Handler handler = new ChangeHandler();
				// The press point is kept for the distance check before later moves change x and y.
				final double dX = x;
				final double dY = y;
				// After 750 ms the worker posts the press point and holder; ChangeHandler then
				// compares them with the latest x and y to tell a held press from a scroll.
				new Thread(){
					@Override
					public void run(){
						Message m = new Message();
						m.arg1 = (int)dX;
						m.arg2 = (int)dY;
						m.obj = h;
						m.what = 0;
						try {
							Thread.sleep(750);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendMessage(m);
					}
				}.start();
			}				
			return false;
		}
	}; //touch listener for selected items

	/**
	 * Parallel per-row lists: the Integer lists hold drawable resource ids, and the *_ref lists
	 * hold the views bound to each position, pre-filled with null so getView can set(position,
	 * ...).
	 */
	private ArrayList<String> home;//home page
	private ArrayList<Integer> home_selected;
	private ArrayList<Integer> home_unselected;
	private ArrayList<ImageView> arrow_ref;
	private ArrayList<ImageView> home_unselected_ref;
	private ArrayList<ImageView> background_ref;
	
	private ArrayList<String> singer;//albums
	private ArrayList<String> title;//albums
	private ArrayList<String> photo;
	private ArrayList<ImageView> arrow_on_photo_ref;
	
	/**
	 * Scratch holder for a cursor string while it is compared with MediaStore.UNKNOWN_STRING.
	 */
	private String temp;
	
	private ArrayList<String> coverPath;
	
	private ArrayList<String> id;//songs
	
	private String duration;
	private String format;
	
	private ArrayList<String> video_info;//videos
	private ArrayList<String> video_path;
	
	private ArrayList<String> image_info;//photos
	private ArrayList<String> imagePath;
	
	
	
	/**
	 * Reads every row of the cursor up front by column index, so the column order of the query
	 * must match the mode, for example album name in column 1, artist in 2 and art path in 3 for
	 * comeFrom 1.
	 */
	public ControlListAdapter(Context context, Cursor cursor, int from, int specialNum) {
		super();
		
		_ctx = context;
		_c = cursor;
		_cr = _ctx.getContentResolver();
		inflater = LayoutInflater.from(_ctx);
		comeFrom = from;
		specNum = specialNum;
		
		switch (comeFrom){
		case 0: //from home
			
			home = new ArrayList<String>();
			
			home_selected = new ArrayList<Integer>();
			home_unselected = new ArrayList<Integer>();
			
			arrow_ref = new ArrayList<ImageView>();
			home_unselected_ref = new ArrayList<ImageView>();
			background_ref = new ArrayList<ImageView>();
			
			// Any other specNum leaves the home lists empty and mainSize at 0.
			if (specNum == 1) // home for music
			{
				home.add(_ctx.getResources().getText(R.string.main_00).toString());
				home.add(_ctx.getResources().getText(R.string.main_01).toString());
				home.add(_ctx.getResources().getText(R.string.main_02).toString());
				home.add(_ctx.getResources().getText(R.string.main_03).toString());
				
				home_unselected.add(R.drawable.artists);
				home_selected.add(R.drawable.artists_selected);
				home_unselected.add(R.drawable.albums);
				home_selected.add(R.drawable.albums_selected);
				home_unselected.add(R.drawable.playlists);
				home_selected.add(R.drawable.playlists_selected);
				home_unselected.add(R.drawable.songs);
				home_selected.add(R.drawable.songs_selected);
				
				// One null per menu item so the reference lists have valid indexes before getView
				// fills them.
				for (int i = 0; i<4; i++){
					arrow_ref.add(null);
					home_unselected_ref.add(null);
					background_ref.add(null);
				}
				
				mainSize = 4;
			}
			
			else if (specNum == 2) //home for video
			{
				home.add(_ctx.getResources().getText(R.string.main_10).toString());
				home.add(_ctx.getResources().getText(R.string.main_11).toString());
				home.add(_ctx.getResources().getText(R.string.main_12).toString());
				
				home_unselected.add(R.drawable.recently_played);
				home_selected.add(R.drawable.recently_played_selected);
				home_unselected.add(R.drawable.all_videos);
				home_selected.add(R.drawable.all_videos_selected);
				home_unselected.add(R.drawable.cameravideos_icon);
				home_selected.add(R.drawable.cameravideos_selected);
				
				for (int i = 0; i<3; i++){
					arrow_ref.add(null);
					home_unselected_ref.add(null);
					background_ref.add(null);
				}
				
				mainSize = 3;
			}
			
			else if (specNum == 3) //home for photo
			{
				home.add(_ctx.getResources().getText(R.string.main_20).toString());
				home.add(_ctx.getResources().getText(R.string.main_21).toString());
				home.add(_ctx.getResources().getText(R.string.main_22).toString());
				home.add(_ctx.getResources().getText(R.string.main_23).toString());
				
				home_unselected.add(R.drawable.time);
				home_selected.add(R.drawable.time_selected);
				home_unselected.add(R.drawable.image_folder);
				home_selected.add(R.drawable.image_folder_selected);
				home_unselected.add(R.drawable.all_photos);
				home_selected.add(R.drawable.all_photos_selected);
				home_unselected.add(R.drawable.cameraphotos_icon);
				home_selected.add(R.drawable.cameraphotos_selected);
				
				for (int i = 0; i<4; i++){
					arrow_ref.add(null);
					home_unselected_ref.add(null);
					background_ref.add(null);
				}
				
				mainSize = 4;
			}
			
			break;
			
		case 1: //albums
			if(specNum == 0){		
				singer = new ArrayList<String>();
				title = new ArrayList<String>();
				photo = new ArrayList<String>();
				arrow_ref = new ArrayList<ImageView>();
				arrow_on_photo_ref = new ArrayList<ImageView>();
				background_ref = new ArrayList<ImageView>();
				
				// A row whose moveToPosition fails is skipped, and mainSize then comes from the
				// list size, not from the cursor count.
				for (int i = 0; i < _c.getCount(); i++){
					if (_c.moveToPosition(i)){
						// MediaStore's unknown marker is shown as the app's localized unknown
						// text.
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(2))){ //artist name unknown?
							singer.add(_ctx.getResources().getText(R.string.unknow).toString());
						}
						else{
							singer.add(temp);
						}
						
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(1))){ //album name unknown?
							title.add(_ctx.getResources().getText(R.string.unknow).toString());
						}
						else{
							title.add(temp);
						}
						
						// The art path may be null; getView then shows the default album image.
						photo.add(_c.getString(3));
						arrow_ref.add(null);
						background_ref.add(null);	
						arrow_on_photo_ref.add(null);
					}
				}
				
				mainSize = title.size();			
			}
			else if(specNum == 1){
				singer = new ArrayList<String>();
				title = new ArrayList<String>();
				coverPath = new ArrayList<String>();
				background_ref = new ArrayList<ImageView>();
				for (int i = 0; i < _c.getCount(); i++){
					if (_c.moveToPosition(i)){
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(2))){ //artist name unknown?
							singer.add(_ctx.getResources().getText(R.string.unknow).toString());
						}
						else{
							singer.add(temp);
						}
						
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(1))){ //album name unknown?
							title.add(_ctx.getResources().getText(R.string.unknow).toString());
						}
						else{
							title.add(temp);
						}
						coverPath.add(_c.getString(3));
						background_ref.add(null);

					}
				}
				mainSize = title.size();
			}
				
			break;
			
		case 2: //songs without artist (for Play lists and Album info)
			
			title = new ArrayList<String>();
			// For specNum 2 arrow_ref is never created, so every arrow access in this mode is
			// guarded by the same specNum != 2 test.
			if (specNum != 2) //play list
				arrow_ref = new ArrayList<ImageView>();
			background_ref = new ArrayList<ImageView>();
			
			for (int i = 0; i < _c.getCount(); i++){
				if (_c.moveToPosition(i)){
					// Play lists take column 1 as it is, while album info reads the _Title column
					// by name and substitutes the unknown text.
					if(specNum == 0){ //play lists
						temp = _c.getString(1);
						title.add(temp);
					}
					else if(specNum == 1 || specNum == 2){ //albums info
						if(MediaStore.UNKNOWN_STRING.equals(temp/*title*/ = _c.getString(_c.getColumnIndex("_Title")))){ //song name unknown?
							title.add(_ctx.getResources().getText(R.string.unknow).toString());
						}
						else{
							title.add(temp);
						}
					}
					
					if (specNum != 2) //play list
						arrow_ref.add(null);
					background_ref.add(null);	
				}
			}
			
			mainSize = title.size();
			
			break;
			
		case 3: //songs with artist
			id = new ArrayList<String>();
			title = new ArrayList<String>();
			singer = new ArrayList<String>();
			arrow_ref = new ArrayList<ImageView>();
			background_ref = new ArrayList<ImageView>();
			
			for (int i = 0; i < _c.getCount(); i++){
				if (_c.moveToPosition(i)){
					// Column 0 is kept as the row id, then title from 1 and artist from 2.
					id.add(_c.getString(0));
					if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(1))){ //song name unknown?
						title.add(_ctx.getResources().getText(R.string.unknow).toString());
					}
					else{
						title.add(temp);
					}
					if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(2))){ //artist name unknown?
						singer.add(_ctx.getResources().getText(R.string.unknow).toString());
					}
					else{
						singer.add(temp);
					}
					
					
					arrow_ref.add(null);
					background_ref.add(null);	
				}
			}
			
			mainSize = title.size();
			
			break;
		case 4:
			title = new ArrayList<String>();
			video_info = new ArrayList<String>();
			video_path = new ArrayList<String>();
			arrow_ref = new ArrayList<ImageView>();
			background_ref = new ArrayList<ImageView>();
			
			if (specNum == 0)//recently play list
			{
				for (int i = 0; i<_c.getCount(); i++){
					if (_c.moveToPosition(i)){
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(1))){//video name
							title.add(_ctx.getResources().getText(R.string.unknow).toString());
						}
						else{
							title.add(temp);
						}
						
						// Column 2 must hold epoch milliseconds; a null or non-numeric value makes
						// parseLong throw out of the constructor.
						long lastplayed = Long.parseLong(_c.getString(2));
						video_path.add(_c.getString(3));
						long diff = System.currentTimeMillis() - lastplayed;
						// Uses the largest unit with a count of at least 1, with 365-day years and
						// 30-day months: for 10 days, 10/365 and 10/30 give 0, 10/7 gives 1, so
						// the label is one week.
						long diffShow = diff / (365L * DateUtils.DAY_IN_MILLIS);
						if (diffShow >= 1){
							video_info.add(_ctx.getResources().getText(R.string.time_year_bf).toString() + diffShow + _ctx.getResources().getText(R.string.time_year).toString());
						}
						else
						{
							diffShow = diff / (30L * DateUtils.DAY_IN_MILLIS);
							if (diffShow >= 1)
								video_info.add(_ctx.getResources().getText(R.string.time_year_bf).toString() + diffShow + _ctx.getResources().getText(R.string.time_month).toString());
							else
							{
								diffShow = diff / DateUtils.WEEK_IN_MILLIS;
								if (diffShow >= 1)
									video_info.add(_ctx.getResources().getText(R.string.time_year_bf).toString() + diffShow + _ctx.getResources().getText(R.string.time_week).toString());
								else
								{
									diffShow = diff / DateUtils.DAY_IN_MILLIS;
									if (diffShow >= 1)
										video_info.add(_ctx.getResources().getText(R.string.time_year_bf).toString() + diffShow + _ctx.getResources().getText(R.string.time_day).toString());
									else
									{
										diffShow = diff / DateUtils.HOUR_IN_MILLIS;
										if (diffShow >= 1)
											video_info.add(_ctx.getResources().getText(R.string.time_year_bf).toString() + diffShow + _ctx.getResources().getText(R.string.time_hour).toString());
										else
										{
											diffShow = diff / DateUtils.MINUTE_IN_MILLIS;
											// Under 4 minutes the plain just-played text is used
											// instead of a count.
											if (diffShow >= 4)
												video_info.add(_ctx.getResources().getText(R.string.time_year_bf).toString() + diffShow  + _ctx.getResources().getText(R.string.time_minutes).toString());
											else
												video_info.add(_ctx.getResources().getText(R.string.time_just).toString());
										}
									}
								}
							}
						}
						
						arrow_ref.add(null);
						background_ref.add(null);
					}
				}
			}
			
			if (specNum == 1)//all video list
			{
				for (int i = 0; i<_c.getCount(); i++){
					if (_c.moveToPosition(i)){
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(1))){//video name
							title.add(_ctx.getResources().getText(R.string.unknow).toString());
						}
						else{
							title.add(temp);
						}
						
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(2))){//get duration
							duration = _ctx.getResources().getText(R.string.unknow).toString();
						}
						else{
							duration = temp;
						}
						if(MediaStore.UNKNOWN_STRING.equals(temp = _c.getString(3))){//get format
							format = _ctx.getResources().getText(R.string.unknow).toString();
						}
						else{
							format = temp;
						}
						// Upper-casing also applies when the localized unknown text was
						// substituted.
						format = format.toUpperCase();
						
						video_path.add(_c.getString(4));

						// Info line is duration and format joined by two spaces.
						video_info.add(duration + "  " + format);
						arrow_ref.add(null);
						background_ref.add(null);
						
					}
				}
			}
			
			mainSize = title.size();
			break;
			
		case 5://photo list
			title = new ArrayList<String>();
			image_info = new ArrayList<String>();
			imagePath = new ArrayList<String>();
			arrow_ref = new ArrayList<ImageView>();
			background_ref = new ArrayList<ImageView>();
		
			for (int i = 0; i < _c.getCount(); i++)
			{
				if(_c.moveToPosition(i))
				{
					// Photo columns are title 1, info 2 and file path 3, taken without unknown
					// substitution.
					title.add(_c.getString(1));
					image_info.add(_c.getString(2));
					imagePath.add(_c.getString(3));//get file path
						
					arrow_ref.add(null);
					background_ref.add(null);
				}
			}	
			mainSize = title.size();
			break;
		}
		
	}
	
	public int getCount() {
		
		return mainSize;
	}

	/**
	 * Builds a new row view with no recycled view or parent; in modes other than home this also
	 * points the stored arrow and background references of that position at the new view.
	 */
	public Object getItem(int position) {	
		return getView(position, null, null);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		
		return 0;
	}
	
	/**
	 * A non-null holder highlights that row; with null, the last touched row is highlighted and a
	 * message is queued to clear the highlight 750 ms later.
	 */
	public void change(Holder h){
		if (h == null){
			Handler handler = new ChangeHandler();
			new Thread(){
				@Override
				public void run(){
					try {
						Thread.sleep(750);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message m = new Message();
					m.what = 1;
					handler.sendMessage(m);
				}
			}.start(); //set nothing after 0.75s

			h = touchedHolder;
		}
		if (h != null){
			switch(comeFrom){ //change belongs to the page
			
			// setBackground runs last in every case because it updates prePosition, which the
			// other set* calls need to still name the old row.
			case 0: //home
				setHomePhoto(h.index);
				setArrow(h.index);
	       		setBackground(h.index);
				break;
				
			case 1:
		       	if (specNum != 1){
		       		setArrow(h.index);
		       		setArrowPhoto(h.index);
		       	}
		       	else{
		       		// Both a null entry and the literal text "null" fall back to the placeholder
		       		// image.
		       		if(bigCoverList.get(h.index) != null && !bigCoverList.get(h.index).equals("null"))
		       			bigCover.setImageBitmap(Utils.getScaledImage(bigCoverList.get(h.index), NemoNumber.BIG_COVER_WIDTH, NemoNumber.BIG_COVER_HEIGHT, false,0));
		       		else
		       			bigCover.setImageResource(R.drawable.music_playview_land_imageback);
		       	}
		       	setBackground(h.index);
				break;
				
			case 2://songs without artist
				if (specNum != 2)
					setArrow(h.index);
		     	setBackground(h.index);
				break;
			
			case 3://songs with artist
				setArrow(h.index);
	       		setBackground(h.index);
				break;
				
			case 4://video list
				setArrow(h.index);
	       		setBackground(h.index);
				break;
				
			case 5://photo list
				setArrow(h.index);
	       		setBackground(h.index);
				break;
			}
		}
	}
	
	/**
	 * Clears the visible highlight of prePosition without resetting it, and clears callNothing so
	 * a pending press check does nothing; the big album cover is left as it is.
	 */
	public void changeBack(){
		switch(comeFrom){
		case 0: //home
			setNothingHomePhoto();
			setNothingArrow();
			setNothingBackground();
			break;
		case 1: //albums
			if (specNum != 1){
				setNothingArrow();
				setNothingArrowPhoto();
			}
			setNothingBackground();
			break;
		case 2:
			if (specNum != 2)
				setNothingArrow();
			setNothingBackground();
			break;
		case 3:
			setNothingArrow();
			setNothingBackground();
			break;
		case 4:
			setNothingArrow();
			setNothingBackground();
			break;
		case 5:
			setNothingArrow();
			setNothingBackground();
			break;
		}
	}
	
	/**
	 * what 0 is the delayed press check carrying the press point and holder; what 1 is the delayed
	 * clear queued by change(null).
	 */
	class ChangeHandler extends Handler{

		 //Handler for 'change'
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				if(callNothing){
					// arg1 and arg2 are the press point truncated to int: a press at (100, 200)
					// with the finger now at (103, 205) highlights the row when the limit is above
					// 5 on both axes.
					if((Math.abs(msg.arg1 - x) < NemoNumber.TOUCH_FAULT_LIMIT) && (Math.abs(msg.arg2 - y) < NemoNumber.TOUCH_FAULT_LIMIT))
						change((Holder)msg.obj);
				}
				break;
			case 1:
				changeBack();
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * index is the position currently bound to the view; getView updates it on every bind except
	 * for the home menu, where it is set once when the row is first inflated.
	 */
	class Holder{ //ids
		int index;
	}
	
	class Holder0 extends Holder{
		ImageView unsel;
		TextView text;
	}

	class Holder1 extends Holder{
		ImageView photo;
		TextView singer;
		TextView title;
	}
	
	class Holder2 extends Holder{
		TextView title;
	}
	
	class Holder3 extends Holder{
		TextView singer;
		TextView title;
	}

	class Holder4 extends Holder{
		ImageView keyFrame;
		TextView title;
		TextView video_info;
	}
	
	class Holder5 extends Holder{
		ImageView photo;
		TextView title;
		TextView image_info;
	}
	
	/**
	 * NemoNumber.NoKeyFrame is stored as null, which caches null; if decoding runs out of memory
	 * nothing is cached, so getView tries again on the next bind.
	 */
	public void setVideoPath(int position, String value){
		if(NemoNumber.NoKeyFrame.equals(value))
			value = null;
		video_path.set(position, value);
		Drawable d = null;
		if(value != null)
		{
			try
			{
				d = Drawable.createFromPath(video_path.get(position));
			}
			catch(java.lang.OutOfMemoryError OOME)
			{
				OOME.printStackTrace();
				return;
			}
		}
		
		drawableCache.put(position, d);
	}
	
	/**
	 * specNum 0 decodes the cover and replaces the cached bitmap; specNum 1 only stores the path;
	 * any other specNum does nothing.
	 */
	public void setAlbumPath(int position, String value){
		if (specNum == 0){
			photo.set(position, value);
			Bitmap d = null;
			if(value != null)
			{
				try //to avoid java.lang.OutOfMemoryError
				{
					d = BitmapFactory.decodeFile(photo.get(position));
				}
				catch(java.lang.OutOfMemoryError OOME)
				{
					OOME.printStackTrace();
					return;
				}

			}
			bitmapCache.put(position, d);
		}
		else if(specNum == 1){
			coverPath.set(position, value);
		}
		
	}
	
	/**
	 * Target view for the big album cover, used by change when specNum is 1; it must be set before
	 * a row is pressed.
	 */
	public void setAlbumView(ImageView i){
		bigCover = i;
	}
	
	public String getText(int position){
		return title.get(position);
	}
	
	public void setCoverList(ArrayList<String> arr){
		bigCoverList = arr;
	}
	
	/**
	 * Resets the previously selected arrow and marks the new one; it leaves prePosition unchanged,
	 * so setBackground must follow.
	 */
	public void setArrow(int position){
		if (prePosition != -1)
			arrow_ref.get(prePosition).setImageResource(R.drawable.arrow_unselected);
		arrow_ref.get(position).setImageResource(R.drawable.arrow_selected);
	}
	
	/**
	 * Hides the overlay arrow on the previous album photo and shows it on the new one.
	 */
	public void setArrowPhoto(int position){
		if (prePosition != -1)
			arrow_on_photo_ref.get(prePosition).setVisibility(View.INVISIBLE);
		arrow_on_photo_ref.get(position).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the previous menu item's plain icon and shows the selected icon for the new item,
	 * using the same index in both resource lists.
	 */
	public void setHomePhoto(int position){
		if (prePosition != -1)
			home_unselected_ref.get(prePosition).setImageResource(home_unselected.get(prePosition));
		home_unselected_ref.get(position).setImageResource(home_selected.get(position));
	}
	
	public void setBackground(int position){
		if (prePosition != -1)
			background_ref.get(prePosition).setVisibility(View.INVISIBLE);
		background_ref.get(position).setVisibility(View.VISIBLE);
		prePosition = position;	
	}
	
	/**
	 * Clearing callNothing here cancels the effect of a pending press check.
	 */
	public void setNothingArrow(){
		callNothing = false;
		if (prePosition != -1)
			arrow_ref.get(prePosition).setImageResource(R.drawable.arrow_unselected);
	}
	
	public void setNothingArrowPhoto(){
		if (prePosition != -1)
			arrow_on_photo_ref.get(prePosition).setVisibility(View.INVISIBLE);
	}
	
	public void setNothingHomePhoto(){
		if (prePosition != -1)
			home_unselected_ref.get(prePosition).setImageResource(home_unselected.get(prePosition));
	}
	
	public void setNothingBackground(){
		callNothing = false;
		if (prePosition != -1)
			background_ref.get(prePosition).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Sized for the largest home menu of four items; marks positions whose row has already been
	 * wired up.
	 */
	boolean[] initialized = new boolean[4];//one entry per home menu item
	/**
	 * Inflates a row when none is recycled, keeps its Holder in the view tag, binds text and
	 * images for the position, and records the row's views in the reference lists used by the
	 * highlight methods.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			
			switch(comeFrom){
			
			//** for home **//
			case 0: //0 - 1 - 2 - 3
				Holder0 h0;
				
				boolean isFirstRef = false;
		     	// Home rows are configured only when first inflated; a recycled home row is
		     	// returned without rebinding.
		     	if (convertView == null){
		     		convertView = inflater.inflate(R.layout.style_home, null);
		     	
			     	h0 = new Holder0();
			     	
			     	h0.text = (TextView)convertView.findViewById(R.id.menu);
			    	h0.unsel = (ImageView)convertView.findViewById(R.id.icon_unselected);
			    	h0.unsel.setImageResource(home_unselected.get(position));
			     	
			     	isFirstRef = true;
			     	convertView.setTag(h0);
		     	}
		     	else{
		     		h0 = (Holder0)convertView.getTag();
		     	}
		     	// isFirstRef limits this to a freshly inflated view and initialized to the first
		     	// time for each position, so listener, text and references are set once per item.
		     	if (!initialized[position] && isFirstRef){
			     	convertView.setOnTouchListener(specialChanger);
	
		     		h0.index = position;
					h0.text.setText(home.get(position));
		
			     	home_unselected_ref.set(position, (ImageView)convertView.findViewById(R.id.icon_unselected));
			     	arrow_ref.set(position, (ImageView)convertView.findViewById(R.id.arrow));
			     	background_ref.set(position, (ImageView)convertView.findViewById(R.id.background));
			     	initialized[position] = true;
			    }

				break;
			//** for albums **//
			case 1: //photo + menu + singer + album
			     Holder1 h1;			     
		     	if (convertView == null){
			     	convertView = inflater.inflate(R.layout.style_albums, null);
			     	h1 = new Holder1();
			     	if (specNum == 0){
			     		h1.photo = (ImageView)convertView.findViewById(R.id.album_photo);
			     	}
			     	h1.singer = (TextView)convertView.findViewById(R.id.singer);
			    	h1.title = (TextView)convertView.findViewById(R.id.album_name);
				     convertView.setTag(h1);
				     convertView.setOnTouchListener(specialChanger);

			     }
			     else{
			     	h1 = (Holder1)(convertView.getTag());
			     }
		     	// Text and index are rebound on every call because a recycled view may now show a
		     	// different position.
		     	h1.singer.setText(singer.get(position));
		     	h1.title.setText(title.get(position));
		     	
		     	h1.index = position;

				     
				     if (specNum == 0){
				    	 // References are updated on each bind so the highlight methods reach the
				    	 // view that currently shows this position.
				    	 arrow_ref.set(position, (ImageView)convertView.findViewById(R.id.arrow));
				    	 arrow_on_photo_ref.set(position, (ImageView)convertView.findViewById(R.id.arrow_on_photo));
				    	 
				    	 // A missing art path shows the default album image without trying to
				    	 // decode.
				    	 if(photo.get(position) != null)
				    	 {
				    		 Bitmap b;
								// cache decoded covers so they are not loaded again
								if (!bitmapCache.containsKey(position))
								{
									b = BitmapFactory.decodeFile(photo.get(position));
									bitmapCache.put(position, b);
								}
								else
								{
									b = bitmapCache.get(position);
								}
								
								if (b == null)
									h1.photo.setImageResource(R.drawable.album_default);
								else
									h1.photo.setImageBitmap(b);
				    	 }
				    	 else
				    	 {
				    		 h1.photo.setImageResource(R.drawable.album_default);
				    	 }
				    	 
				     }
				     
				     background_ref.set(position, (ImageView)convertView.findViewById(R.id.background));
				     
				break;
				
			case 2: //songs without artist (for Play lists and Album info)
			     Holder2 h2;
			     
			     if (convertView == null){
				     // Album info uses its own layout without an arrow; play lists and recent
				     // lists share the other.
				     if (specNum == 2) convertView = inflater.inflate(R.layout.style_album_info, null); // for albums info
				     else convertView = inflater.inflate(R.layout.without_artist, null); // for play list and recent
				     
				     h2 = new Holder2();
				     h2.title = (TextView)convertView.findViewById(R.id.TextView01);
			     	 convertView.setTag(h2);
			     	 convertView.setOnTouchListener(specialChanger);
			     }
			     else{
			     	h2 = (Holder2)convertView.getTag();
			     }
			     
				 h2.title.setText(title.get(position));	
				 h2.index = position;
		
			     // Album info rows have no arrow, matching the missing arrow_ref for specNum 2.
			     if (specNum != 2) //play list
			     	 arrow_ref.set(position, (ImageView)convertView.findViewById(R.id.arrow));
			     
			     background_ref.set(position, (ImageView)convertView.findViewById(R.id.background));
				break;
				
			case 3://songs with artist
			     Holder3 h3;
			     
			     if (convertView == null){
				     convertView = inflater.inflate(R.layout.with_artist, null);
				     h3 = new Holder3();
				     h3.title = (TextView)convertView.findViewById(R.id.TextView01);
				     h3.singer = (TextView)convertView.findViewById(R.id.TextView02);
			     	 convertView.setTag(h3);
			     	 convertView.setOnTouchListener(specialChanger);
			     }
			     else{
			     	h3 = (Holder3)convertView.getTag();
			     }
			     
			     h3.index = position;
			     h3.title.setText(title.get(position));	
			     h3.singer.setText(singer.get(position));
			     arrow_ref.set(position, (ImageView)convertView.findViewById(R.id.arrow));
			     background_ref.set(position, (ImageView)convertView.findViewById(R.id.background));

				break;
				
				
			case 4://video list
			     Holder4 h4;
			     if (convertView == null){
			     	convertView = inflater.inflate(R.layout.style_video, null);
				    h4 = new Holder4();
				     
			        h4.title = (TextView)convertView.findViewById(R.id.title);
					h4.video_info = (TextView)convertView.findViewById(R.id.info);
					h4.keyFrame = (ImageView)convertView.findViewById(R.id.video_photo);
					convertView.setTag(h4);
					convertView.setOnTouchListener(specialChanger);

				}
			    else{
			    	h4 = (Holder4)convertView.getTag();
			    }			     
			 	  
			     h4.title.setText(title.get(position));
			     
			     h4.index = position;
			     h4.video_info.setText(video_info.get(position));
			     // A null path leaves the frame empty; a cache hit skips decoding, while a decode
			     // that runs out of memory leaves the cache unset so the next bind tries again.
			     if(video_path.get(position) != null)
			     {
			    	 Drawable d = null;
			    	 if (!drawableCache.containsKey(position)){
					     try //to avoid java.lang.OutOfMemoryError
					     {
					    	 d = Drawable.createFromPath(video_path.get(position));
					    	 drawableCache.put(position, d);
					     }
					     catch(java.lang.OutOfMemoryError OOME)
					     {
					    	 OOME.printStackTrace();
					     }
			    	 }
			    	 else{
			    		 d = drawableCache.get(position);
					}
			    	 
			    	 if (d == null)
			    		 h4.keyFrame.setImageDrawable(null);
			    	 else
			    		 h4.keyFrame.setImageDrawable(d);
			     }
			     else
			     {
			    	 h4.keyFrame.setImageDrawable(null);
			     }
			     
			     arrow_ref.set(position, (ImageView)convertView.findViewById(R.id.arrow));
			     background_ref.set(position, (ImageView)convertView.findViewById(R.id.background));
				break;
				
			case 5://photo list
			     Holder5 h5;
			     if (convertView == null){
			     	convertView = inflater.inflate(R.layout.style_photofolder, null);
				    h5 = new Holder5();
			        h5.title = (TextView)convertView.findViewById(R.id.folder_name);
					h5.image_info = (TextView)convertView.findViewById(R.id.folder_info);
					h5.photo = (ImageView)convertView.findViewById(R.id.folder_photo);
					convertView.setTag(h5);
					convertView.setOnTouchListener(specialChanger);
				}
			    else{
			    	h5 = (Holder5)convertView.getTag();
			    }

			    h5.index = position;
			     
			     h5.title.setText(title.get(position));
			     
			     h5.image_info.setText(image_info.get(position));
			     // Photos are decoded from their file path once per position and cached; a failed
			     // decode is cached as null and shown as an empty image.
			     if(imagePath.get(position) != null){
			    	 Bitmap b;
			    	 if (!bitmapCache.containsKey(position)){
				    	 b = BitmapFactory.decodeFile(imagePath.get(position));
				    	 bitmapCache.put(position, b);
			    	 }
				     else{
				    	 b = bitmapCache.get(position);
					}
			    	 if (b == null)
			    		 h5.photo.setImageDrawable(null);
			    	 else
			    		 h5.photo.setImageBitmap(b);
			     }
			     else
			     {
			    	 h5.photo.setImageDrawable(null);
			     }
			     arrow_ref.set(position, (ImageView)convertView.findViewById(R.id.arrow));
			     background_ref.set(position, (ImageView)convertView.findViewById(R.id.background));
				break;
				
			default:
				break;
			
			}
		}
		catch(java.lang.OutOfMemoryError OOME)
		{
			
		}
		catch(Exception e)
		{
			
		}

		// After a swallowed error this is whatever view existed at that point, which may be null
		// or only partly bound.
		return convertView;
	}
}
