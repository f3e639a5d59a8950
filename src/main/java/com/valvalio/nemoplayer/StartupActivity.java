/*
 * Starts MainActivity and finishes right away, so back from the home screen does not return to
 * this activity.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: opens the home screen and closes itself.
 */
public class StartupActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
