/*
 * Edits an ID3v2.3 file built by Mp3Files through MP3Information, saves it with writeToFile and
 * reads it again with MyID3Tool.readTag. The checks cover the new values, the untouched composer
 * and the tag header's version. They also check that the audio after the tag is unchanged and that
 * a USLT frame the editor does not handle is still there.
 */
package com.valvalio.taglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MP3InformationTest {
	static final File DIR = new File("/sdcard/taglib-write-test");

	@After
	public void tearDown() {
		for (File f : DIR.listFiles())
			f.delete();
		DIR.delete();
	}

	@Test
	public void writeToFileRewritesTheTagAndKeepsTheAudio() throws Exception {
		// The USLT body is text encoding 0 (ISO-8859-1), language "eng", an empty description
		// ended by a 0 byte, then the lyrics.
		byte[] lyrics = Mp3Files.frame("USLT", Mp3Files.join(new byte[] { 0, 'e', 'n', 'g', 0 },
				"La la".getBytes(StandardCharsets.ISO_8859_1)));
		File f = Mp3Files.write(new File(DIR, "edit.mp3"), "Title", "Artist", "Album", "Composer", "3/12",
				"A comment", lyrics);
		MP3Information info = MyID3Tool.readTag(f.getPath());
		info.setTitle("Ça va 東京");
		info.setArtist("New Artist");
		info.setAlbum(" ");
		info.setNowtrack("5");
		info.setTotaltrack("9");
		info.setComment("New comment ");
		info.writeToFile();

		info = MyID3Tool.readTag(f.getPath());
		assertEquals("Ça va 東京", info.getTitle());
		assertEquals("New Artist", info.getArtist());
		assertEquals("", info.getAlbum());
		assertEquals("Composer", info.getComposer());
		assertEquals("5", info.getNowtrack());
		assertEquals("9", info.getTotaltrack());
		assertEquals("New comment\n", info.getComment());

		byte[] bytes = Files.readAllBytes(f.toPath());
		assertEquals(3, bytes[3]);
		// The tag size is syncsafe, with 7 bits in each byte, and it leaves out the 10-byte
		// header: bytes 00 00 02 01 give 2<<7|1 = 257, so the audio starts at 267.
		int tagEnd = 10 + (bytes[6] << 21 | bytes[7] << 14 | bytes[8] << 7 | bytes[9]);
		assertArrayEquals(Mp3Files.audio(), Arrays.copyOfRange(bytes, tagEnd, bytes.length));
		// frames the tag editor does not know are kept
		assertTrue(new String(bytes, 0, tagEnd, StandardCharsets.ISO_8859_1)
				.contains(new String(lyrics, StandardCharsets.ISO_8859_1)));
	}
}
