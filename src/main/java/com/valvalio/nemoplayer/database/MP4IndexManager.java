/*
 * Caches MP4 stream details (video and audio codec, duration, bitrate, frame size) in mp4_index,
 * keyed by path. readMP4Info returns the stored row while its last_modified matches the file.
 * Otherwise it parses the file with LightMP4Parser and writes the result back by insert or update.
 * On both paths the result is wrapped in a MediaInfo together with the caller's lastplayed value.
 * Every method uses the static sAdapter, so openAdapter must run first and closeAdapter after.
 */
package com.valvalio.nemoplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvalio.lp4parser.LightMP4Parser;
import com.valvalio.lp4parser.MP4Information;
import com.valvalio.nemoplayer.mediainfo.MediaInfo;

import java.io.File;
import java.util.ArrayList;

public class MP4IndexManager extends MediaIndexManager {
	
	static MediaDatabaseAdapter sAdapter;
	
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
	 * lastplayed goes to MediaInfo.makeMP4Info unchanged on both paths and is never stored in the
	 * table.
	 */
	public static MediaInfo readMP4Info(String path, Long lastplayed) {
		File file = new File(path);
		boolean shouldUpdate = false;
		Cursor cursor = sAdapter.getIndex(path, Constants.TABLE_MP4, Constants.COLS_MP4);
		if (cursor.moveToFirst()) {
			// check last_modified column
			if (cursor.getLong(cursor.getColumnIndex(Constants.COL_LAST_MODIFIED)) == file.lastModified()) {
				// The constructor takes codec_v, codec_a, duration, bitrate, width and height, an
				// order unlike COLS_MP4. Each value is read by column name, so the projection
				// order does not matter.
				MP4Information tag = new MP4Information(
						cursor.getString(cursor.getColumnIndex(Constants.COL_CODEC_V)),
						cursor.getString(cursor.getColumnIndex(Constants.COL_CODEC_A)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_DURATION)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_BITRATE)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_WIDTH)),
						cursor.getInt(cursor.getColumnIndex(Constants.COL_HEIGHT))
				);
				MediaInfo info = MediaInfo.makeMP4Info(file, tag, lastplayed);
				cursor.close();
				
				return info;
			} else {
				// update
				shouldUpdate = true;
			}
		}

		MP4Information tag = LightMP4Parser.parse(file.getPath());
		
		ContentValues update = new ContentValues();
		update.put(Constants.COL_PATH, file.getPath());
		update.put(Constants.COL_LAST_MODIFIED, file.lastModified());
		update.put(Constants.COL_BITRATE, tag.bitrate);
		update.put(Constants.COL_DURATION, tag.duration);
		update.put(Constants.COL_WIDTH, tag.width);
		update.put(Constants.COL_HEIGHT, tag.height);
		update.put(Constants.COL_CODEC_V, tag.codec_v);
		update.put(Constants.COL_CODEC_A, tag.codec_a);
		
		// Unlike the JPG manager, the row is written whatever values the parser returned, so a
		// file is parsed once per timestamp.
		if (shouldUpdate) {
			sAdapter.update(path, Constants.TABLE_MP4, update);
		} else {
			sAdapter.insert(Constants.TABLE_MP4, update);
		}

		MediaInfo info = MediaInfo.makeMP4Info(file, tag, lastplayed);
		
		cursor.close();
		return info;
	}
	
	/**
	 * Paths whose file is gone from disk are skipped, but their rows remain in mp4_index.
	 */
	public static ArrayList<String> listPath() {
        ArrayList<String> paths = new ArrayList<String>();
        Cursor ret = sAdapter.listPath_MP4();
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
	
	public static Cursor fetchAll() {
		return sAdapter.select(Constants.TABLE_MP4, Constants.COLS_MP4, null);
	}
}
