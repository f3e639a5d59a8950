/*
 * Creates the SQLite file named by Constants.DATABASE_NAME and manages its version; the file holds
 * the three media tables. mp3_index has tag, track and rating columns, mp4_index has size and
 * codec columns, and jpg_index has parent folder and size columns. Each table's primary key is
 * path, so a file has at most one row per table. An upgrade drops all three tables and recreates
 * them empty, so the indexed data must be rebuilt by scanning again.
 */
package com.valvalio.nemoplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * A composite index on mp3_index, ordered by artist, then album, then composer.
	 */
	static String query_createMP3index = "CREATE INDEX IF NOT EXISTS media_index ON mp3_index (artist ASC, album ASC, composer ASC);";
	
	static String query_createMP3 = "create table mp3_index (path text primary key, "
															   +"last_modified integer, "
															   +"bitrate integer, "
															   +"duration integer, "
															   +"title text, "
															   +"artist text, "
															   +"album text, "
															   +"composer text, "
															   +"comment text, "
															   +"vbr integer, "
															   +"nowtrack integer, "
															   +"totaltrack integer, "
															   +"hastitle integer, "
															   +"thumb text,"
															   +"rating integer);";
	static String query_createMP4 = "create table mp4_index (path text primary key, "
			   													   +"last_modified integer, "
			   													   +"bitrate integer, "
			   													   +"duration integer, "
			   													   +"width integer, "
			   													   +"height integer, "
			   													   +"codec_v text, "
			   													   +"codec_a text "
			   													   +");";
	static String query_createJPG = "create table jpg_index (path text primary key, "
			   													   +"last_modified integer, "
			   													   +"parent_dir text, "
			   													   +"width integer, "
			   													   +"height integer "
			   													   +");";
	
	/**
	 * Raising this number triggers onUpgrade, which wipes every media row.
	 */
	private static final int DATABASE_VERSION = 1;

	public MediaDatabaseHelper(Context context) {
		super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(query_createMP3);
		// Runs only after the mp3 table exists, because the index refers to that table.
		db.execSQL(query_createMP3index);
		db.execSQL(query_createMP4);
		db.execSQL(query_createJPG);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS mp3_index");
		db.execSQL("DROP TABLE IF EXISTS mp4_index");
		db.execSQL("DROP TABLE IF EXISTS jpg_index");
		onCreate(db);
	}
}
