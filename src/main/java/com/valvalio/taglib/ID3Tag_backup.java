/*
 * Holds one track's title, artist, album, comment and track number as raw bytes, next to a path
 * and a duration string. The String setters encode through the charset named by encoding and the
 * getters decode with it, so setEncoding belongs before both. Changing the encoding later makes
 * bytes stored earlier decode under the new charset.
 */
package com.valvalio.taglib;

import java.nio.charset.Charset;

public class ID3Tag_backup {
	private String path = "";
	private byte[] title;
	private byte[] artist;
	private byte[] album;
	private byte[] comment;
	private byte[] track;
	private String duration;
	
	/**
	 * The String setters encode and every getter decodes with this field, so bytes given to the
	 * byte[] setters must be in whatever charset this names.
	 */
	private String encoding = "Unicode";
	
	public ID3Tag_backup(String path) {
		this.path = path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * A null argument keeps the old value. An unknown charset name makes Charset.forName throw
	 * here.
	 */
	public void setTitle(String title) {
		if (title != null) {	// 判断是否存在
			this.title = title.getBytes(Charset.forName(this.encoding));
		}
	}
	
	/**
	 * Stores the array reference as given, null included.
	 */
	public void setTitle(byte[] title) {
		this.title = title;
	}
	
	public void setArtist(byte[] artist) {
		this.artist = artist;
	}
	
	public void setAlbum(byte[] album) {
		this.album = album;
	}
	
	public void setComment(byte[] comment) {
		this.comment = comment;
	}
	
	public void setTrack(byte[] track) {
		this.track = track;
	}
	
	public void setArtist(String artist) {
		if (artist != null) {
			this.artist = artist.getBytes(Charset.forName(this.encoding));
		}
	}
	
	public void setAlbum(String album) {
		if (album != null) {
			this.album = album.getBytes(Charset.forName(this.encoding));
		}
	}
	
	public void setComment(String comment) {
		if (comment != null) {
			this.comment = comment.getBytes(Charset.forName(this.encoding));
		}
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public void setTrack(String track) {
		if (track != null) {
			this.track = track.getBytes(Charset.forName(this.encoding));
		}
	}
	
	public String getPath() {
		return this.path;
	}
	
	public String getTitle() {
		// With no title bytes the title falls back to the path after its last '/', e.g.
		// "/sdcard/a.mp3" gives "a.mp3". A path with no '/' comes back whole, since lastIndexOf
		// gives -1 and substring starts at 0.
		String str = "";
		if (this.title == null) {
			str = this.path.substring( this.path.lastIndexOf('/') + 1 );
		} else {
			try {
				// A decoding failure is only printed, and the empty string is returned.
				str = new String(this.title, this.encoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		                              
		return str;
	}
	
	public String getArtist() {
		// Missing bytes give an empty string rather than null.
		String str = "";
		if (this.artist == null) {
			;
		} else {
			try {
				str = new String(this.artist, this.encoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return str;
	}
	
	public String getAlbum() {
		String str = "";
		if (this.album == null) {
			;
		} else {
			try {
				str = new String(this.album, this.encoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return str;
	}
	
	public String getComment() {
		String str = "";
		if (this.comment == null) {
			;
		} else {
			try {
				str = new String(this.comment, this.encoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return str;
	}
	
	public String getDuration() {
		return this.duration;
	}
	
	public String getTrack() {
		String str = "";
		// There is no null check here: a null track makes the String constructor throw, and the
		// catch returns the empty string.
		try {
			str = new String(this.track, this.encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return str;
	}
	
	public void setEncoding(String encode) {
		// The name isn't checked here. A bad one shows up later as exceptions in the String
		// setters, while the getters catch theirs and return "".
		this.encoding = encode;
	}
	
	public String getEncoding() {
		return this.encoding;
	}
}
