/*
 * Stores text settings as entry/value rows in a settings table opened through
 * SettingsDatabaseHelper. Config wraps each read or write in its own open and close, so its
 * callers need no adapter. getSettings and updateSettings assume that open() has already run.
 */
package com.valvalio.nemoplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SettingsAdapter {
	
	public static final String KEY_ENTRY = "entry";
	public static final String KEY_VALUE = "value";
	private static final String DATABASE_TABLE = "settings";
	
	
	private SettingsDatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
	private final Context mCtx;
	
	SettingsAdapter(Context ctx){
		mCtx = ctx;
	}
	
	SettingsAdapter open() throws SQLException {
        mDbHelper = new SettingsDatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    void close() {
        mDb.close();
        mDbHelper.close();
    }
    
    Cursor getSettings(String key){
    	// The key is bound as a parameter rather than written into the SQL; a non-empty cursor is
    	// left on its first row so that Config.get can read it without moving.
    	Cursor ret = mDb.query(DATABASE_TABLE, new String[] {KEY_VALUE}, KEY_ENTRY+"=?", new String[]{key}, null, null,null);
    	if(ret!=null && ret.getCount() >0){
    		ret.moveToFirst();
    	}
    	return ret;
    }
    
    boolean updateSettings(String key, String value){
    	boolean ret = false;
    	Cursor csr = getSettings(key);
    	// When no row exists, the value is inserted and the method returns true; otherwise the row
    	// is updated and the result says whether any row changed.
    	if(csr.getCount() == 0){
    		ContentValues init = new ContentValues();
    		init.put(KEY_ENTRY, key);
    		init.put(KEY_VALUE, value);
    		mDb.insert(DATABASE_TABLE, null, init);
    		ret = true;
    	}
    	else{
    		csr.close();
    		ContentValues arg = new ContentValues();
    		arg.put(KEY_ENTRY, key);
    		arg.put(KEY_VALUE, value);
    		ret = (mDb.update(DATABASE_TABLE, arg, KEY_ENTRY+"=?", new String[]{key}) > 0);
    	}
    	return ret;
    }
	
	public static class Config{
		public static void update(Context c, String key, String value){
			SettingsAdapter ada = new SettingsAdapter(c);
			ada.open();
			ada.updateSettings(key, value);
			ada.close();
		}
		public static String get(Context c, String key){
			SettingsAdapter ada = new SettingsAdapter(c);
			ada.open();
			Cursor csr = ada.getSettings(key);
			// Stays null when the key has never been stored.
			String ret = null;
			if(csr.getCount() > 0){
				ret = csr.getString(csr.getColumnIndex(KEY_VALUE));
			}
			csr.close();
			ada.close();
			return ret;
		}
	}
}
