/*
 * Builds small MP4 files box by box in a temporary folder and checks what LightMP4Parser reads
 * from them. It covers codecs, duration, frame size and bitrate, zeros when there is no moov, and
 * a moov placed after an mdat whose size needs all 32 bits.
 */
package com.valvalio.lp4parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LightMP4ParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A box is a big-endian 4-byte size that counts its own 8-byte header, then the 4-letter type,
	 * then the parts. For example, a 16-byte payload gives size 24.
	 */
	static byte[] box(String type, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size = 8;
		for (byte[] p : parts) size += p.length;
		out.writeBytes(ByteBuffer.allocate(4).putInt(size).array());
		out.writeBytes(type.getBytes());
		for (byte[] p : parts) out.writeBytes(p);
		return out.toByteArray();
	}

	static byte[] trak(String handler, String codec, int width, int height) {
		ByteBuffer tkhd = ByteBuffer.allocate(84);
		// Width and height sit at payload offsets 76 and 80, the tkhd fields, as 16.16 fixed
		// point, hence the shift by 16.
		tkhd.putInt(76, width << 16).putInt(80, height << 16);
		ByteBuffer hdlr = ByteBuffer.allocate(25);
		hdlr.position(8);
		hdlr.put(handler.getBytes());
		ByteBuffer stsd = ByteBuffer.allocate(24);
		// An entry count of 1 sits at offset 4, then one 16-byte sample entry whose type, the
		// codec, is at offset 12.
		stsd.putInt(4, 1).putInt(8, 16).position(12);
		stsd.put(codec.getBytes());
		return box("trak", box("tkhd", tkhd.array()),
				box("mdia", box("hdlr", hdlr.array()),
						box("minf", box("stbl", box("stsd", stsd.array())))));
	}

	/** An MP4 of boxes: ftyp, moov (mvhd, a video and a sound trak), mdat of mdatBytes. */
	public static void writeMp4(File f, int seconds, int width, int height, int mdatBytes) throws IOException {
		ByteBuffer mvhd = ByteBuffer.allocate(100);
		// Timescale 600 goes at offset 12 and duration seconds × 600 at 16, so 10 seconds is 6000
		// ticks.
		mvhd.putInt(12, 600).putInt(16, seconds * 600);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(box("ftyp", "isom".getBytes(), new byte[4]));
			out.write(box("moov", box("mvhd", mvhd.array()), trak("vide", "avc1", width, height),
					trak("soun", "mp4a", 0, 0)));
			// mdatBytes includes the 8-byte header, so it must be at least 8.
			out.write(box("mdat", new byte[mdatBytes - 8]));
		}
	}

	@Test
	public void parsesCodecsDurationSizeAndBitrate() throws IOException {
		File f = tmp.newFile("clip.mp4");
		writeMp4(f, 10, 320, 240, 128000);
		MP4Information info = LightMP4Parser.parse(f.getPath());
		assertEquals("avc1", info.codec_v);
		assertEquals("mp4a", info.codec_a);
		assertEquals(10, info.duration);
		assertEquals(320, info.width);
		assertEquals(240, info.height);
		// 128000 mdat bytes over 10 s are 102400 bits per second, which is 100 when divided by
		// 1024.
		assertEquals(100, info.bitrate);
	}

	@Test
	public void fileWithoutMoovGivesZeros() throws IOException {
		File f = tmp.newFile("empty.mp4");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(box("ftyp", "isom".getBytes(), new byte[4]));
			out.write(box("mdat", new byte[100]));
		}
		MP4Information info = LightMP4Parser.parse(f.getPath());
		assertEquals("", info.codec_v);
		assertEquals("", info.codec_a);
		assertEquals(0, info.duration);
		assertEquals(0, info.width);
		assertEquals(0, info.bitrate);
	}

	@Test
	public void readsTheMoovAfterAnMdatOf2GiB() throws IOException {
		File f = tmp.newFile("big.mp4");
		writeMp4(f, 10, 320, 240, 8);
		// With an empty 8-byte mdat last, the bytes after the 16-byte ftyp and before that mdat
		// are exactly the moov.
		byte[] moov = Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 16, (int) f.length() - 8);
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			// ftyp, an mdat of 2 GiB + 16 bytes (a sparse file), then the moov
			out.seek(16);
			out.writeInt(0x80000010);
			out.write("mdat".getBytes());
			// The long literal keeps the sum from overflowing int; 0x80000010 read as a signed int
			// is negative.
			out.seek(16 + 0x80000010L);
			out.write(moov);
		}
		MP4Information info = LightMP4Parser.parse(f.getPath());
		assertEquals("avc1", info.codec_v);
		assertEquals(10, info.duration);
		assertEquals(320, info.width);
	}
}
