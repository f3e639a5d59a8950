/*
 * Starts playback of one video chosen by its MediaStore ID, then closes at once without showing
 * any screen. Only intents with caller "WidgetVideoPlay" and an "id" extra lead to playback. Any
 * other intent, or an ID with no matching row, just finishes.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class PreloadVideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		// hasExtra is checked first, so getExtras is non-null before the caller string is
		// compared.
		if (i.hasExtra("caller") && i.getExtras().getString("caller").equals("WidgetVideoPlay"))
		{
			String videoID = i.getExtras().getString("id");
			if (videoID != null)
			{
	            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	            String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
	            String where = MediaStore.Video.Media._ID + "=?";
	            Cursor cur = managedQuery(videoUri, proj, where, new String[] {videoID}, null);
	            if(cur != null){
	                if (cur.moveToFirst()) {
	                
	                    String filePath;
	                    // If several rows matched, the path from the last one is used.
	                    do {
	                        filePath = cur.getString(1);
	                    } while (cur.moveToNext());
	                    cur.close();
	                    // Launched with the application context, because this activity finishes
	                    // right after.
	                    VideoPlayActivity.launch(getApplicationContext(), filePath);
	                    }
	                else
	                {
	                	cur.close();
	                }
	            }
			}
		}
		// Every path ends here, so the activity never stays on screen.
		finish();
		super.onCreate(savedInstanceState);
	}

}
