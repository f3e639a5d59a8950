/*
 * Names the database, its three media tables and their columns in one place, so the index managers
 * and the adapter use the same strings. Column names such as width, height, duration, bitrate,
 * path and last_modified are shared across tables. The COLS arrays are the projections the
 * managers pass when fetching rows. Values are then read back by column name, so any column a
 * manager reads must also be in that table's array.
 */
package com.valvalio.nemoplayer.database;

public class Constants {
	
	public static final String DATABASE_NAME  = "media_index";
	public static final String TABLE_MP3      = "mp3_index";
	public static final String TABLE_JPG      = "jpg_index";
	public static final String TABLE_MP4      = "mp4_index";
	
	public static final String COL_PATH = "path";
	public static final String COL_LAST_MODIFIED = "last_modified";
	public static final String COL_NOWTRACK ="nowtrack";
	public static final String COL_THUMB = "thumb";
	public static final String COL_TITLE = "title";
	public static final String COL_ARTIST = "artist";
	public static final String COL_ALBUM = "album";
	public static final String COL_COMPOSER = "composer";
	public static final String COL_COMMENT = "comment";
	public static final String COL_VBR = "vbr";
	public static final String COL_BITRATE = "bitrate";
	public static final String COL_DURATION = "duration";
	public static final String COL_WIDTH = "width";
	public static final String COL_HEIGHT = "height";
	public static final String COL_CODEC_V = "codec_v";
	public static final String COL_CODEC_A = "codec_a";
	public static final String COL_TOTALTRACK = "totaltrack";
	public static final String COL_PARENT_DIR = "parent_dir";
	public static final String COL_HASTITLE = "hastitle";
	public static final String COL_PLAYLIST = "playlist";
	public static final String COL_RATING = "rating";
	/**
	 * The MP3 projection also fetches thumb and rating. rating is requested here but neither
	 * readMP3Info nor getTag reads it back.
	 */
	public static final String[] COLS_MP3 = { COL_PATH, COL_LAST_MODIFIED, COL_TITLE, COL_ARTIST, COL_ALBUM,
			COL_COMPOSER, COL_COMMENT, COL_VBR, COL_BITRATE, COL_DURATION, COL_NOWTRACK, COL_TOTALTRACK, COL_HASTITLE,
			COL_THUMB, COL_RATING };

	/**
	 * The MP4 width and height use the same column names as the JPG table, but they live in a
	 * different table.
	 */
	public static final String[] COLS_MP4 = { COL_PATH, COL_LAST_MODIFIED, COL_BITRATE,
			COL_DURATION, COL_WIDTH, COL_HEIGHT, COL_CODEC_V, COL_CODEC_A };
	public static final String[] COLS_JPG = { COL_PATH, COL_LAST_MODIFIED, COL_PARENT_DIR, COL_WIDTH, COL_HEIGHT };
	
}
