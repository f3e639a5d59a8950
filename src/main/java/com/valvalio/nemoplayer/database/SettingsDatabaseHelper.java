/*
 * Opens a database named settings at version 1, whose onCreate makes one table mapping unique text
 * entry names to text values. Any version change drops that table and recreates it empty, so every
 * stored setting is lost.
 */
package com.valvalio.nemoplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the settings database holding the key/value table SettingsAdapter reads and writes.
 */
public class SettingsDatabaseHelper extends SQLiteOpenHelper {

	static String query_createSettings = "create table settings (entry text unique, value text);";

	private static final int DATABASE_VERSION = 1;

	public SettingsDatabaseHelper(Context context) {
		super(context, "settings", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(query_createSettings);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS settings");
		onCreate(db);
	}
}
