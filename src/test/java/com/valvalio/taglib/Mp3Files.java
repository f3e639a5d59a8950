/*
 * Builds MP3 files for tests byte by byte. Each builder returns a byte array: a frame, a tag, an
 * ID3v1.1 trailer or silent MPEG audio. join concatenates them and writeRaw puts the result on
 * disk. write covers the common case: an ID3v2.3 tag of text frames plus any raw frames, followed
 * by audio().
 */
package com.valvalio.taglib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Writes test MP3 files: an ID3 tag, then MPEG-1 Layer III 128 kbit/s 44.1 kHz frames. */
public class Mp3Files {
	/**
	 * 144 * 128000 / 44100 = 417.96, so a Layer III frame at 128 kbit/s and 44.1 kHz without
	 * padding is 417 bytes long.
	 */
	public static final int FRAME_LENGTH = 417;
	public static final int FRAMES = 8;

	/**
	 * Writes an ID3v2.3 tag with the given values (null leaves a frame out; comment as COMM,
	 * language "eng", empty description), then the extra raw frames (see {@link #frame}), then
	 * the audio. Returns the file.
	 */
	public static File write(File f, String title, String artist, String album, String composer, String track,
			String comment, byte[]... extraFrames) throws IOException {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String[][] texts = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album }, { "TCOM", composer },
				{ "TRCK", track } };
		for (String[] t : texts)
			if (t[1] != null)
				frames.writeBytes(frame(t[0], join(new byte[1], t[1].getBytes(StandardCharsets.ISO_8859_1))));
		if (comment != null)
			frames.writeBytes(frame("COMM", join(new byte[] { 0, 'e', 'n', 'g', 0 },
					comment.getBytes(StandardCharsets.ISO_8859_1))));
		for (byte[] e : extraFrames)
			frames.writeBytes(e);
		return writeRaw(f, tag(3, frames.toByteArray()), audio());
	}

	/** An ID3v2 frame (version 2.3 layout; also 2.4 for bodies under 128 bytes): id, size, flags 0, body. */
	public static byte[] frame(String id, byte[] body) {
		// The id must be four characters to fill the 10-byte header. The size is a plain
		// big-endian int; a 2.4 reader decodes it as syncsafe, which gives the same number only
		// while every byte stays under 0x80.
		return ByteBuffer.allocate(10 + body.length).put(id.getBytes(StandardCharsets.ISO_8859_1)).putInt(body.length)
				.putShort((short) 0).put(body).array();
	}

	/** An APIC frame: the JPEG picture as front cover, with no description. */
	public static byte[] apic(byte[] jpeg) {
		// Body: encoding 0, the MIME type and its 0, picture type 3, the empty description's 0,
		// then the image.
		return frame("APIC", join(new byte[1], "image/jpeg".getBytes(StandardCharsets.ISO_8859_1), new byte[] { 0, 3, 0 }, jpeg));
	}

	/** An ID3v2 tag of the given major version (3 or 4) holding the frames. */
	public static byte[] tag(int major, byte[]... frames) {
		byte[] body = join(frames);
		int n = body.length;
		// The size counts only the frames and is written syncsafe, 7 bits per byte from bit 21
		// down: 300 frame bytes give 00 00 02 2C.
		return join(new byte[] { 'I', 'D', '3', (byte) major, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f),
				(byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) }, body);
	}

	/** FRAMES MPEG frames: header FF FB 90 00, zeros to FRAME_LENGTH. */
	public static byte[] audio() {
		ByteBuffer b = ByteBuffer.allocate(FRAMES * FRAME_LENGTH);
		for (int i = 0; i < FRAMES; i++)
			b.putInt(i * FRAME_LENGTH, 0xFFFB9000);
		return b.array();
	}

	/** An ID3v1.1 tag (128 bytes): title, artist, album, comment, track. */
	public static byte[] v1Tag(String title, String artist, String album, String comment, int track) {
		ByteBuffer b = ByteBuffer.allocate(128).put("TAG".getBytes());
		String[] fields = { title, artist, album, "", comment };
		int[] at = { 3, 33, 63, 93, 97 };
		for (int i = 0; i < fields.length; i++)
			b.put(at[i], fields[i].getBytes(StandardCharsets.ISO_8859_1));
		return b.put(126, (byte) track).put(127, (byte) 255).array();
	}

	public static File writeRaw(File f, byte[]... parts) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(join(parts));
		}
		return f;
	}

	public static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}
}
