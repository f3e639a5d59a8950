// Stand-in for org.cmc.music.metadata.IMusicMetadata of the MyID3 library: the tag values of a song.
package org.cmc.music.metadata;

import java.util.List;

public interface IMusicMetadata {
	String getSongTitle();
	String getArtist();
	String getAlbum();
	String getComposer();
	/** Strings; never null. */
	List getComments();
	Number getDurationSeconds();
	Number getTrackNumberNumeric();
	Number getTrackCount();

	void setSongTitle(String value);
	void setArtist(String value);
	void setAlbum(String value);
	void setComposer(String value);
	void setTrackNumberNumeric(Number value);
	void setTrackCount(Number value);
	void setComments(List value);
}
