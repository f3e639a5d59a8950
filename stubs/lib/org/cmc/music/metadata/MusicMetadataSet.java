// Stand-in for org.cmc.music.metadata.MusicMetadataSet of the MyID3 library: what was read from a
// file's tags, as one set of values, and the ID3v2 frames it does not interpret (kept on update).
package org.cmc.music.metadata;

import java.util.ArrayList;
import java.util.List;

public class MusicMetadataSet {
	private final IMusicMetadata simplified;
	/** Whole ID3v2.3 frames (header and body) to write back unchanged. */
	public final List<byte[]> otherFrames = new ArrayList<byte[]>();

	public MusicMetadataSet(IMusicMetadata simplified) {
		this.simplified = simplified;
	}

	public IMusicMetadata getSimplified() {
		return simplified;
	}
}
