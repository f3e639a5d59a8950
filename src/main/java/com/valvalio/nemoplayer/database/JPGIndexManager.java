/*
 * Caches each JPEG's parent directory and pixel size in jpg_index, keyed by path. readJPGInfo
 * returns the stored row while its last_modified still equals the file's timestamp. Otherwise it
 * parses the file with JPGInformation.makeInfo and inserts or updates the row. Every static method
 * goes through sAdapter, so openAdapter must run before any of them and closeAdapter after.
 */
package com.valvalio.nemoplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvalio.taglib.JPGInformation;

import java.io.File;
import java.util.ArrayList;

public class JPGIndexManager extends MediaIndexManager 
{
	/**
	 * Every static method of this class uses this field. It is a field of this class only,
	 * separate from the sAdapter fields the MP3 and MP4 managers declare.
	 */
	static MediaDatabaseAdapter sAdapter;
	
	public JPGIndexManager() {
		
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
	
	public static JPGInformation readJPGInfo(String path) {
		File file = new File(path);
		boolean shouldUpdate = false;
		Cursor cursor = sAdapter.getIndex(path, Constants.TABLE_JPG, Constants.COLS_JPG);
		if (cursor.moveToFirst()) {
			// check last_modified column
			if (cursor.getLong(cursor.getColumnIndex(Constants.COL_LAST_MODIFIED)) == file.lastModified()) {
				JPGInformation info = new JPGInformation(
						path,
						cursor.getString(cursor.getColumnIndex(Constants.COL_PARENT_DIR)), 
						cursor.getInt(cursor.getColumnIndex(Constants.COL_WIDTH)), 
						cursor.getInt(cursor.getColumnIndex(Constants.COL_HEIGHT)));
				cursor.close();
				return info;
			} else {
				// update
				shouldUpdate = true;
			}
		}

		JPGInformation info = JPGInformation.makeInfo(file.getPath());
		
		ContentValues update = new ContentValues();
		update.put(Constants.COL_PATH, file.getPath());
		update.put(Constants.COL_LAST_MODIFIED, file.lastModified());
		update.put(Constants.COL_PARENT_DIR, info.parent_dir);
		update.put(Constants.COL_WIDTH, info.width);
		update.put(Constants.COL_HEIGHT, info.height);
		
		// A row is written only when both dimensions are positive. A file that parses to width 0
		// gets no row and is parsed again on every call, and a stale row is left as it was.
		if (info.width > 0 && info.height > 0) {
			if (shouldUpdate) {
				sAdapter.update(path, Constants.TABLE_JPG, update);
			} else {
				sAdapter.insert(Constants.TABLE_JPG, update);
			}			
		}
		cursor.close();
		return info;
	}
	
	public static Cursor fetchIndex(String[] columns, String column, String value) {
		return sAdapter.select(Constants.TABLE_JPG, columns, 
				MediaDatabaseAdapter.WhereClauseBuilder.whereKeyEquals(column, value));
	}
	
	public static Cursor fetchAll() {
		return sAdapter.select(Constants.TABLE_JPG, Constants.COLS_JPG, null);
	}
	
	public static Cursor fetchAllOrderBy(String[] columns, String column) {
		return sAdapter.select(Constants.TABLE_JPG, columns, null, column);
	}
	
	/**
	 * Only paths whose file still exists are returned. Rows for deleted files stay in the table
	 * until delete is called.
	 */
	public static ArrayList<String> listPath() {
        ArrayList<String> paths = new ArrayList<String>();
        Cursor ret = sAdapter.listPath_JPG();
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
    	return sAdapter.listIndexes(Constants.TABLE_JPG, column);
    }
    
    public static void delete(String path) {
    	sAdapter.delete(path, Constants.TABLE_JPG);
    }
}
