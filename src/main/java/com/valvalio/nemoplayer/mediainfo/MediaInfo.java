/*
 * Builds one display record per media file, directory or stream URL, holding text columns (title,
 * duration, bitrate, info, playable) and a title color. The path constructor picks a filler by
 * checking for a directory first, then the extension, then whether a file exists, then the URL
 * scheme. The factories either route a path by extension to the index managers or fill a record
 * from a MediaStore cursor or an already-read MP3 or MP4 tag. getRow flattens a record into table
 * columns, compareTo orders records by title, and the Parcelable pair copies seven fields in one
 * fixed order.
 */
package com.valvalio.nemoplayer.mediainfo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.valvalio.lp4parser.LightMP4Parser;
import com.valvalio.lp4parser.MP4Information;
import com.valvalio.nemoplayer.database.MP3IndexManager;
import com.valvalio.nemoplayer.database.MP4IndexManager;
import com.valvalio.taglib.MP3Information;
import com.valvalio.taglib.MyID3Tool;

import java.io.File;
import java.util.HashMap;

import org.taltalix.ro.common.Tools;

public class MediaInfo implements Comparable<MediaInfo>, Parcelable{
	public String title = "";
	public String duration = "";
	public String bitrate = "";
	public String info = "";
	public String playable = "";
	public String path = "";
	public String thumbPath = "";
	public Long lastplayed = null ;
	public int titlecolor = Color.WHITE;

	public MediaInfo(){
	}
	
	/**
	 * The directory test comes before the extension tests, so a folder named "x.mp4" still gets a
	 * directory record. The extension tests come before isFile, so a missing "a.mp4" reaches
	 * setMP4 and is marked Deleted there. Any other path that is neither a file nor an http or
	 * rtsp URL is labeled Deleted.
	 */
	public MediaInfo(String filepath) {
		File f = new File(filepath);
		this.path = filepath;

		if (f.isDirectory())
			setDir(f);
		else if (filepath.toLowerCase().endsWith(".mp4") 
				|| filepath.toLowerCase().endsWith(".3gp")
				|| filepath.toLowerCase().endsWith(".m4v")
				|| filepath.toLowerCase().endsWith(".3gpp"))
			setMP4(f);
		else if (filepath.toLowerCase().endsWith(".mp3")) {
			// The tag may be null, and setMP3 then takes the title from the file name.
			MP3Information tag = MyID3Tool.readTag(f.getPath());
			setMP3(f, tag);
		}
		else if (f.isFile())
			setOthers(f);
		else if (filepath.startsWith("http:") || filepath.startsWith("rtsp:"))
			setURL(filepath);
		else {
			title = f.getName();
			playable = "Deleted";
		}
	}
	
	/**
	 * Routes by the lowercased name: audio extensions go to MP3IndexManager, video extensions go
	 * to MP4IndexManager with no last-played time, and anything else goes to the path constructor,
	 * including directories and missing files.
	 */
	public static MediaInfo makeInfo(Context ctx, String filepath) {
		MediaInfo minfo = null;
		File f = new File(filepath);
		String filename = f.getName().toLowerCase();
		
		if (f.isFile() 
				&& (filename.endsWith(".mp3") || filename.endsWith("m4a") || 
						filename.endsWith(".wma") || filename.endsWith(".mid"))) {
			minfo = MP3IndexManager.readMP3Info(f.getPath());
		}
		else if (f.isFile() 
				&& (filename.endsWith(".mp4") || filename.endsWith(".3gp") || 
						filename.endsWith(".wmv") || filename.endsWith(".rm") || filename.endsWith(".rmvb"))){
			minfo = MP4IndexManager.readMP4Info(f.getPath(), null);
		}
		else {
			minfo = new MediaInfo(filepath);
		}
		
		return minfo;
	}
	
	/**
	 * Uses the same routing as the two-argument form, except that .rm and .rmvb fall through to
	 * the constructor and the given last-played time is passed to the MP4 reader.
	 */
	public static MediaInfo makeInfo(Context ctx, String filepath, Long lastplayed) 
	{
		MediaInfo minfo = null;
		File f = new File(filepath);
		String filename = f.getName().toLowerCase();
		
		if (f.isFile() 
				&& (filename.endsWith(".mp3") || filename.endsWith("m4a") || filename.endsWith(".wma") || filename.endsWith(".mid"))) 
		{
			minfo = MP3IndexManager.readMP3Info(f.getPath());
		}
		else if (f.isFile() 
				&&  (filename.endsWith(".mp4") || filename.endsWith(".3gp") || filename.endsWith(".wmv"))) 
		{
			minfo = MP4IndexManager.readMP4Info(f.getPath(), lastplayed);
		}
		else 
			minfo = new MediaInfo(filepath);
		
		return minfo;
	}
	
	/**
	 * The duration is stored as the raw integer text from the store, not formatted as in
	 * makeVideoInfo.
	 */
	public static MediaInfo makeAudioInfo(Cursor c) {
		MediaInfo minfo = new MediaInfo();
		minfo.path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
		minfo.duration = Integer.toString(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
		minfo.title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
		minfo.info = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		return minfo;
	}
	
	public static MediaInfo makeVideoInfo(Cursor c, String thumbPath, Long lastPlayed) {
		MediaInfo minfo = new MediaInfo();
		minfo.path = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
		minfo.title = c.getString(c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
		minfo.thumbPath = thumbPath;
		minfo.lastplayed = lastPlayed;
		 
		int duration = c.getInt(c.getColumnIndex(MediaStore.Video.Media.DURATION));
		// A zero duration from the store becomes "<unknown>" rather than a formatted zero.
		if (duration != 0) {
			minfo.duration = Tools.MSecToHMMSS(duration, duration);
		}
		else {
			minfo.duration = "<unknown>";
		}
		
		String type = c.getString(c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
		if (type == null || type.equals("")) {
			minfo.info = "<unknown>";
		} else {
			// Keeps only the MIME subtype, so "video/mp4" gives "mp4"; a type with no slash is
			// kept whole because lastIndexOf returns -1.
			minfo.info = type.substring(type.lastIndexOf('/') + 1);
		}   
		
		return minfo;
	}
	
	public static MediaInfo makeMP3Info(File f, MP3Information tag) {
		MediaInfo minfo = new MediaInfo();
		minfo.path = f.getPath();
		minfo.setMP3(f, tag);
		return minfo;
	}
	
	/**
	 * lastplayed is set here, so getRow includes it for this record.
	 */
	public static MediaInfo makeMP4Info(File f, MP4Information tag, Long lastPlayed) {
		MediaInfo minfo = new MediaInfo();
		minfo.path = f.getPath();
		minfo.lastplayed = lastPlayed;
		minfo.setMP4(f, tag);
		return minfo;
	}

	/**
	 * Directories show "<DIR>" in the duration column and a pale red title.
	 */
	private void setDir(File f) {
		title = f.getName();
		duration = "<DIR>";
		titlecolor = Color.rgb(240, 200, 200);
	}

	/**
	 * With a null tag the title is the name minus its last extension, so "song.mp3" gives "song",
	 * while ".mp3" keeps the full name because index 0 fails the > 0 test.
	 */
	private void setMP3(File f, MP3Information tag) {
		if (tag == null) {
			String filename = f.getName();
			if (filename.lastIndexOf('.') > 0)
				this.title = filename.substring(0, filename.lastIndexOf('.'));
			else
				this.title = new String(f.getName());
		} 
		else {
			// Cyan marks a real tag title and muted blue a file-name fallback.
			if (tag.hasTitle()) {
				this.title = new String(tag.getTitle());
				titlecolor = Color.CYAN;
			} else {
				this.title = f.getName();
				titlecolor = Color.rgb(140, 160, 200);
			}
			info = tag.getArtist();
			// The album, plus " - composer" when one is present, goes into the playable column.
			playable = tag.getAlbum();
			if (tag.getComposer() != null && tag.getComposer().length() > 0)
				playable += " - " + tag.getComposer();
			// The tag duration is multiplied by 1000 before formatting, so it is taken as seconds.
			duration = Tools.MSecToMMMSS(tag.getDuration() * 1000);
			// For example, a VBR file at 192 gives "VBR 192kbps".
			bitrate = ((tag.isVBR() ? "VBR " : "") + tag.getBitrate() + "kbps");
		}
	}

	private void setMP4(File f) {
		if (!f.exists()) {
			title = f.getName();
			playable = "Deleted";
		} 
		else {
			// The file is parsed again on each call, unlike the overload that takes a ready tag.
			MP4Information mp4info = LightMP4Parser.parse(f.getPath());

			String filename = f.getName();
			filename = filename.substring(0, filename.lastIndexOf('.'));
			title = filename;
			
			// The parsed duration is scaled from seconds to milliseconds.
			duration = Tools.MSecToHMMSS(mp4info.duration * 1000, mp4info.duration * 1000);
			this.bitrate = (mp4info.bitrate + "kbps");

			String filesize = parseFilesize(f.length());
			info = (mp4info.codec_v + "/" + mp4info.codec_a + " codec, " 
					+ mp4info.width + "x" + mp4info.height + " " + filesize);
			// The label comes from PlayableJudge, and getColor can later turn it into a color.
			playable = PlayableJudge.judgeMP4(f.getPath(), mp4info);
		}
	}

	private void setMP4(File f, MP4Information tag) {
		if (!f.exists()) {
			title = f.getName();
			playable = "Deleted";
		} 
		else {
			// With a null tag only the title is set, and it keeps its extension; the other columns
			// stay empty.
			if (tag == null) {
				this.title = new String(f.getName());
			} else {
				String filename = f.getName();
				filename = filename.substring(0, filename.lastIndexOf('.'));
				title = filename;
				
				if (tag.duration != 0)
					duration = Tools.MSecToHMMSS(tag.duration * 1000, tag.duration * 1000);
				else
					duration = "Unknown duration";
				this.bitrate = (tag.bitrate + "kbps");

				String filesize = parseFilesize(f.length());
				// When both codec names are empty, the info column shows only the upper-cased
				// extension, so "clip.3gp" gives "3GP".
				if (tag.codec_v.equals("") && tag.codec_a.equals("")) {
					String filepath = f.getPath();
					info = filepath.substring(filepath.lastIndexOf('.') + 1, filepath.length()).toUpperCase();
				} else {
					info = (tag.codec_v + "/" + tag.codec_a + " codec, " + tag.width + "x" + tag.height + " " + filesize);
				}
				playable = PlayableJudge.judgeMP4(f.getPath(), tag);
			}
		}
	}

	private void setOthers(File f) {
		String filename = f.getName();
		String filetype = "";

		title = filename;
		// The file size goes in the duration column and the extension in the bitrate column.
		duration = parseFilesize(f.length());
		if (filename.lastIndexOf('.') > 0) {
			title = filename.substring(0, filename.lastIndexOf('.'));
			filetype = filename.substring(filename.lastIndexOf('.') + 1);
			bitrate = (filetype);
		} 
		else
			title = filename;

		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("MP3", "Audio Only");
		hash.put("WAV", "Audio Only");
		hash.put("AAC", "Audio Only");
		hash.put("AMR", "Audio Only");
		hash.put("M4A", "Audio Only");
		hash.put("WMA", "Danger - WMA is not fully supported");
		hash.put("WMV", "Danger - WMV is not fully supported");
		hash.put("MOV", "Video Only");
		// The lookup uses the upper-cased extension, so names with no extension or an unlisted one
		// get "Unplayable - Unsupported format".
		playable = (hash.get(filetype.toUpperCase()) == null) ? "Unplayable - Unsupported format" : hash.get(filetype.toUpperCase());

	}
	
	/**
	 * Base 1024, truncated to two decimals, with a K unit below 1024 KB and M above. For example,
	 * 1536 bytes gives "1.50K", 1075 bytes "1.04K" and 3145728 bytes "3.00M".
	 */
	private String parseFilesize(long size_in_bytes) {
		float dd = (size_in_bytes / 1024.0f);
		String ret;
		if (dd < 1024.0f)
			ret = (int)dd + "." + ((dd - (int)dd) * 100 < 10 ? "0" : "") + (int)((dd - (int)dd) * 100) + "K";
		else {
			dd /= 1024.0f;
			ret = (int)dd + "." + ((dd - (int)dd) * 100 < 10 ? "0" : "") + (int)((dd - (int)dd) * 100) + "M";
		}
		
		return ret;
	}

	/**
	 * A URL record keeps the whole URL as its title and shows "URL" in the bitrate column.
	 */
	private void setURL(String url) {
		this.title = url;
		this.bitrate = "URL";
	}

	/**
	 * Column order is position, title, duration, bitrate, info, playable, color as decimal int
	 * text, last-played as long text or "" when null, then thumbPath.
	 */
	public String[] getRow(int posInDatabase) {
		if (lastplayed != null)
			return new String[] { String.valueOf(posInDatabase), title, duration,
					bitrate, info, playable, String.valueOf(titlecolor), Long.toString(lastplayed),thumbPath };
		else
			return new String[] { String.valueOf(posInDatabase), title, duration,
					bitrate, info, playable, String.valueOf(titlecolor), 	"",thumbPath };
	}
	
	/**
	 * Titles that differ only in case compare as 0.
	 */
	public int compareTo(MediaInfo another) {
		return title.toLowerCase().compareTo(another.title.toLowerCase());
	}

	public int describeContents() {
		return 0;
	}

	//寫入date流的其它APP可以從每個Parcelable的custom date把date讀回來
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor. thumbPath and
		// lastplayed are not written, so after unparceling they hold their defaults "" and null.
		dest.writeString(bitrate);
		dest.writeString(duration);
		dest.writeString(info);
		dest.writeString(path);
		dest.writeString(playable);
		dest.writeString(title);
		dest.writeInt(titlecolor);
	}

	//Parcelable.Creator是必須建立的interface，必須建立CREATOR並override兩個方法
	public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
		
		//自data stream讀取物件，再依據物件的建構方式，建立實體
		public MediaInfo createFromParcel(Parcel in) {
			return new MediaInfo(in);
		}

		public MediaInfo[] newArray(int size) {
			return new MediaInfo[size];
		}
	};

	//建構子，由data stream建立一個MediaInfo實體
	private MediaInfo(Parcel in){
		// Reads the fields in exactly the order writeToParcel wrote them.
		bitrate = in.readString();
		duration = in.readString();
		info = in.readString();
		path = in.readString();
		playable = in.readString();
		title = in.readString();     
		titlecolor= in.readInt();
	}
}
