// Stands in for the phone's media scanner: walks /sdcard and fills the media provider (MediaProvider) with the
// audio, video and image files it finds, their values read from the files as the phone's scanner reads them.
package com.valvalio.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import com.valvalio.lp4parser.LightMP4Parser;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MediaScanner {
	private static final Map<String, String> MIME = new HashMap<String, String>();
	static {
		String[] types = { "mp3 audio/mpeg", "m4a audio/mp4", "aac audio/aac", "wav audio/x-wav", "amr audio/amr",
				"ogg application/ogg", "wma audio/x-ms-wma", "mid audio/midi", "midi audio/midi", "mp4 video/mp4",
				"m4v video/mp4", "3gp video/3gpp", "3gpp video/3gpp", "wmv video/x-ms-wmv", "avi video/avi",
				"mpg video/mpeg", "mpeg video/mpeg", "jpg image/jpeg", "jpeg image/jpeg", "png image/png",
				"gif image/gif", "bmp image/x-ms-bmp" };
		for (String t : types)
			MIME.put(t.substring(0, t.indexOf(' ')), t.substring(t.indexOf(' ') + 1));
	}
	private static final int[][] KBPS = { // MPEG-1 layers I, II, III; MPEG-2/2.5 layer I, layers II and III
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };

	private final ContentResolver cr;
	private final HashSet<String> seen = new HashSet<String>();

	public MediaScanner(ContentResolver cr) {
		this.cr = cr;
	}

	/** Adds the media files under root and drops the rows of files that are gone. */
	public void scan(File root) {
		walk(root);
		for (Uri uri : new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI }) {
			Cursor c = cr.query(uri, new String[] { "_id", "_data" }, null, null, null);
			while (c.moveToNext())
				if (!seen.contains(c.getString(1)))
					cr.delete(uri, "_id=?", new String[] { c.getString(0) });
			c.close();
		}
	}

	private void walk(File dir) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists())
			return;
		for (File f : files) {
			if (f.getName().startsWith("."))
				continue;
			if (f.isDirectory())
				walk(f);
			else
				add(f);
		}
	}

	private static String extension(File f) {
		String name = f.getName();
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
	}

	private void add(File f) {
		String mime = MIME.get(extension(f));
		if (mime == null)
			return;
		String path = f.getPath();
		seen.add(path);
		Uri uri = mime.startsWith("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
				: mime.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		long modified = f.lastModified() / 1000;
		Cursor c = cr.query(uri, new String[] { "date_modified" }, "_data=?", new String[] { path }, null);
		boolean known = c.moveToFirst(), same = known && c.getLong(0) == modified;
		c.close();
		if (same)
			return;
		String name = f.getName();
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("_display_name", name);
		v.put("_size", f.length());
		v.put("mime_type", mime);
		v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		v.put("date_added", System.currentTimeMillis() / 1000);
		v.put("date_modified", modified);
		if (uri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
			audio(f, v);
		else if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
			v.put("duration", duration(f));
			// A video's date taken is its file's modification time, unlike the phone's scanner,
			// which takes the date recorded in the video when it has one.
			v.put("datetaken", f.lastModified());
		} else
			image(f, v);
		if (known)
			cr.update(uri, v, "_data=?", new String[] { path });
		else
			cr.insert(uri, v);
	}

	private static void audio(File f, ContentValues v) {
		v.put("artist", MediaStore.UNKNOWN_STRING);
		v.put("album", MediaStore.UNKNOWN_STRING);
		v.put("track", 0);
		try {
			MusicMetadataSet set = new MyID3().read(f);
			IMusicMetadata tag = set == null ? null : set.getSimplified();
			if (tag != null) {
				if (tag.getSongTitle() != null)
					v.put("title", tag.getSongTitle());
				if (tag.getArtist() != null)
					v.put("artist", tag.getArtist());
				if (tag.getAlbum() != null)
					v.put("album", tag.getAlbum());
				if (tag.getTrackNumberNumeric() != null)
					v.put("track", tag.getTrackNumberNumeric().intValue());
			}
		} catch (Exception e) {
			// no readable tag: the file name and <unknown> stay
		}
		v.put("duration", duration(f));
	}

	private static void image(File f, ContentValues v) {
		v.put("datetaken", f.lastModified());
		v.put("orientation", 0);
		File dir = f.getParentFile();
		v.put("bucket_id", String.valueOf(dir.getPath().toLowerCase(Locale.US).hashCode()));
		v.put("bucket_display_name", dir.getName());
		try {
			ExifInterface exif = new ExifInterface(f.getPath());
			String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
			if (date != null)
				v.put("datetaken", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date).getTime());
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			v.put("orientation", o == 6 ? 90 : o == 3 ? 180 : o == 8 ? 270 : 0);
			float[] latLong = new float[2];
			if (exif.getLatLong(latLong)) {
				v.put("latitude", latLong[0]);
				v.put("longitude", latLong[1]);
			}
		} catch (Exception e) {
			// no readable EXIF: the file's own date stays
		}
	}

	/** The play length in ms: an MP3's from its first frame header and the file size, an MP4's from its movie header; else 0. */
	public static int duration(File f) {
		String ext = extension(f);
		if (ext.equals("mp4") || ext.equals("m4a") || ext.equals("m4v") || ext.equals("3gp") || ext.equals("3gpp"))
			return f.exists() ? LightMP4Parser.parse(f.getPath()).duration * 1000 : 0;
		// WAV, OGG and AMR files get a length of 0 here, unlike the phone's scanner, which reads
		// their lengths from the files.
		if (!ext.equals("mp3"))
			return 0;
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[10];
			long start = 0;
			if (in.read(b) == 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
				start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
			b = new byte[(int) Math.max(0, Math.min(in.length() - start, 64 * 1024))];
			in.seek(start);
			in.readFully(b);
			for (int i = 0; i + 3 < b.length; i++) {
				if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0)
					continue;
				int version = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3, index = (b[i + 2] >> 4) & 15;
				if (version == 1 || layer == 0 || index == 0 || index == 15)
					continue;
				int kbps = KBPS[version == 3 ? 3 - layer : layer == 3 ? 3 : 4][index];
				// The length comes only from the first frame's bit rate and the file size, so a
				// variable-bit-rate MP3 gets an estimate, unlike the phone's scanner, which also
				// reads such a file's Xing or VBRI header.
				return (int) ((in.length() - start - i) * 8 / kbps);
			}
		} catch (Exception e) {
		}
		return 0;
	}
}
