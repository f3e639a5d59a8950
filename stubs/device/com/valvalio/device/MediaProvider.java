// Stands in for the phone's media provider (authority "media", MediaStore's content://media/external/...):
// the audio, album, artist, playlist, album-art, video and image tables, kept in an SQLite database.
package com.valvalio.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;

public class MediaProvider extends ContentProvider {
	private static final String[] TABLES = { "audio", "audio", "albums", "artists", "playlists", "playlists",
			"members", "album_art", "video", "video", "images", "images" };
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String[] NARROW = { null, "_id=?", null, null, null, "_id=?", "playlist_id=?", null, null,
			"_id=?", null, "_id=?" };
	private static final int MEMBERS = 6;
	static {
		String[] paths = { "audio/media", "audio/media/#", "audio/albums", "audio/artists", "audio/playlists",
				"audio/playlists/#", "audio/playlists/#/members", "audio/albumart", "video/media", "video/media/#",
				"images/media", "images/media/#" };
		for (int i = 0; i < paths.length; i++)
			URIS.addURI("media", "external/" + paths[i], i);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database, so the rows last only as long as this provider
		// instance and not across runs, as the phone's on-disk database does.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String file = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER, date_modified INTEGER, ";
				db.execSQL("CREATE TABLE audio (" + file + "artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER, duration INTEGER, is_alarm INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE video (" + file + "duration INTEGER, mini_thumb_data TEXT, datetaken INTEGER)");
				db.execSQL("CREATE TABLE images (" + file + "datetaken INTEGER, orientation INTEGER, latitude DOUBLE, longitude DOUBLE, bucket_id TEXT, bucket_display_name TEXT)");
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
				db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
				db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
				db.execSQL("CREATE TABLE album_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
				db.execSQL("CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
				// one album_id per album and one artist_id per artist, whoever writes the names (no OR IGNORE here:
				// insert()'s OR REPLACE would take its place and give each row a new key)
				String keys = " BEGIN INSERT INTO album_keys (album) SELECT new.album WHERE new.album NOT IN (SELECT album FROM album_keys);"
						+ " INSERT INTO artist_keys (artist) SELECT new.artist WHERE new.artist NOT IN (SELECT artist FROM artist_keys);"
						+ " UPDATE audio SET album_id = (SELECT _id FROM album_keys WHERE album = new.album), artist_id = (SELECT _id FROM artist_keys WHERE artist = new.artist) WHERE _id = new._id; END";
				db.execSQL("CREATE TRIGGER audio_insert AFTER INSERT ON audio" + keys);
				db.execSQL("CREATE TRIGGER audio_update AFTER UPDATE OF album, artist ON audio" + keys);
				db.execSQL("CREATE TRIGGER audio_delete AFTER DELETE ON audio BEGIN DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
				db.execSQL("CREATE TRIGGER playlists_delete AFTER DELETE ON playlists BEGIN DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
				db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art, count(*) AS numsongs FROM audio GROUP BY album_id");
				db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist FROM audio GROUP BY artist_id");
				db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, a.title, a.artist, a._data FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	private int match(Uri uri) {
		int m = URIS.match(uri);
		if (m < 0)
			throw new IllegalArgumentException("Unknown URL " + uri);
		return m;
	}

	/** A /# URI (or a playlist's members) narrows the selection to that row, its id going first in the arguments. */
	private static String where(int m, String selection) {
		if (NARROW[m] == null)
			return selection;
		return selection == null ? NARROW[m] : NARROW[m] + " AND (" + selection + ")";
	}

	private static String[] args(int m, Uri uri, String[] selectionArgs) {
		if (NARROW[m] == null)
			return selectionArgs;
		String id = m == MEMBERS ? uri.getPathSegments().get(3) : uri.getLastPathSegment();
		String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		args[0] = id;
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	private static String table(int m, boolean write) {
		return write && m == MEMBERS ? "audio_playlists_map" : TABLES[m];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// the scanner's volume row exists only while it scans, and Device.scan() scans between the app's calls
		if (uri.equals(MediaStore.getMediaScannerUri()))
			return new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
		int m = match(uri);
		// since API 30 the file system tells the provider of each file deleted, and its row goes at once
		for (String table : new String[] { "audio", "video", "images" }) {
			Cursor f = db.query(table, new String[] { "_id", "_data" }, null, null, null, null, null);
			while (f.moveToNext())
				if (!new File(f.getString(1)).exists())
					db.delete(table, "_id=?", new String[] { f.getString(0) });
			f.close();
		}
		Cursor c = db.query(table(m, false), projection, where(m, selection), args(m, uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int m = match(uri);
		values = new ContentValues(values);
		if (m == MEMBERS)
			values.put("playlist_id", uri.getPathSegments().get(3));
		long id = db.insertWithOnConflict(table(m, true), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (id < 0)
			return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int m = match(uri);
		int n = db.update(table(m, true), values, where(m, selection), args(m, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int m = match(uri);
		int n = db.delete(table(m, true), where(m, selection), args(m, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/** A media file's row (audio, video or image /#) has the file's MIME type; other URIs none. */
	@Override
	public String getType(Uri uri) {
		int m = match(uri);
		// Collection URIs give null here, whereas MediaStore's provider returns a directory type
		// such as Audio.Media.CONTENT_TYPE.
		if (NARROW[m] == null || TABLES[m].equals("playlists"))
			return null;
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		String type = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return type;
	}
}
