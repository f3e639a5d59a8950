/*
 * Shows a title bar and a scrollable message on a screen built in code, and closes on a rightward
 * fling. The static launcher packs the two strings into the intent under the keys that onCreate
 * reads back. Touches reaching the activity go through a GestureDetector that calls back into the
 * activity, and only the fling callback acts.
 */
package org.taltalix.ro.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 顯示 title 與 message
 *
 */
public class MessageActivity extends Activity implements GestureDetector.OnGestureListener{

    Activity activity = this;
    private GestureDetector gestureScanner;
    
    public static void launch(Context context, String title, String message){
        Intent it = new Intent( context , MessageActivity.class );
        // The new-task flag lets the launcher be called with a non-Activity context such as a
        // service or application context.
        it.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        it.putExtra("title", title);
        it.putExtra("content", message);
        context.startActivity( it );
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String txTitle = getIntent().getExtras().getString("title");
        String txContent = getIntent().getExtras().getString("content");
        // The activity is its own gesture listener, so the detector reports its results to the
        // callbacks below.
        gestureScanner = new GestureDetector(this); 
        
        LinearLayout layout = new LinearLayout(this);
        TextView title = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        TextView content = new TextView(this);
                
        layout.setOrientation(LinearLayout.VERTICAL);
        title.setText( txTitle );
        // Opaque cyan background with black text sets the title apart from the message.
        title.setBackgroundColor(0xff00FFFF);
        title.setTextColor(0xFF000000);
        title.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
        title.setTextSize(18);
        layout.addView(title);

        // Web addresses and email addresses in the message become clickable links.
        content.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        content.setText( txContent );
        content.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
        content.setTextSize(14);
        // Wrapping the message in a ScrollView lets long text scroll below the fixed title.
        scroll.addView(content);
        
        layout.addView(scroll);
        setContentView(layout);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gestureScanner.onTouchEvent(me); 
    }

    public boolean onDown(MotionEvent e) {
        return false; 
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Closes only on a fast, mostly horizontal left-to-right fling: velocities (600, 50)
        // finish the activity, while (600, -300) and (-600, 0) do not.
        if (velocityX > 400 && Math.abs(velocityY) < 200) {
            finish();
        }

        return false; 
    }

    public void onLongPress(MotionEvent e) {
        
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false; 
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false; 
    }

}
