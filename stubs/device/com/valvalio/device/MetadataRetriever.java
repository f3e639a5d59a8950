// Stands in for the phone's MediaMetadataRetriever where Robolectric's gives no frame and no embedded picture: a
// video's frame (there is no video decoder here: a plain picture of the movie's size in one colour) and the picture
// of an MP3's ID3v2 APIC frame, read from the file. robolectric.properties names it for the tests and the start.
package com.valvalio.device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import com.valvalio.lp4parser.LightMP4Parser;
import com.valvalio.lp4parser.MP4Information;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class MetadataRetriever extends ShadowMediaMetadataRetriever {
	private File file;

	@Implementation
	protected void setDataSource(String path) {
		super.setDataSource(path);
		file = Device.file(path);
	}

	/** A picture of the movie's width and height from its track header in one colour; null for no video track. */
	@Implementation
	protected Bitmap getFrameAtTime() {
		MP4Information mp4 = LightMP4Parser.parse(file.getPath());
		if (mp4.width <= 0 || mp4.height <= 0)
			return null;
		// Every frame asked for is this one flat colour at any time, unlike Android, which decodes
		// the video's actual frame.
		Bitmap frame = Bitmap.createBitmap(mp4.width, mp4.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0xff336699);
		return frame;
	}

	/** The picture data of the first APIC frame of the file's ID3v2.3/2.4 tag, or null. */
	@Implementation
	protected byte[] getEmbeddedPicture() {
		try {
			MusicMetadataSet tag = new MyID3().read(file);
			if (tag == null)
				return null;
			// Only an MP3's ID3v2 APIC picture is found, unlike Android, which also returns cover
			// art embedded in MP4 files.
			for (byte[] f : tag.otherFrames) {
				if (!new String(f, 0, 4, StandardCharsets.ISO_8859_1).equals("APIC"))
					continue;
				// after the frame's 10-byte header: text encoding, MIME type ending in 0, picture type, description
				// ending in a zero character (two bytes in UTF-16), picture data
				int p = 11;
				while (f[p] != 0)
					p++;
				p += 2;
				if (f[10] == 1 || f[10] == 2) {
					while (f[p] != 0 || f[p + 1] != 0)
						p += 2;
					p += 2;
				} else {
					while (f[p] != 0)
						p++;
					p++;
				}
				return Arrays.copyOfRange(f, p, f.length);
			}
		} catch (Exception e) {
			// no readable tag
		}
		return null;
	}
}
