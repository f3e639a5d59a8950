/*
 * Caches ID3 tag data for MP3 files in mp3_index, keyed by path, and answers lookups and searches
 * over that table. readMP3Info and getTag use a stored row only while its last_modified equals the
 * file's current timestamp, and otherwise read the tag with MyID3Tool. readMP3Info writes what it
 * read back to the table by insert or update, while getTag never writes. The static methods share
 * sAdapter, which openAdapter must set first. getOneCursor and getOneTag swap in a temporary
 * adapter and put the shared one back when done.
 */
package com.valvalio.nemoplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvalio.nemoplayer.mediainfo.MediaInfo;
import com.valvalio.taglib.MP3Information;
import com.valvalio.taglib.MyID3Tool;

import java.io.File;
import java.util.ArrayList;

public class MP3IndexManager extends MediaIndexManager 
{
	/**
	 * This is the adapter used by every static query here. It is replaced temporarily by
	 * getOneCursor and getOneTag.
	 */
	static MediaDatabaseAdapter sAdapter;
	
	public MP3IndexManager() {
		
	}
	
	public static void openAdapter(Context cxt) {
		sAdapter = new MediaDatabaseAdapter(cxt);
		sAdapter.open();
	}
	
	public static void closeAdapter() {
		sAdapter.close();
	}

	@Override
	public void updateFile(String file) {
		
	}
	
	/**
	 * Reads the row through an adapter of its own, filled into the cursor before that adapter is
	 * closed. The shared sAdapter is left as it was.
	 */
	public static Cursor getOneCursor(Context cxt, String path) {
		// The shared adapter is held here because openAdapter overwrites sAdapter. Without the
		// restore after closeAdapter, later callers would be left with the closed temporary
		// adapter.
		MediaDatabaseAdapter shared = sAdapter;
		MP3IndexManager.openAdapter(cxt);
		Cursor cursor = sAdapter.getIndex(path, Constants.TABLE_MP3, Constants.COLS_MP3);
		cursor.getCount();
		MP3IndexManager.closeAdapter();
		sAdapter = shared;
		return cursor;
	}
	
	public static MediaInfo readMP3Info(String path) {
		
		
		File file = new File(path);
		boolean shouldUpdate = false;
		Cursor cursor = sAdapter.getIndex(path, Constants.TABLE_MP3, Constants.COLS_MP3);
		if (cursor.moveToFirst()) {
			// check last_modified column
			if (cursor.getLong(cursor.getColumnIndex(Constants.COL_LAST_MODIFIED)) == file.lastModified()) {
				// vbr and hastitle are stored as the integers 0 or 1 and turned back into booleans
				// by the != 0 tests.
				MP3Information tag = new MP3Information(
						path,
						cursor.getString(cursor.getColumnIndex(Constants.COL_TITLE)), 
						cursor.getString(cursor.getColumnIndex(Constants.COL_ARTIST)), 
						cursor.getString(cursor.getColumnIndex(Constants.COL_ALBUM)), 
						cursor.getString(cursor.getColumnIndex(Constants.COL_COMPOSER)),
						cursor.getString(cursor.getColumnIndex(Constants.COL_COMMENT)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_VBR)) != 0,
						cursor.getInt(cursor.getColumnIndex(Constants.COL_BITRATE)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_DURATION)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_NOWTRACK)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_TOTALTRACK)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_HASTITLE)) != 0,
						cursor.getString(cursor.getColumnIndex(Constants.COL_THUMB))
				);
				MediaInfo info = MediaInfo.makeMP3Info(file, tag);
				cursor.close();
				
				return info;
			} else {
				// update
				shouldUpdate = true;
			}
		}

		// This point is reached for a missing row or a stale timestamp. A null tag is handled by
		// the else branch below.
		MP3Information tag = MyID3Tool.readTag(file.getPath());
		
		ContentValues update = new ContentValues();
		if (tag != null) {
			update.put(Constants.COL_PATH, file.getPath());
			update.put(Constants.COL_LAST_MODIFIED, file.lastModified());
			update.put(Constants.COL_TITLE, tag.getTitle());
			update.put(Constants.COL_ARTIST, tag.getArtist());
			update.put(Constants.COL_ALBUM, tag.getAlbum());
			update.put(Constants.COL_COMPOSER, tag.getComposer());
			update.put(Constants.COL_COMMENT, tag.getComment().trim());
			update.put(Constants.COL_VBR, tag.isVBR() ? 1 : 0);
			update.put(Constants.COL_BITRATE, tag.getBitrate());
			update.put(Constants.COL_DURATION, tag.getDuration());
			// An empty track string is stored as SQL NULL, not as an empty string. For example, a
			// tag with no track number leaves nowtrack NULL.
			update.put(Constants.COL_NOWTRACK, tag.getNowtrack().length() < 1 ? null : tag.getNowtrack());
			update.put(Constants.COL_TOTALTRACK, tag.getTotaltrack().length() < 1 ? null : tag.getTotaltrack());
			update.put(Constants.COL_HASTITLE, tag.hasTitle() ? 1 : 0);
			update.put(Constants.COL_THUMB, tag.getThumb());			
		} else {
			// Without a tag, the file name is stored as the title and every other field gets an
			// empty or zero value. The row still records the timestamp, so the file is not reread
			// until it changes.
			update.put(Constants.COL_PATH, file.getPath());
			update.put(Constants.COL_LAST_MODIFIED, file.lastModified());
			update.put(Constants.COL_TITLE, file.getName());
			update.put(Constants.COL_ARTIST, "");
			update.put(Constants.COL_ALBUM, "");
			update.put(Constants.COL_COMPOSER, "");
			update.put(Constants.COL_COMMENT, "");
			update.put(Constants.COL_VBR, 0);
			update.put(Constants.COL_BITRATE, 0);
			update.put(Constants.COL_DURATION, 0);
			update.put(Constants.COL_NOWTRACK, "");
			update.put(Constants.COL_TOTALTRACK, "");
			update.put(Constants.COL_HASTITLE, 0);
			update.put(Constants.COL_THUMB, "");
		}
		
		// shouldUpdate is true only when a row existed with a different timestamp. A path with no
		// row takes the insert branch.
		if (shouldUpdate) {
			sAdapter.update(path, Constants.TABLE_MP3, update);
		} else {
			sAdapter.insert(Constants.TABLE_MP3, update);
		}

		// The MediaInfo is built from the tag just read, which is null when MyID3Tool found none,
		// not from the fallback values written above.
		MediaInfo info = MediaInfo.makeMP3Info(file, tag);
		cursor.close();
		return info;
	}
	
	/**
	 * This runs the same freshness check as readMP3Info. A missing or stale row is never written
	 * back, so the file is parsed again on each call until readMP3Info refreshes the row.
	 */
	public static MP3Information getTag(String path) {
		File file = new File(path);
		Cursor cursor = sAdapter.getIndex(path, Constants.TABLE_MP3, Constants.COLS_MP3);
		if (cursor.moveToFirst()) {
			// check last_modified column
			if (cursor.getLong(cursor.getColumnIndex(Constants.COL_LAST_MODIFIED)) == file.lastModified()) {
				MP3Information tag = new MP3Information(
						path,
						cursor.getString(cursor.getColumnIndex(Constants.COL_TITLE)), 
						cursor.getString(cursor.getColumnIndex(Constants.COL_ARTIST)), 
						cursor.getString(cursor.getColumnIndex(Constants.COL_ALBUM)), 
						cursor.getString(cursor.getColumnIndex(Constants.COL_COMPOSER)),
						cursor.getString(cursor.getColumnIndex(Constants.COL_COMMENT)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_VBR)) != 0,
						cursor.getInt(cursor.getColumnIndex(Constants.COL_BITRATE)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_DURATION)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_NOWTRACK)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_TOTALTRACK)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_HASTITLE)) != 0,
						cursor.getString(cursor.getColumnIndex(Constants.COL_THUMB))
				);
				cursor.close();
				return tag;
			} 
		} 

		MP3Information tag = MyID3Tool.readTag(file.getPath());
		cursor.close();
		return tag;
	}
	
	/**
	 * Like getOneCursor, this reads through an adapter of its own and leaves the shared sAdapter
	 * as it was.
	 */
	public static MP3Information getOneTag(Context cxt, String path) {
		MediaDatabaseAdapter shared = sAdapter;
		MP3IndexManager.openAdapter(cxt);
		MP3Information tag = getTag(path);
		MP3IndexManager.closeAdapter();
		sAdapter = shared;
		return tag;
	}
	
	/**
	 * Returns full MP3 rows whose column equals value. The caller owns the returned cursor and
	 * must close it.
	 */
	public static Cursor fetchIndex(Context cxt, String column, String value) {
		return sAdapter.select(Constants.TABLE_MP3, Constants.COLS_MP3, 
				MediaDatabaseAdapter.WhereClauseBuilder.whereKeyEquals(column, value));
	}
	
	public static Cursor fetchAll() {
		return sAdapter.select(Constants.TABLE_MP3, Constants.COLS_MP3, null);
	}
	
	/**
	 * Returns the path of the first matching row, or null when none matches. The cursor is always
	 * closed before returning.
	 */
	public static String getPathFor(String column, String value) {
		String path = null;
		Cursor cursor = sAdapter.select(Constants.TABLE_MP3, new String[] { Constants.COL_PATH }, 
				MediaDatabaseAdapter.WhereClauseBuilder.whereKeyEquals(column, value));
		if (cursor.moveToFirst()) {			
			path = cursor.getString(cursor.getColumnIndex(Constants.COL_PATH));
		}
		cursor.close();
		return path;
	}
	
	/**
	 * The filter is built from the whole names list by whereKeyLike. Paths whose file no longer
	 * exists are dropped from the result.
	 */
	public static ArrayList<String> getPathForLike(String column, ArrayList<String> names) {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = sAdapter.select(Constants.TABLE_MP3, new String[] { Constants.COL_PATH }, 
				MediaDatabaseAdapter.WhereClauseBuilder.whereKeyLike(column, names));
		if (cursor.moveToFirst()) {
			do {
				File test = new File(cursor.getString(cursor.getColumnIndex(Constants.COL_PATH)));
				if (test.exists()) {
					paths.add(cursor.getString(cursor.getColumnIndex(Constants.COL_PATH)));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return paths;
	}
	
	/**
	 * The query is built from all given columns and the name by whereKeySearch. Only paths of
	 * files that still exist are returned.
	 */
	public static ArrayList<String> getPathForSearch(String[] columns, String name) {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = sAdapter.select(Constants.TABLE_MP3, new String[] { Constants.COL_PATH }, 
				MediaDatabaseAdapter.WhereClauseBuilder.whereKeySearch(columns, name));
		if (cursor.moveToFirst()) {
			do {
				File test = new File(cursor.getString(cursor.getColumnIndex(Constants.COL_PATH)));
				if (test.exists()) {
					paths.add(cursor.getString(cursor.getColumnIndex(Constants.COL_PATH)));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return paths;
	}
	
	public static ArrayList<String> listPath() {
        ArrayList<String> paths = new ArrayList<String>();
        Cursor ret = sAdapter.listPath_MP3();
        if (ret.moveToFirst()) {
            do {
                File test = new File(ret.getString(ret.getColumnIndex(Constants.COL_PATH)));
                if (test.exists()) {
                    paths.add(ret.getString(ret.getColumnIndex(Constants.COL_PATH)));
                }
            } while (ret.moveToNext());
        }
        ret.close();
        return paths;
    }
    
    public static ArrayList<String> listIndexes(String column) {
    	return sAdapter.listIndexes(Constants.TABLE_MP3, column);
    }
    
    /**
     * Narrows listIndexes on the same column to rows that pass whereKeyBeginsWith for the given
     * letter.
     */
    public static ArrayList<String> listIndexesByLetter(String column, String letter) {
    	return sAdapter.listIndexesWhere(Constants.TABLE_MP3, column, 
    			MediaDatabaseAdapter.WhereClauseBuilder.whereKeyBeginsWith(column, letter));
    }
}
