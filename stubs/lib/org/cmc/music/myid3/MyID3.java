// Stand-in for org.cmc.music.myid3.MyID3 of the MyID3 library: reads the ID3v2.3/2.4 tag of an MP3
// (falling back to an ID3v1 tag at its end) and writes a new ID3v2.3 tag in place of the old one.
package org.cmc.music.myid3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

public class MyID3 {
	private static final Charset[] CHARSETS = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
			StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };

	/** Returns null when the file does not exist or its name does not end in ".mp3". */
	public MusicMetadataSet read(File file) throws IOException, ID3ReadException {
		if (!file.exists() || !file.getName().toLowerCase().endsWith(".mp3"))
			return null;
		MusicMetadata meta = new MusicMetadata();
		MusicMetadataSet set = new MusicMetadataSet(meta);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			int[] h = header(raf);
			if (h != null && (h[0] == 3 || h[0] == 4)) {
				byte[] tag = new byte[h[2]];
				raf.readFully(tag);
				readFrames(tag, h[0], h[1], set, meta);
			}
			if (raf.length() >= 128) {
				byte[] v1 = new byte[128];
				raf.seek(raf.length() - 128);
				raf.readFully(v1);
				if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G')
					readV1(v1, meta);
			}
		} finally {
			raf.close();
		}
		return set;
	}

	public void update(File file, MusicMetadataSet set, IMusicMetadata values) throws IOException, ID3WriteException {
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		textFrame(tag, "TIT2", values.getSongTitle());
		textFrame(tag, "TPE1", values.getArtist());
		textFrame(tag, "TALB", values.getAlbum());
		textFrame(tag, "TCOM", values.getComposer());
		Number track = values.getTrackNumberNumeric(), count = values.getTrackCount();
		if (track != null)
			textFrame(tag, "TRCK", track.intValue() + (count == null ? "" : "/" + count.intValue()));
		for (Object c : values.getComments()) {
			if (c == null || c.toString().length() == 0)
				continue;
			int enc = encoding(c.toString());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(enc);
			body.write("eng".getBytes(StandardCharsets.ISO_8859_1));
			body.write(new byte[enc == 0 ? 1 : 2]);
			body.write(c.toString().getBytes(CHARSETS[enc]));
			tag.write(frame("COMM", body.toByteArray()));
		}
		for (byte[] f : set.otherFrames)
			tag.write(f);

		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			int[] h = header(raf);
			long audioStart = h == null ? 0 : 10 + h[2] + ((h[1] & 0x10) != 0 ? 10 : 0);
			byte[] audio = new byte[(int) (raf.length() - audioStart)];
			raf.seek(audioStart);
			raf.readFully(audio);
			int size = tag.size();
			raf.seek(0);
			raf.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
					(byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) });
			raf.write(tag.toByteArray());
			raf.write(audio);
			raf.setLength(raf.getFilePointer());
		} finally {
			raf.close();
		}
	}

	/** {major version, flags, tag size} of the ID3v2 header at the start, or null; leaves the file after it. */
	private static int[] header(RandomAccessFile raf) throws IOException {
		byte[] h = new byte[10];
		raf.seek(0);
		if (raf.read(h) != 10 || h[0] != 'I' || h[1] != 'D' || h[2] != '3')
			return null;
		return new int[] { h[3], h[5] & 0xff, syncsafe(h, 6) };
	}

	private static void readFrames(byte[] tag, int major, int flags, MusicMetadataSet set, MusicMetadata meta) {
		if (major == 3 && (flags & 0x80) != 0)
			tag = resync(tag);
		int pos = 0;
		if ((flags & 0x40) != 0)
			pos = major == 3 ? ByteBuffer.wrap(tag).getInt() + 4 : syncsafe(tag, 0);
		List comments = new ArrayList();
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
			int size = major == 4 ? syncsafe(tag, pos + 4) : ByteBuffer.wrap(tag, pos + 4, 4).getInt();
			int frameFlags = tag[pos + 9] & 0xff;
			int start = pos + 10;
			pos = start + size;
			if (size < 0 || pos > tag.length)
				break;
			byte[] body = Arrays.copyOfRange(tag, start, pos);
			if (major == 4) {
				// grouped, compressed or encrypted frames are not read
				if ((frameFlags & 0x4c) != 0)
					continue;
				if ((frameFlags & 0x02) != 0)
					body = resync(body);
				if ((frameFlags & 0x01) != 0)
					body = Arrays.copyOfRange(body, 4, body.length);
			} else if ((frameFlags & 0xe0) != 0) {
				continue;
			}
			if (body.length == 0)
				continue;
			if (id.equals("TIT2")) {
				meta.setSongTitle(text(body, 1, body[0]));
			} else if (id.equals("TPE1")) {
				meta.setArtist(text(body, 1, body[0]));
			} else if (id.equals("TALB")) {
				meta.setAlbum(text(body, 1, body[0]));
			} else if (id.equals("TCOM")) {
				meta.setComposer(text(body, 1, body[0]));
			} else if (id.equals("TRCK")) {
				String[] n = text(body, 1, body[0]).split("/");
				meta.setTrackNumberNumeric(number(n[0]));
				if (n.length > 1)
					meta.setTrackCount(number(n[1]));
			} else if (id.equals("COMM")) {
				// encoding, language (3 bytes), description ending in a zero character, text
				int enc = body[0], p = 4;
				if (enc == 1 || enc == 2) {
					while (p + 1 < body.length && (body[p] != 0 || body[p + 1] != 0))
						p += 2;
					p += 2;
				} else {
					while (p < body.length && body[p] != 0)
						p++;
					p++;
				}
				comments.add(p < body.length ? text(body, p, enc) : "");
			} else {
				if (id.equals("TLEN")) {
					Integer ms = number(text(body, 1, body[0]));
					meta.setDurationSeconds(ms == null ? null : ms / 1000);
				}
				set.otherFrames.add(frame(id, body));
			}
		}
		meta.setComments(comments);
	}

	private static void readV1(byte[] v1, MusicMetadata meta) {
		if (meta.getSongTitle() == null)
			meta.setSongTitle(v1Text(v1, 3, 30));
		if (meta.getArtist() == null)
			meta.setArtist(v1Text(v1, 33, 30));
		if (meta.getAlbum() == null)
			meta.setAlbum(v1Text(v1, 63, 30));
		// ID3v1.1: a zero byte 28 of the comment, then the track number
		boolean v11 = v1[125] == 0 && v1[126] != 0;
		String comment = v1Text(v1, 97, v11 ? 28 : 30);
		if (meta.getComments().isEmpty() && comment != null)
			meta.getComments().add(comment);
		if (meta.getTrackNumberNumeric() == null && v11)
			meta.setTrackNumberNumeric(v1[126] & 0xff);
	}

	private static String v1Text(byte[] b, int off, int len) {
		String s = new String(b, off, len, StandardCharsets.ISO_8859_1);
		int end = s.indexOf(0);
		s = (end < 0 ? s : s.substring(0, end)).trim();
		return s.length() == 0 ? null : s;
	}

	/** The text from off to the end (or to the first zero character) in ID3v2 text encoding enc. */
	private static String text(byte[] b, int off, int enc) {
		String s = new String(b, off, b.length - off, CHARSETS[enc & 3]);
		int end = s.indexOf(0);
		return end < 0 ? s : s.substring(0, end);
	}

	private static Integer number(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int syncsafe(byte[] b, int off) {
		return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
	}

	/** Undoes unsynchronisation: FF 00 becomes FF. */
	private static byte[] resync(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			out.write(b[i]);
			if (b[i] == (byte) 0xff && i + 1 < b.length && b[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	/** 0 (ISO-8859-1) for plain ASCII, else 1 (UTF-16 with byte order mark). */
	private static int encoding(String s) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) >= 0x80)
				return 1;
		return 0;
	}

	private static void textFrame(ByteArrayOutputStream tag, String id, String value) throws IOException {
		if (value == null || value.length() == 0)
			return;
		int enc = encoding(value);
		byte[] text = value.getBytes(CHARSETS[enc]);
		byte[] body = new byte[text.length + 1];
		body[0] = (byte) enc;
		System.arraycopy(text, 0, body, 1, text.length);
		tag.write(frame(id, body));
	}

	/** An ID3v2.3 frame: id, size, two zero flag bytes, body. */
	private static byte[] frame(String id, byte[] body) {
		return ByteBuffer.allocate(10 + body.length).put(id.getBytes(StandardCharsets.ISO_8859_1)).putInt(body.length)
				.putShort((short) 0).put(body).array();
	}
}
