package com.valvalio.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class MyID3ToolTest {
	static final File DIR = new File("/sdcard/taglib-test");

	@After
	public void tearDown() {
		for (File f : DIR.listFiles())
			f.delete();
		DIR.delete();
	}

	@Test
	public void readTagGivesTheId3v23ValuesBitrateAndDuration() throws Exception {
		File f = Mp3Files.write(new File(DIR, "song.mp3"), "Title", "Artist", "Album", "Composer", "3/12",
				"A comment");
		MP3Information info = MyID3Tool.readTag(f.getPath());
		assertTrue(info.hasTitle());
		assertEquals("Title", info.getTitle());
		assertEquals("Artist", info.getArtist());
		assertEquals("Album", info.getAlbum());
		assertEquals("Composer", info.getComposer());
		assertEquals("3", info.getNowtrack());
		assertEquals("12", info.getTotaltrack());
		assertEquals("A comment\n", info.getComment());
		assertEquals(128, info.getBitrate());
		assertFalse(info.isVBR());
		// no TLEN: size / 128 / kbps, plus 6 for constant bitrate
		assertEquals(f.length() / 128 / 128 + 6, info.getDuration());
	}

	@Test
	public void readTagReadsId3v24Utf8TextAndTakesTheDurationFromTlen() throws Exception {
		byte[] title = Mp3Files.join(new byte[] { 3 }, "Café".getBytes(StandardCharsets.UTF_8));
		File f = Mp3Files.writeRaw(new File(DIR, "v24.MP3"),
				Mp3Files.tag(4, Mp3Files.frame("TIT2", title), Mp3Files.frame("TLEN", "\u0000215000".getBytes())),
				Mp3Files.audio());
		MP3Information info = MyID3Tool.readTag(f.getPath());
		assertEquals("Café", info.getTitle());
		assertEquals(215, info.getDuration());
	}

	@Test
	public void parseGivesTheTagsTexts() throws Exception {
		File f = Mp3Files.write(new File(DIR, "parsed.mp3"), "Title", "Artist", "Album", null, null, null);
		ID3Tag_backup tag = new MyID3Tool().parse(f.getPath());
		assertEquals("Title", tag.getTitle());
		assertEquals("Artist", tag.getArtist());
		assertEquals("Album", tag.getAlbum());
	}

	@Test
	public void readTagFallsBackToId3v1() throws Exception {
		File f = Mp3Files.writeRaw(new File(DIR, "v1.mp3"), Mp3Files.audio(),
				Mp3Files.v1Tag("Old Title", "Old Artist", "Old Album", "Old comment", 7));
		MP3Information info = MyID3Tool.readTag(f.getPath());
		assertEquals("Old Title", info.getTitle());
		assertEquals("Old Artist", info.getArtist());
		assertEquals("Old Album", info.getAlbum());
		assertEquals("Old comment\n", info.getComment());
		assertEquals("7", info.getNowtrack());
		assertEquals(128, info.getBitrate());
	}

	@Test
	public void untaggedFileIsTitledByItsName() throws Exception {
		File f = Mp3Files.writeRaw(new File(DIR, "bare.mp3"), Mp3Files.audio());
		MP3Information info = MyID3Tool.readTag(f.getPath());
		assertFalse(info.hasTitle());
		assertEquals("bare.mp3", info.getTitle());
		assertEquals("", info.getArtist());
		assertEquals("", info.getNowtrack());
	}

	@Test
	public void readTagGivesNullForAWav() throws Exception {
		File f = Mp3Files.write(new File(DIR, "sound.wav"), "Title", null, null, null, null, null);
		assertNull(MyID3Tool.readTag(f.getPath()));
	}

	@Test
	public void layerTwoTakesTheLayerTwoBitrateColumn() throws Exception {
		// FF FD: MPEG-1 Layer II; bitrate index 9 is 160 kbit/s in Layer II (288 in Layer I)
		File f = Mp3Files.writeRaw(new File(DIR, "layer2.mp3"), new byte[] { (byte) 0xff, (byte) 0xfd, (byte) 0x90, 0 },
				new byte[Mp3Files.FRAME_LENGTH]);
		assertEquals(160, MP3HeaderParser.getBitrate(f.getPath()));
	}

	/** An MPEG-1 Layer III 128 kbit/s 44.1 kHz stereo frame header with marker and fields after the side information. */
	static File vbrFile(String name, String marker, byte[] fields, int length) throws Exception {
		byte[] b = new byte[length];
		ByteBuffer.wrap(b).putInt(0xFFFB9000).position(36).put(marker.getBytes()).put(fields);
		return Mp3Files.writeRaw(new File(DIR, name), b);
	}

	@Test
	public void freeFormatBitrateGives9999() throws Exception {
		// FF FB 04: bitrate field 0 (free format), 48 kHz
		File f = Mp3Files.writeRaw(new File(DIR, "free.mp3"), new byte[] { (byte) 0xff, (byte) 0xfb, 4, 0 },
				new byte[Mp3Files.FRAME_LENGTH]);
		MP3Information info = MyID3Tool.readTag(f.getPath());
		assertEquals(9999, info.getBitrate());
		assertFalse(info.isVBR());
	}

	@Test
	public void xingFileUnderOneSecondIsVbr() throws Exception {
		// 10 frames of 1152 samples at 44.1 kHz: 0.26 s
		File f = vbrFile("short.mp3", "Xing", new byte[] { 0, 0, 0, 1, 0, 0, 0, 10 }, 4000);
		MP3Information info = MyID3Tool.readTag(f.getPath());
		assertTrue(info.isVBR());
		assertEquals(4000 * 8 / 1024, info.getBitrate());
	}

	@Test
	public void vbriBitrateComesFromItsFrameCount() throws Exception {
		// version 1, delay, quality 75, 41700 bytes, 100 frames (2 s), 100 table entries, scale 1
		File f = vbrFile("vbri.mp3", "VBRI", new byte[] { 0, 1, 3, (byte) 0xe8, 0, 75, 0, 0, (byte) 0xa2, (byte) 0xe4,
				0, 0, 0, 100, 0, 100, 0, 1 }, 41700);
		assertEquals(-(41700 * 8 / 2 / 1024), MP3HeaderParser.getBitrate(f.getPath()));
	}
}
