// Part of the stand-in for the MyID3 library (org.cmc.music): the values behind IMusicMetadata.
package org.cmc.music.metadata;

import java.util.ArrayList;
import java.util.List;

public class MusicMetadata implements IMusicMetadata {
	private String title, artist, album, composer;
	private List comments = new ArrayList();
	private Number duration, track, count;

	public String getSongTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getComposer() { return composer; }
	public List getComments() { return comments; }
	public Number getDurationSeconds() { return duration; }
	public Number getTrackNumberNumeric() { return track; }
	public Number getTrackCount() { return count; }

	public void setSongTitle(String value) { title = value; }
	public void setArtist(String value) { artist = value; }
	public void setAlbum(String value) { album = value; }
	public void setComposer(String value) { composer = value; }
	public void setTrackNumberNumeric(Number value) { track = value; }
	public void setTrackCount(Number value) { count = value; }
	public void setComments(List value) { comments = value == null ? new ArrayList() : value; }
	public void setDurationSeconds(Number value) { duration = value; }
}
