/*
 * Shows a list of the months that hold photos, built from a "TimeIndex" text file in the app's
 * files directory, and opens PhotoWallActivity for the month the user taps. On each resume that
 * needs a refresh, onResume compares the index's first line with the current MediaStore image
 * count and deletes the index when they differ. It then shows a progress dialog while a worker
 * thread runs renderByTime, which rebuilds the index if needed and turns it into a cursor;
 * RenderTimeHandler then installs the list adapter on the main thread. A static receiver finishes
 * the most recently created instance when media is unmounted. A few seconds after pause, the
 * background drawable is released if another page is current.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvalio.nemoplayer.mediainfo.ControlListAdapter;
import com.valvalio.nemoplayer.mediainfo.CursorController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PhotoTimeActivity extends ListActivity {
    /**
     * Most recently created instance, set in onCreate, so the static receiver has an activity to
     * finish.
     */
    private static Activity act;
    /**
     * Message code that ClickHandler handles to restore the normal return button image.
     */
    private static final int isReturn=1;
    /**
     * Page number given to Utils.setPage in onResume and compared with Utils.getPage in
     * CBackgroundHandler.
     */
    private final int SERIAL_NUM=6;

    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act=this;
        registerMount(this);
        // Must come before setContentView in initViews, because Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // a display rotation of 1 means landscape layout
        if(this.getWindowManager().getDefaultDisplay().getOrientation()==Surface.ROTATION_90)
            orien=1;
        initViews();

        list=(ListView)findViewById(android.R.id.list);
    }

    Cursor _csr;
    /**
     * One receiver is shared by all instances: registerMount adds it in each onCreate and
     * onDestroy removes it. Although the filter also accepts MOUNTED, only UNMOUNTED has an
     * effect.
     */
    private static final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                act.finish();
            }
        }
    };

    public static void registerMount(Context c) {
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_MEDIA_MOUNTED);

        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        // Media mount broadcasts carry file: URIs, so without this scheme the filter would match
        // none of them.
        intentFilter.addDataScheme("file");

        c.registerReceiver(broadcastRec, intentFilter);

    }

    /**
     * Becomes true only once setControlListAdapter has run. It forces the first render and stops
     * the click and touch handlers from using mAda before it exists.
     */
    boolean isRendered=false;

    ProgressDialog mDialog;

    /**
     * 0 for portrait, 1 for landscape; selects the portrait or landscape variant of each drawable.
     */
    private int orien=0;
    @Override
    protected void onResume(){
    	
    	Utils.setPage(SERIAL_NUM);
    	// The background is null on first resume or after CBackgroundHandler has released it, so
    	// it is only reloaded then.
    	if(al.getBackground()==null)
    		if(orien==0)
    			al.setBackgroundResource(R.drawable.image_time_back);
    		else
    			al.setBackgroundResource(R.drawable.image_time_back_land);
        if(Utils.timeToRefresh || !isRendered)
        {
        	Utils.timeToRefresh=false;
        	// The index's first line holds the image count it was built from. For example, 120 in
        	// the file against 125 in MediaStore deletes the file, so renderByTime recreates it. A
        	// missing file or an unparsable count throws, and the catch skips the check.
        	File f=new File(getFilesDir().getPath()+"/TimeIndex");
        	try{
        		BufferedReader br=new BufferedReader(new FileReader(getFilesDir().getPath()+"/TimeIndex"),8192);
        		String temp=br.readLine();
        		
	            Uri imageUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	            String[] proj = {MediaStore.Images.Media._ID};
	            Cursor cur = managedQuery(imageUri, proj, null, null, null);
	            // drop the index when the number of images has changed
	            if(cur != null && cur.moveToFirst()){
	            	
					if(Integer.parseInt(temp)!=cur.getCount())
						f.delete();
	            }
				
				br.close();
				// Unmanaging before close keeps the activity from later touching a cursor that is
				// already closed.
				stopManagingCursor(cur);
				cur.close();
	        	}catch(Exception e){
	        		
	        	}

            // Indeterminate and not cancelable, so the user waits for the render to finish.
            mDialog = ProgressDialog.show(this, null, getResources().getText(R.string.pleasewait).toString(), true,
                    false);

            // Created on the main thread, so its message runs setControlListAdapter there; the
            // worker thread only builds _csr.
            final Handler handler = new RenderTimeHandler();
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                    renderByTime();
                    mDialog.dismiss();
                    Message m = new Message();
                    m.what = 0;
                    handler.sendMessage(m);
                }
            }.start();
            
        }

        super.onResume();
        // Listeners are attached on every resume. Touch clears the highlight, and keyboard
        // selection moves the arrow and background to the selected row.
        getListView().setOnTouchListener(back);
        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView parentView, View childView,
                                       int position, long id) {
                childView.setSelected(true);
                mAda.setArrow(position);
                mAda.setBackground(position);
            }

            public void onNothingSelected(AdapterView parentView) {
                mAda.setNothingArrow();
                mAda.setNothingBackground();
            }

        });
        return_button=(ImageView)findViewById(R.id.return_button);
        return_button.setOnTouchListener(return_back);
        // lastPosition is static, so the list returns to the last month opened, even in a new
        // instance.
        getListView().setSelection(lastPosition);
    }

    @Override
    protected void onDestroy(){
        if (mDialog != null) {
            mDialog.dismiss();
        }
    	// Pairs with registerMount in onCreate.
    	unregisterReceiver(broadcastRec);
    	super.onDestroy();
    }
    @Override
    protected void onPause(){
    	if (mDialog != null) {
        	mDialog.dismiss();
        }
    	// After 2 seconds, CBackgroundHandler drops the background if another page is current;
    	// onResume sets it again when it finds it null.
    	final Handler handler = new CBackgroundHandler();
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

    private AbsoluteLayout al;
    private void initViews() {

        setContentView(R.layout.photo_time);

        al=(AbsoluteLayout)findViewById(R.id.AbsoluteLayout01);
    }
    /**
     * Static so that it outlives the activity instance; written in onListItemClick.
     */
    private static int lastPosition=0;
    
    private ArrayList<String> mFileList;

    /**
     * Each index line after the first has the form year|month|thumbnailPath|photoCount. For
     * example, "2011|3|/x/t.jpg|5" becomes a row with the localized "March, 2011", "5" plus the
     * plural photos text, and the path. Element 0 of each row stays null. mTitle is filled in the
     * same order, so list positions index it directly.
     */
    private void renderByTime() {
    	
        ArrayList<String[]> arr = new ArrayList<String[]>();
        mTitle=new ArrayList<String>();
        try{
        	
	    	File f=new File(getFilesDir().getPath()+"/TimeIndex");
	    	if(!f.exists()){
	    		// Builds the index from scratch when it is missing or onResume deleted it.
	    		Utils.createTimeIndex(getApplicationContext());
	    	}
	    		
	        BufferedReader br=new BufferedReader(new FileReader(getFilesDir().getPath()+"/TimeIndex"),8192);
			String temp=br.readLine();
			temp=br.readLine();
			int i=0;
			while(temp!=null){
				String[] s1=temp.split("\\|");
				
				String photoNum=""+s1[3];

				File fn=new File(s1[2]);
				// Regenerates a missing thumbnail at list size; the returned path is not used, the
				// row keeps s1[2].
				if(fn.exists()==false)
					Utils.getThumbPath(getContentResolver(),Integer.parseInt(s1[3]),null,NemoNumber.IMAGE_LIST_WIDTH,NemoNumber.IMAGE_LIST_HEIGHT);
				// Counts of 0 and 1 get the singular word; only counts above 1 get the plural.
				if(Integer.parseInt(photoNum)>1)
					photoNum+=(getResources().getText(R.string.photos).toString());
				else
					photoNum+=(getResources().getText(R.string.photo).toString());
		        // Rows with year 1970, the year of a zero timestamp, are left out of both the list
		        // and mTitle.
		        if(s1[0].equals("1970")==false)
		        {
		        	String ss[] = new String[4];
		        	ss[1] = toFullMonth(Integer.parseInt(s1[1]))+", "+s1[0];
		        	ss[2] = photoNum;
		        	ss[3] = s1[2];
		        	
		        	arr.add(ss);
		        	mTitle.add(s1[0]+"|"+s1[1]);
		        }
		        
		        temp=br.readLine();
		        i++;
			}
			br.close();
        }catch(Exception e){
        	e.printStackTrace();
        }
        // Runs even after an exception, so the list may show a partial or empty set of months.
        _csr = CursorController.getFolderCursor(arr);
    }

    /**
     * Only ever called from RenderTimeHandler on the main thread, after renderByTime has set _csr.
     */
    private void setControlListAdapter()
    {
		ControlListAdapter ada = new ControlListAdapter(this,_csr,5,0);
		setListAdapter(ada);
		mAda=ada;
		isRendered=true;
    }

    class RenderTimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    setControlListAdapter();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
    
    /**
     * Maps 1 to 12 to localized month names; any other value, for example 0 or 13, gives the
     * UnknownMonth text.
     */
    private String toFullMonth(int month){
    	String s;
    	switch(month){
    	case 1:
    		s = getResources().getText(R.string.January).toString();break;
    	case 2:
    		s = getResources().getText(R.string.February).toString();break;
    	case 3:
    		s = getResources().getText(R.string.March).toString();break;
    	case 4:
    		s = getResources().getText(R.string.April).toString();break;
    	case 5:
    		s = getResources().getText(R.string.May).toString();break;
    	case 6:
    		s = getResources().getText(R.string.June).toString();break;
    	case 7:
    		s = getResources().getText(R.string.July).toString();break;
    	case 8:
    		s = getResources().getText(R.string.August).toString();break;
    	case 9:
    		s = getResources().getText(R.string.September).toString();break;
    	case 10:
    		s = getResources().getText(R.string.October).toString();break;
    	case 11:
    		s = getResources().getText(R.string.November).toString();break;
    	case 12:
    		s = getResources().getText(R.string.December).toString();break;
    		default:
    			s = getResources().getText(R.string.UnknownMonth).toString();
    	}
    	return s;
    }
    
    class PhotoTime{
    	int id;
    	String time;
    	String path;
    }
    
    class TimeInfo{
    	String time;
    	String thumbPath;
    	int numPhotos;
    }	
    private ArrayList<String> mTitle;
    private ControlListAdapter mAda;
    /**
     * Delay in milliseconds before the worker thread starts parsing the index.
     */
    int sleepTime=300;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        mAda.change(null);

        if(isRendered == true)
        {
        	lastPosition=position;
            String[] title = mTitle.get(position).split("\\|");
	        // Calendar months are zero-based while the index stores 1..12, hence the -1. The range
	        // starts at the month's first midnight.
	        Calendar c = new GregorianCalendar(Integer.parseInt(title[0]), Integer.parseInt(title[1])-1, 1);
	        long startTime=c.getTimeInMillis();
	        // start of the following month
	        if(Integer.parseInt(title[1])!=12)
	        	c.set(Integer.parseInt(title[0]), Integer.parseInt(title[1]), 1);
	        else
	        	c.set(Integer.parseInt(title[0])+1, 0, 1);
	        // Example: a title of "2011|12" takes the else branch. startTime is 1 Dec 2011 00:00
	        // local time, and finishTime is 1 Jan 2012 00:00 minus 1 ms, so the last instant of 31
	        // December is included.
	        long finishTime=c.getTimeInMillis()-1;
            
            Intent i = new Intent(getApplicationContext(),PhotoWallActivity.class);
            // The extras identify the caller and give the display title and the month's inclusive
            // millisecond range.
            i.putExtra("caller", "PhotoTime");
            i.putExtra("title", toFullMonth(Integer.parseInt(title[1]))+", "+title[0]);
            i.putExtra("startTime", startTime);
            i.putExtra("finishTime", finishTime);
            c=new GregorianCalendar();
            c.setTimeInMillis(startTime);
            startActivity(i);
        }
    }
    /**
     * On press, shows the pressed image and records where the touch started. On release, finishes
     * only if the finger moved less than TOUCH_FAULT_LIMIT on both axes. Every release also
     * schedules the normal image to return after 300 ms. Returns true, so the button consumes all
     * its events.
     */
    View.OnTouchListener return_back=new View.OnTouchListener(){
    	public boolean onTouch(View v,MotionEvent m){
    		if(m.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			return_button.setImageResource((orien==0? R.drawable.return_drawable_down: R.drawable.return_drawable_land_down));
    			GestureX=m.getRawX();
    			GestureY=m.getRawY();
    		}
    		else if(m.getAction() == MotionEvent.ACTION_UP)
    		{
    			if(Math.abs(GestureX-m.getRawX())<NemoNumber.TOUCH_FAULT_LIMIT && Math.abs(GestureY-m.getRawY())<NemoNumber.TOUCH_FAULT_LIMIT)
    			{
    				finish();
    			}
    		}
    		// restore the normal button image shortly after release
    		if(m.getAction() == MotionEvent.ACTION_UP)
    		{
    			final Handler handler = new ClickHandler();
    	        new Thread() {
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
    	        }.start();
    		}
    		return true;
    	}
    };
    /**
     * Runs on the main thread that created it, so it may change the ImageView that the delay
     * thread cannot touch.
     */
    class ClickHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case isReturn:
            	return_button.setImageResource((orien==0? R.drawable.return_drawable: R.drawable.return_drawable_land));
            	break;
            }
            super.handleMessage(msg);
        }
    }
    private ImageView return_button;
    private double GestureX,GestureY;
    double preX=0,preY=0;
    /**
     * On release, or once the finger drifts more than 10 pixels on either axis from the press,
     * removes the list's arrow and highlight. Returns false so the list still scrolls and handles
     * clicks. Does nothing until rendering is done, because mAda is null before then.
     */
    View.OnTouchListener back = new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent m) {
            if(isRendered){
                if(m.getAction()==MotionEvent.ACTION_DOWN){
                    preX=m.getRawX();
                    preY=m.getRawY();
                }
                if(m.getAction()==MotionEvent.ACTION_UP){
                    mAda.setNothingArrow();
                    mAda.setNothingBackground();
                }
                else if(Math.abs(preX-m.getRawX())>10 || Math.abs(preY-m.getRawY())>10){
                    mAda.setNothingArrow();
                    mAda.setNothingBackground();
                }
            }
            return false;
        }
    };
    
    class CBackgroundHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// release the background once another page is shown
        	if(Utils.getPage()!=SERIAL_NUM)
                if(al.getBackground()!=null){
                    // Clearing the callback first detaches the drawable from the view before the
                    // view lets go of it.
                    al.getBackground().setCallback(null);
                    al.setBackgroundDrawable(null);
                }
            super.handleMessage(msg);
        }
    }
   
}
