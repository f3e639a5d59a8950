/*
 * Turns in-memory lists into MatrixCursor objects with fixed column names, one static builder per
 * list shape, so cursor-based code can read them. Each row is copied by position from its input
 * array into the listed columns. An empty list yields a cursor that has columns and no rows.
 */
package com.valvalio.nemoplayer.mediainfo;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

public class CursorController {
	public static MatrixCursor getCursor(List<MediaInfo> videoList) {
		
		String[] cols = new String[] {
				"_id",
				"Title",
				"Duration",
				"Bitrate",
				"Info",
				"Playable",
				"TitleColor",
				"LastPlayed",
				"ThumbPath"
		};
		MatrixCursor ret = new MatrixCursor(cols);
		int id = 0;
		// Row ids are the list positions 0, 1, 2 and so on. getRow must return one value per
		// column, nine in all, or addRow throws.
		for (MediaInfo mi : videoList) {
			ret.addRow(mi.getRow(id));
			id++;
		}
		return ret;
	}
	
	public static MatrixCursor getVideoCursor(List<String[]> data) {
		String[] cols = new String[] {
				"_id",
				"_Title",
				"_Duration",
				"_Type",
				"_Thumb"
		};
		MatrixCursor ret = new MatrixCursor(cols);
		// Each array's first five entries fill the columns in order, with d[0] as the _id. A
		// shorter array throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
		for (String[] d : data)
			ret.addRow(new String[] {d[0],d[1],d[2],d[3],d[4]});
		return ret;
	}
	
	public static MatrixCursor getRecentVideoCursor(List<String[]> data) {
		String[] cols = new String[] {
				"_id",
				"_Title",
				"_Recent",
				"_Thumb"
		};
		MatrixCursor ret = new MatrixCursor(cols);
		for (String[] d : data)
			ret.addRow(new String[] {d[0],d[1],d[2],d[3]});
		return ret;
	}
	
	public static MatrixCursor getSongCursor(List<String[]> data) {
		String[] cols = new String[] {
				"_id",
				"_Title",
				"_Artist",
		};
		MatrixCursor ret = new MatrixCursor(cols);
		for (String[] d : data)
			ret.addRow(new String[] {d[0],d[1],d[2]});
		return ret;
	}
	
	public static MatrixCursor getGeneralCursor(List<String[]> data) {
		String[] cols = new String[] {
				"_id",
				"_Title",
		};
		MatrixCursor ret = new MatrixCursor(cols);
		for (String[] d : data)
			ret.addRow(new String[] {d[0],d[1]});
		return ret;
	}
	
	public static MatrixCursor getAlbumCursor(List<String[]> data) {
		String[] cols = new String[] {
				"_id",
				"_Album",
				"_Artist",
				"_AlbumArt"
		};
		MatrixCursor ret = new MatrixCursor(cols);
		for (String[] d : data)
			ret.addRow(new String[] {d[0],d[1],d[2],d[3]});
		return ret;
	}
	
	public static MatrixCursor getHomeCursor(List<String[]> data) {
		String[] cols = new String[] {
				"_id",
				"PicPath1",
				"PicPath2",
				"Text"
		};
		MatrixCursor ret = new MatrixCursor(cols);
		int id = 0;
		// The _id is the list position, so the three input entries map to PicPath1, PicPath2 and
		// Text.
		for (String[] d : data) {
			ret.addRow(new String[] {String.valueOf(id), d[0],d[1],d[2]});
			id++;
		}
		return ret;
	}
	
	public static MatrixCursor getFolderCursor(List<String[]> data) {
		String[] cols = new String[] {
				"_BucketID",
				"_BucketName",
				"_Num",
				"_PicPath",
		};
		MatrixCursor ret = new MatrixCursor(cols);
		// This cursor's first column is the bucket id rather than _id.
		for (String[] d : data)
			ret.addRow(new String[] {d[0],d[1],d[2],d[3]});
		return ret;
	}
	
	public static MatrixCursor getSimpleCursor(ArrayList<String> data) {
		String[] cols = new String[] {
				"_id",
				"Text",
		};
		MatrixCursor ret = new MatrixCursor(cols);
		int id = 0;
		// For a list ["a", "b"] the rows are (0, "a") and (1, "b").
		for (String d : data) {
			ret.addRow(new String[] {String.valueOf(id), d});
			id++;
		}
		return ret;
	}
}
