/*
 * Keeps a SQLite index of media files in three tables, one per kind of file, each keyed by file
 * path. Callers create an adapter, call open() before any query or write, and call close() when
 * done. Every query and write first calls testDB, which waits until mDb has been set. The static
 * compact methods run that whole sequence themselves: they walk a path cursor and delete each row
 * whose file is gone. WhereClauseBuilder turns values into quoted WHERE text, which
 * getLastModified, getIndex, update and delete place straight into their SQL. Cursors returned by
 * the query methods belong to the caller, who must close them.
 */
package com.valvalio.nemoplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.ArrayList;

public class MediaDatabaseAdapter {
	
	// Removes index entries whose files no longer exist on disk.
	public static void compact(Context ctx){
		MediaDatabaseAdapter ada = new MediaDatabaseAdapter(ctx);
		String path;
		ada.open();
		Cursor c = ada.listPath_MP3();
		if(c.moveToFirst()){
			do{
				path = c.getString(c.getColumnIndex("path"));
				// In a do-while, continue jumps to the moveToNext condition, so a null path skips
				// just that row instead of ending the loop.
				if(path == null){
					continue;
				}
				if(new File(path).exists() == false)
					ada.delete(path,Constants.TABLE_MP3);
			}while(c.moveToNext());
		}
		c.close();
		c = ada.listPath_MP4();
		if(c.moveToFirst()){
			do{
				path = c.getString(c.getColumnIndex("path"));
				if(path == null){
					continue;
				}
				if(new File(path).exists() == false)
					ada.delete(path,Constants.TABLE_MP4);
			}while(c.moveToNext());
		}
		c.close();
		c = ada.listPath_JPG();
		if(c.moveToFirst()){
			do{
				path = c.getString(c.getColumnIndex("path"));
				if(path == null){
					continue;
				}
				if(new File(path).exists() == false)
					ada.delete(path,Constants.TABLE_JPG);
			}while(c.moveToNext());
		}
		c.close();
		ada.close(); 
	}
	/**
	 * Same pruning as compact, but only for jpg_index.
	 */
	public static void compactImages(Context ctx){
		MediaDatabaseAdapter ada = new MediaDatabaseAdapter(ctx);
		ada.open();
		Cursor c = ada.listPath_JPG();
		if(c.moveToFirst()){
			do{
				String path = c.getString(c.getColumnIndex("path"));
				if(path == null){
					continue;
				}
				if(new File(path).exists() == false)
					ada.delete(path, Constants.TABLE_JPG);
			}while(c.moveToNext());
		}
		c.close();
		ada.close();
	}
	
	private MediaDatabaseHelper mDbHelper;
    /**
     * Volatile so that the waiting loop in testDB sees an assignment made by open() on another
     * thread.
     */
    private volatile SQLiteDatabase mDb;
    private final Context mCtx;

    MediaDatabaseAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    MediaDatabaseAdapter open() throws SQLException {
        mDbHelper = new MediaDatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    void close() {
        mDb.close();
        mDbHelper.close();
    }
    // Blocks until the database has been opened.
    void testDB(){
    	while(mDb == null){
    		try {
				// An interrupt is printed and ignored, so the wait keeps polling every 25 ms.
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
	long getLastModified(String path){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.appendWhere(WhereClauseBuilder.whereKeyEquals("path", path));
		// A file has its row in whichever of the three tables holds its kind, so all are searched.
		q.setTables("(SELECT path, last_modified FROM mp3_index UNION ALL SELECT path, last_modified FROM mp4_index"
				+ " UNION ALL SELECT path, last_modified FROM jpg_index)");
		testDB();
		Cursor c = q.query(mDb, new String[]{"last_modified"}, null, null, null, null, null);
		long ret;
		// A path with no row in any of the three tables gives -1; if several rows match, the first
		// one returned is used.
		if(c.moveToFirst()==false)
			ret = -1;
		else{
			ret = c.getLong(c.getColumnIndex("last_modified"));
		}
		c.close();
		return ret;
	}
	
	/**
	 * Returns the requested columns of the row in one table whose path matches; the cursor is
	 * empty when no row matches.
	 */
	Cursor getIndex(String path,String table, String[] required){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.appendWhere(WhereClauseBuilder.whereKeyEquals("path", path));
		q.setTables(table);
		testDB();
		return q.query(mDb, required, null, null, null, null, null);
	}
	Cursor select(String table, String[] required, String where){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		if(where != null){
			q.appendWhere(where);
		}
		q.setTables(table);
		testDB();
		return q.query(mDb, required, null, null, null, null,null);
	}
	Cursor select(String table, String[] required, String where,String orderby){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		if(where != null){
			q.appendWhere(where);
		}
		q.setTables(table);
		testDB();
		// Sorting is always descending on the given column.
		return q.query(mDb, required, null, null, null, null,orderby+" DESC");
	}
	// Distinct values of a column in ascending order; an empty value, if present, is listed last.
	ArrayList<String> listIndexes(String table, String key){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setDistinct(true);
		q.setTables(table);
		ArrayList<String> ret = new ArrayList<String>();
		testDB();
		Cursor c = q.query(mDb, new String[] {key}, null, null, null, null, key+" ASC");
		if(c.moveToFirst()){
			boolean hasNull = false;
			do{
				String temp = c.getString(c.getColumnIndex(key));
				// Empty values are held back while the ascending walk continues; for example, rows
				// b, "" and a come back as a, b, "".
				if(temp.equals("")){
					hasNull = true;
				}
				else{
					ret.add(c.getString(c.getColumnIndex(key)));
				}
			}while(c.moveToNext());
			if(hasNull){
				ret.add(""); 
			}
		}
		c.close();
		return ret;
	}
	/**
	 * Same as listIndexes, but limited to rows that match the raw where text.
	 */
	ArrayList<String> listIndexesWhere(String table, String key, String where){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setDistinct(true);
		q.setTables(table);
		if(where != null){
			q.appendWhere(where);
		}
		ArrayList<String> ret = new ArrayList<String>();
		testDB();
		Cursor c = q.query(mDb, new String[] {key}, null, null, null, null, key+" ASC");
		if(c.moveToFirst()){
			boolean hasNull = false;
			do{
				String temp = c.getString(c.getColumnIndex(key));
				if(temp.equals("")){
					hasNull = true;
				}
				else{
					ret.add(c.getString(c.getColumnIndex(key)));
				}
			}while(c.moveToNext());
			if(hasNull){
				ret.add(""); 
			}
		}
		c.close();
		return ret;
	}
	Cursor listPath_MP3(){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables(Constants.TABLE_MP3);
		testDB();
		return q.query(mDb, new String[]{"path"}, null, null, null, null, null);
	}
	Cursor listPath_MP4(){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables(Constants.TABLE_MP4);
		testDB();
		return q.query(mDb, new String[]{"path"}, null, null, null, null, null);
	}
	Cursor listPath_JPG(){
		SQLiteQueryBuilder q = new SQLiteQueryBuilder();
		q.setTables(Constants.TABLE_JPG);
		testDB();
		return q.query(mDb, new String[]{"path"}, null, null, null, null, null);
	}
    void insert(String table, ContentValues input){
    	testDB();
    	mDb.insert(table, null, input);
    }
	void update(String path, String table, ContentValues input){
		// The path column is dropped so that the row's key stays the same; this also removes it
		// from the caller's ContentValues object.
		input.remove("path");
		testDB();
		mDb.update(table, input, WhereClauseBuilder.whereKeyEquals("path", path), null);
	}
	void delete(String path, String table){
		testDB();
		mDb.delete(table, WhereClauseBuilder.whereKeyEquals("path", path), null);
	}
	public static class WhereClauseBuilder{
		// Escapes double quotes so a value cannot end the quoted literal.
		private static String quote(String data){
			// String.valueOf turns a null value into the text null; for example, a"b becomes a""b.
			return String.valueOf(data).replace("\"", "\"\"");
		}
		public static String whereKeyEquals(String key,String data){
			return key+"=\""+quote(data)+"\"";
		}
		/**
		 * Joins one LIKE test per value with OR; for example, artist with [a%, b%] gives artist
		 * LIKE "a%" OR artist LIKE "b%", and an empty list gives an empty string.
		 */
		public static String whereKeyLike(String key,ArrayList<String> data){
			String ret = "";
			for(int i=0;i<data.size();i++){
				if(i==0)
					ret = key+" LIKE "+"\""+quote(data.get(i))+"\"";
				else
					ret += " OR "+key+" LIKE "+"\""+quote(data.get(i))+"\"";
			}
			return ret;
		}
		/**
		 * Wildcards come from the caller, and the final clause also matches any path ending in a
		 * slash followed by data; for example, keys {title} with data %x% give title LIKE "%x%" OR
		 * path LIKE "%/%x%".
		 */
		public static String whereKeySearch(String[] key, String data){
			String ret = "";
			for(int i=0;i<key.length;i++){
				if(i==0)
					ret = key[0]+" LIKE "+"\""+quote(data)+"\"";
				else
					ret += " OR "+key[i]+" LIKE "+"\""+quote(data)+"\"";
			}
			ret += " OR "+"path"+" LIKE "+"\"%/"+quote(data)+"\"";
			return ret;
		}
		public static String whereKeyBeginsWith(String key, String begin){
			// The % is added after escaping, so the value ab gives key LIKE "ab%", which matches
			// any text starting with ab.
			return key+" LIKE "+"\""+quote(begin)+"%"+"\"";
		}
	}
}
