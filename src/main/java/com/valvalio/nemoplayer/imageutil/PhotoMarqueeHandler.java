/*
 * Drives a strip of image views that scrolls photos from the device's external image store, on the
 * thread whose looper owns this handler. An initial message fills the views from the path list.
 * Each shift message moves every view one step, and once the leading view has scrolled a full slot
 * it becomes the tail and gets its next photo from a worker thread, which posts the bitmap back.
 * The path list, offset, orientation, sizes and path index are static, so they carry over between
 * instances.
 */
package com.valvalio.nemoplayer.imageutil;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.valvalio.nemoplayer.MainActivity;
import com.valvalio.nemoplayer.NemoNumber;
import com.valvalio.nemoplayer.Utils;

import java.util.ArrayList;

public class PhotoMarqueeHandler extends Handler{
	public static final int INITIALIMAGEVIEW = 0;
		
	public static final int SHIFTIMAGEVIEW = 1;
	
	public static final int RELOATIMAGEVIEW = 2;
	
	ImageView[] mMarqueePhoto;
	
	/**
	 * Index of the next path to load; it wraps to 0 when it passes the end of imagePath.
	 */
	private static int lastImagePosition = 0;
	
	private static int startImagePosition = 0;
	
	/**
	 * Index of the view that leads the strip; the view at (headImage + i) % array size is placed
	 * in slot i.
	 */
	private int headImage = 0;
	
	/**
	 * Scroll offset of the leading view in pixels, running from 0 down to mMarqueeFinish.
	 */
	private static int headLeftORTop = 0;
	
	private static int mOrien = 0;
	
	private static int mMarqueeSide;

	private static int mMarqueeFinish;
	
	private static ArrayList<String> imagePath = new ArrayList<String>();
	
	MainActivity mMainActivity;
	
	private Bitmap showBitMap;
	
	public PhotoMarqueeHandler(MainActivity activity, ImageView[] photo, int orien){
		mMainActivity = activity;
		mMarqueePhoto = photo;
		mOrien = orien;
		loadImagePath();
		
		if(mOrien == 1){
			mMarqueeSide = NemoNumber.MAIN_MARQUEE_WID_AND_LEN_LAND;
			// Scrolling one side plus one gap moves the head view exactly one slot, so that is
			// where it is recycled.
			mMarqueeFinish = -(mMarqueeSide+NemoNumber.MAIN_MARQUEE_PHOTOGAP);			
		}
		else{
			mMarqueeSide = NemoNumber.MAIN_MARQUEE_WID_AND_LEN_PORT;
			mMarqueeFinish = -(mMarqueeSide+NemoNumber.MAIN_MARQUEE_PHOTOGAP);
		}
		
		// Resumes from the count of head views recycled so far; initialImageView wraps it if it is
		// past the list.
		lastImagePosition = startImagePosition;
	}
	
	public void handleMessage(Message msg){
		switch (msg.what){
		case INITIALIMAGEVIEW:
			initialImageView();
			break;
		case SHIFTIMAGEVIEW:
			shiftImagePosition();
			break;
		case RELOATIMAGEVIEW:
			mMarqueePhoto[msg.arg1].setImageBitmap(showBitMap);
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
	
	private void initialImageView(){
		Bitmap bm;
		if(imagePath.size()>0){
			// Fills all six views. A null bitmap repeats the same slot with the next path, until
			// every path in turn has failed.
			int failed = 0;
			for(int i = 0; i < NemoNumber.MAIN_MARQUEE_ARRAYSIZE && failed < imagePath.size(); i++){
				if(lastImagePosition >= imagePath.size()){
					lastImagePosition = 0;
				}
				bm = Utils.getScaledImage(imagePath.get(lastImagePosition++),
						mMarqueeSide*2, mMarqueeSide*2, true, 0);
				if(bm != null){
					mMarqueePhoto[i].setImageBitmap(bm);
					failed = 0;
				}
				else{
					i--;
					failed++;
				}
			}
		}
	}
	
	private void shiftImagePosition(){
		if(imagePath.size()>0){
		for(int i = 0; i < NemoNumber.MAIN_MARQUEE_ARRAYSIZE; i++){
			if(mOrien == 0){
				mMarqueePhoto[(headImage+i)%NemoNumber.MAIN_MARQUEE_ARRAYSIZE].setLayoutParams(
						new AbsoluteLayout.LayoutParams((mMarqueeSide), (mMarqueeSide),
											(mMarqueeSide+NemoNumber.MAIN_MARQUEE_PHOTOGAP)*i+headLeftORTop,
											NemoNumber.MAIN_MARQUEE_PORT_Y));
			}
			else{
				mMarqueePhoto[(headImage+i)%NemoNumber.MAIN_MARQUEE_ARRAYSIZE].setLayoutParams(
						new AbsoluteLayout.LayoutParams((mMarqueeSide), (mMarqueeSide),
											NemoNumber.MAIN_MARQUEE_LAND_X,
											(mMarqueeSide+NemoNumber.MAIN_MARQUEE_PHOTOGAP)*i+headLeftORTop));
			}
		}
		
		// For example, with a side of 100, a gap of 10 and a shift of 5, the finish is -110, so
		// the head view is recycled on the 22nd shift and then takes the last slot.
		headLeftORTop = (int) (headLeftORTop-NemoNumber.MAIN_MARQUEE_SHIFT);
		if(headLeftORTop <= mMarqueeFinish){
			startImagePosition++;
			headLeftORTop = 0;
			loadBitMap(headImage);
			if(headImage==5)
				headImage = 0;
			else
				headImage++;
		}
		}
	}
	
	private void loadBitMap(final int pos){
		Thread thread = new Thread(){
			public void run(){
				if (imagePath.size() > 0) {
					Bitmap bm;
					int failed = 0;
					// Tries each path at most once; if all fail, bm stays null and the view is
					// given a null bitmap.
					do {
						if (lastImagePosition >= imagePath.size()) {
							lastImagePosition = 0;
						}
						bm = Utils.getScaledImage(imagePath.get(lastImagePosition++),
								mMarqueeSide*2, mMarqueeSide*2, true, 0);
					} while (bm == null && ++failed < imagePath.size());
					Message msg = new Message();
					showBitMap = bm;
					msg.what = RELOATIMAGEVIEW;
					msg.arg1 = pos;
					// Posts to this handler so that the view is changed on the handler's thread
					// rather than on this worker.
					sendMessage(msg);
				}
				super.run();
			}
		};
		thread.start();
	}
	
	private void loadImagePath(){  
		try {
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] projection = new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA };
			Cursor imageCursor = mMainActivity.managedQuery(uri, projection,
					null, null, null);
			if(imageCursor!=null){
				if(imageCursor.moveToFirst()){
					// The cached list is rebuilt only when the row count differs. Column 1 is the
					// DATA column, which holds the file path.
					if(imageCursor.getCount() != imagePath.size()){
						imagePath.clear();
						do{
							imagePath.add(imageCursor.getString(1));
						}while(imageCursor.moveToNext());
					}
					// stopManagingCursor comes before close so that the activity no longer tracks
					// a cursor that is already closed.
					mMainActivity.stopManagingCursor(imageCursor);
					imageCursor.close();
				}  
			}
		} catch (OutOfMemoryError OME) {
			OME.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
