/*
 * Gathers one MP3's editable tag values and playback figures into plain fields so a caller can
 * read, change and save them. The metadata constructor fills them from the simplified view of a
 * MusicMetadataSet and asks MP3HeaderParser for the bitrate. writeToFile copies the fields back
 * into that same view and has MyID3 update the file. Objects from the field-wise constructor have
 * no set or view, so they can't be written.
 */
package com.valvalio.taglib;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MP3Information {
	private String path;
	private String title;
	private String artist;
	private String album;
	private String composer;
	private String comment;
	private boolean vbr;
	private int bitrate;
	private int duration;
	private int nowtrack;
	private int totaltrack;
	/**
	 * True only when the tag held a song title; otherwise title holds the file name.
	 */
	private boolean hasTitle;
	private String thumb;
	/**
	 * Kept so writeToFile can pass the original set to MyID3.update alongside the edited view.
	 */
	private MusicMetadataSet src_set; 
	private IMusicMetadata meta;
	
	public MP3Information(String path, String title, String artist, String album, String composer, String comment, boolean vbr, int bitrate, int duration, int nowtrack, int totaltrack, boolean hasTitle, String thumb) {
		this.path = path;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.composer = composer;
		this.comment = comment;
		this.vbr = vbr;
		this.bitrate = bitrate;
		this.duration = duration;
		this.nowtrack = nowtrack;
		this.totaltrack = totaltrack;
		this.hasTitle = hasTitle;
		this.thumb = thumb;
	}
	
	public MP3Information(MusicMetadataSet src_set, String filepath) {
		this.src_set = src_set;
		this.meta = src_set.getSimplified();
		this.path = filepath;
    	
    	// title
    	if (meta.getSongTitle() == null) {
    		this.hasTitle = false;
    		this.title = path.substring( path.lastIndexOf("/") + 1 );
    	} else {
    		this.hasTitle = true;
    		this.title = meta.getSongTitle();
    	}
    	
    	// artist
    	this.artist = meta.getArtist() == null ? "" : meta.getArtist();
    	
    	// album
    	this.album = meta.getAlbum() == null ? "" : meta.getAlbum();
    	
    	// composer
   		this.composer = meta.getComposer() == null ? "" : meta.getComposer();
    	
    	// comment
    	if (meta.getComments().size() > 0) {
			// Each comment is followed by a newline, so comments "a" and "b" give "a\nb\n".
			// writeToFile's trim removes the final newline.
			this.comment = "";
    		for (String c : (List<String>) meta.getComments()) {
    			this.comment += c + "\n";
    		}
    	} else {
    		this.comment = "";
    	}
    	
    	// bit rate
    	this.bitrate = MP3HeaderParser.getBitrate(this.path);	// <0: vbr; >=0: 恒定比特率
    	// The parser marks a frame-count average with a negative value, so the sign becomes the
    	// vbr flag and the magnitude the bitrate.
    	if (this.bitrate < 0) {	// 是 vbr
    		this.vbr = true;
    		this.bitrate = -this.bitrate;
    	} else {
    		this.vbr = false;
    	}
    	
    	// duration
    	if (meta.getDurationSeconds() == null) {
    		// Bytes / 128 gives kilobits, and dividing by kbit/s gives seconds. For example,
    		// 4,000,000 bytes at 128 gives 31250 / 128 = 244, plus 6 when not vbr, for 250.
    		this.duration = (int) (( new File(this.path) ).length() / 128 / this.bitrate + (this.vbr ? 0 : 6));
    	} else {
    		this.duration = meta.getDurationSeconds().intValue();
    	}
    	
    	// track
    	this.nowtrack = meta.getTrackNumberNumeric() == null ? 0 : meta.getTrackNumberNumeric().intValue();
    	this.totaltrack = meta.getTrackCount() == null ? 0 : meta.getTrackCount().intValue();
	}
	
	public void writeToFile() {
		meta.setSongTitle(this.title);
		meta.setArtist(this.artist);
		meta.setAlbum(this.album);
		meta.setComposer(this.composer);
		meta.setTrackNumberNumeric(this.nowtrack);
		meta.setTrackCount(this.totaltrack);
		Vector<String> cc = new Vector<String>();
		// All comments are saved as one entry, so several comments read in come back joined by
		// newlines.
		cc.add(this.comment == null ? "" : this.comment.trim());
		meta.setComments(cc);
		
		try {
			File src = new File(this.path);
			MyID3 my = new MyID3();
			// Failures are only printed, so the caller gets no sign that the write failed.
			my.update(src, this.src_set, meta);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ID3WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean hasTitle() {
		return this.hasTitle;
	}
	
	public String getShortFilename() {
		String ret = (new File(this.path)).getName();
		// Cuts at the last dot: "song.mp3" gives "song", a name with no dot stays whole, and
		// ".hidden" gives "".
		return ret.substring(0, ret.lastIndexOf('.') >= 0 ? ret.lastIndexOf('.') : ret.length());
	}
	
    public String getPath() {
    	return this.path;
    }
    
    public void setPath(String path) {
    	this.path = path;
    }
    
    public String getTitle() {
    	return this.title;
    }
    
    public void setTitle(String title) {
    	// The argument must not be null, since trim is called on it. Whitespace-only text is
    	// stored as null, and setArtist, setAlbum, setComposer and setComment follow the same
    	// rule.
    	this.title = title.trim().equals("") ? null : title;
    }
    
    public String getArtist() {
    	return this.artist;
    }
    
    public void setArtist(String artist) {
    	this.artist = artist.trim().equals("") ? null : artist;
    }
    
    public String getAlbum() {
    	return this.album;
    }
    
    public void setAlbum(String album) {
    	this.album = album.trim().equals("") ? null : album;
    }
    
    public String getComposer() {
    	return this.composer;
    }
    
    public void setComposer(String composer) {
    	this.composer = composer.trim().equals("") ? null : composer;
    }
    
    public String getComment() {
    	return this.comment;
    }
    
    public void setComment(String comment) {
    	this.comment = comment.trim().equals("") ? null : comment;
    }
    
    public int getBitrate() {
    	return this.bitrate;
    }
    
    public void setBitrate(int bitrate) {
    	this.bitrate = bitrate;
    }
    
    public boolean isVBR() {
    	return this.vbr;
    }
    
    public int getDuration() {
    	return this.duration;
    }
    
    public void setDuration(int duration) {
    	this.duration = duration;
    }
    
    public String getNowtrack() {
    	// Zero, which the constructor uses when the tag has no track number, shows as an empty
    	// string.
    	return this.nowtrack == 0 ? "" : String.valueOf(this.nowtrack);
    }
    
    public void setNowtrack(String nowtrack) {
    	// Empty or non-numeric text leaves the current number unchanged, so an empty field can't
    	// reset it to 0.
    	if (nowtrack.length() > 0) {
	    	try {
	    		this.nowtrack = Integer.parseInt(nowtrack);
	    	} catch (NumberFormatException e) {
	    		;
	    	}
    	}
    }
    
    public String getTotaltrack() {
    	return this.totaltrack == 0 ? "" : String.valueOf(this.totaltrack);
    }
    
    public void setTotaltrack(String totaltrack) {
    	if (totaltrack.length() > 0) {
    		try {
    			this.totaltrack = Integer.parseInt(totaltrack);
    		} catch (NumberFormatException e) {
    			;
    		}
    	}
    }
    
    public String getThumb() {
    	return this.thumb;
    }
    
    public void setThumb(String thumb) {
    	this.thumb = thumb;
    }
	
}
