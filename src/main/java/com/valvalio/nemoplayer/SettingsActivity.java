/*
 * Shows the app's preference screen from a layout resource and stores the rapid-browser and
 * SD-card-scan flags when the screen is created. On pause and on destroy, it compares those stored
 * values with the current shared preferences and reloads them if either one changed. Both keys
 * default to false.
 */
package com.valvalio.nemoplayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {

	private boolean rapidbrowser;
	private boolean scansdcard;

	/**
	 * Passed to addPreferencesFromResource, so a subclass can override it to show a different
	 * preference screen.
	 */
	protected int resourceId() {
		return R.layout.settings;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(resourceId());

		setStatus();
	}

	@Override
	protected void onDestroy() {

		if( rapidbrowser != PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_rapid_browser_key", false) ||
			scansdcard != PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_scan_sdcard_key", false) ) {
			// some thing modified
			setStatus();
		} 


		super.onDestroy();
	}
	
	@Override
	protected void onPause() {

		if( rapidbrowser != PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_rapid_browser_key", false) ||
			scansdcard != PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_scan_sdcard_key", false) ) {
			// some thing modified
			setStatus();
		} 
		
		super.onPause();
	}

	/**
	 * Reads both flags with the same keys and defaults that the change checks use.
	 */
	private void setStatus( ) {
		rapidbrowser = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_rapid_browser_key", false) ;
		scansdcard = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_scan_sdcard_key", false) ;
	}

}
