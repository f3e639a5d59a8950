/*
 * Reads the start of an audio file once, in the constructor, and if it begins with an ID3 header
 * keeps up to 8191 bytes of the tag body in a buffer. The getters search that buffer for a frame
 * id with a prefix-table pattern search and read the frame's size from the bytes after the id.
 * They then decode the text that follows according to the frame's encoding byte. For UTF-16 text
 * frames the value comes from the cursor's title, artist or album column instead of the bytes.
 */
package com.valvalio.nemoplayer.mediainfo;

import android.database.Cursor;

import java.io.File;
import java.io.FileInputStream;

public class ID3Decoder {
	final int MAX_ID3_SIZE = 8191;
	final int MAX_FRAME_SIZE = 4095;
	
	/**
	 * Read only for UTF-16 text frames; it is null when the decoder is built from a path.
	 */
	private Cursor mCur = null;
	private String mPath = null;
	private FileInputStream mInputStream;
	
	private boolean mHasID3 = false;
	private byte[] mID3_buffer = null;
	
	public final static int ID3_TITLE = 1;
	public final static int ID3_ARTIST = 2;
	public final static int ID3_ALBUM = 3;
	
	public ID3Decoder(Cursor c) {
		mCur = c;
		mPath = c.getString(c.getColumnIndex("_data"));
		readTag();
	}	
	
	public ID3Decoder(String path) {
		mCur = null;
		mPath = path;
		readTag();
	}
	
	private void readTag() {
		try {
			File f = new File(mPath);
			if (f.exists()) {
				mInputStream = new FileInputStream(f);
				byte ID3_header[] = new byte[10];
				mInputStream.read(ID3_header, 0, 10);
				
				if (ID3_header[0] == 0x49 && ID3_header[1] == 0x44 && ID3_header[2] == 0x33) {
					mHasID3 = true;
					
					// Only the two low size bytes are used: bytes 8 and 9 of 0x01 and 0x20 give
					// 288. A larger value, or a nonzero byte 6 or 7, caps it at MAX_ID3_SIZE.
					int ID3_size = (ID3_header[8] & 0xFF) * 256 + (ID3_header[9] & 0xFF);	
					
					if (ID3_size > MAX_ID3_SIZE || ID3_header[7] != 0 || ID3_header[6] != 0)
						ID3_size = MAX_ID3_SIZE;
					
					mID3_buffer = new byte[ID3_size];
					// read may fill fewer bytes than asked, which leaves the rest of the buffer
					// zero.
					mInputStream.read(mID3_buffer, 0, ID3_size);
				}
				mInputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getTitle() {
		return decodeFrame(ID3_TITLE);
	}
	
	public String getArtist() {
		return decodeFrame(ID3_ARTIST);
	}
	
	public String getAlbum() {
		return decodeFrame(ID3_ALBUM);
	}
	
	public String getURL() {
		return decodeURLFrame();
	}
	
	public String getLyric() {
		return decodeLyricFrame();
	}
	
	private String decodeFrame(int frame) {
		if (!mHasID3)
			return null;
		
		byte frameName[] = null;
		switch (frame) {
		case ID3_TITLE:
			frameName = new byte[] {0x54, 0x49, 0x54, 0x32};
			break;
		case ID3_ARTIST:
			frameName = new byte[] {0x54, 0x50, 0x45, 0x31};
			break;
		case ID3_ALBUM:
			frameName = new byte[] {0x54, 0x41, 0x4c, 0x42};
			break;
		default:
			return null;
		}
	
		// Finds the first occurrence of the id anywhere in the buffer. The encoding byte sits at
		// +10, after 4 id, 4 size and 2 flag bytes, and the text starts at +11.
		int frameIndex = indexOfPattern(mID3_buffer, frameName);		

		if (frameIndex != -1)
		{
			int frameSize = getFrameSize(frameIndex) ;
			if (frameIndex + 10 >= mID3_buffer.length)
				return null;
			
			byte encode = mID3_buffer[frameIndex+10];
			int textPosition = frameIndex + 11;
			String textContent;
			switch (encode) {
			case 0:	// ISO-8859-1
				try {
					byte[] textContentBytes = getFrameTextContent(textPosition, frameSize);
					textContent = new String(textContentBytes, "Big5").trim();
					return textContent;
				}catch(Exception e) {
					e.printStackTrace();
					return null;
				}
			case 1: // UTF-16
			{
				switch (frame) {
				case ID3_TITLE:
					try {
						// From the path constructor mCur is null, so this throws and the catch
						// returns null.
						return mCur.getString(mCur.getColumnIndex("title"));
					} catch(Exception e) {
						e.printStackTrace();
						return null;
					}
				case ID3_ARTIST:
					try {
					return mCur.getString(mCur.getColumnIndex("artist"));
					}catch(Exception e) {
						e.printStackTrace();
						return null;
					}
				case ID3_ALBUM:
					try {
					return mCur.getString(mCur.getColumnIndex("album"));
					}catch(Exception e) {
						e.printStackTrace();
						return null;
					}
				default:
					return null;
				}
			}
			case 3:	// UTF-8
				try {
					byte[] textContentBytes = getFrameTextContent(textPosition, frameSize);
					textContent = new String(textContentBytes, "UTF-8").trim();
					return textContent;
				}catch(Exception e) {
					e.printStackTrace();
					return null;
				}
			default:
				return null;
			}
		} 

		return null;
	}
	
	private String decodeLyricFrame() {
		if (!mHasID3)
			return null;

		byte frameName[] = {0x55, 0x53, 0x4c, 0x54};
		int frameIndex = indexOfPattern(mID3_buffer, frameName); 
		
		if (frameIndex != -1)
		{
			int frameSize = getFrameSize(frameIndex) ;
			if (frameSize <= 0 || frameIndex + 10 >= mID3_buffer.length)
				return null;
				
			byte encode = mID3_buffer[frameIndex+10];
			int textPosition = frameIndex + 11;
			String textContent;
			textPosition += 4;		// skip the language code
			byte[] textContentBytes = getFrameTextContent(textPosition, frameSize-4);
			
			switch (encode) {
			case 0:	// ISO-8859-1
				try {
					textContent = new String(textContentBytes, "BIG5").trim();
					return textContent;
				}catch(Exception e) {
					e.printStackTrace();
					return null;
				}					
			case 1: // UTF-16
				try {
					// The descriptor after the 3 language bytes ends with two zero bytes; the
					// lyrics follow it with their own byte order mark.
					int end = frameIndex + 11 + frameSize;
					// end is where the frame's data stops, since frameSize excludes the encoding
					// byte. With frameIndex 0, frameSize 40 and the terminator at 20, the lyrics
					// are bytes 22 to 50.
					int d = frameIndex + 14;
					while (d + 1 < end && (mID3_buffer[d] != 0 || mID3_buffer[d + 1] != 0))
						d += 2;
					textContentBytes = getFrameTextContent(d + 2, end - d - 2);
					textContent = new String(textContentBytes, "UTF-16").trim();
					return textContent;
				}catch(Exception e) {
					e.printStackTrace();
					return null;
				}
			default:
				return null;
			}
		} else
			return null;
	}
	
	private String decodeURLFrame() {
		String url = null;
		byte frameName[] = {0x57, 0x4f, 0x41, 0x46};
		
		// Tries three frame ids that differ only in the last byte, then a fourth id through the
		// user-defined decoder. The first non-null result wins, and an empty string counts as a
		// result.
		if ((url = decodeURLFrame(frameName)) == null) {
			frameName[3] = 0x52;
			if ((url = decodeURLFrame(frameName)) == null) {
				frameName[3] = 0x53;	
				if ((url = decodeURLFrame(frameName)) == null) {
					frameName[1] = 0x58;
					frameName[2] = 0x58;
					frameName[3] = 0x58;
					if ((url = decodeUserDefinedURLFrame(frameName)) == null) {
						return null;
					} else {
						return url;
					}
				} else {
					return url;
				}
			} else {
				return url;
			}
		} else {
			return url;
		}
	}
	
	private String decodeURLFrame(byte[] frameName) {
		if (!mHasID3)
			return null;	

		int frameIndex = indexOfPattern(mID3_buffer, frameName); 
		String textContent;
		
		if (frameIndex != -1)
		{
			// URL frames have no encoding byte, so the 1 that getFrameSize takes off is added back.
			int frameSize = getFrameSize(frameIndex) + 1;
			// A -1 from getFrameSize becomes 0 here and gives null.
			if (frameSize <= 0)
				return null;
				
			int textPosition = frameIndex + 10;
			byte[] textContentBytes = getFrameTextContent(textPosition, frameSize);
			textContent = new String(textContentBytes).trim();
			return textContent;
		} else
			return null;
	}
	
	private String decodeUserDefinedURLFrame(byte[] frameName) {
		if (!mHasID3)
			return null;

		int frameIndex = indexOfPattern(mID3_buffer, frameName); 
		String textContent;
		
		if (frameIndex != -1)
		{
			int frameSize = getFrameSize(frameIndex);
			if (frameSize <= 0)
				return null;

			int textPosition = frameIndex + 11;
			// Skips to the first zero byte within the frame, which ends the description; the zero
			// itself is kept, but trim() removes it. Without a zero byte, the whole frame text is
			// returned.
			for (int i = 0; i < frameSize && textPosition + i < mID3_buffer.length; i++) {
				if (mID3_buffer[textPosition+i] == (byte)0) {
					textPosition += i;
					frameSize -= i;
					break;
				}
			}
			
			byte[] textContentBytes = getFrameTextContent(textPosition, frameSize);
			textContent = new String(textContentBytes).trim();
			return textContent;
		} else
			return null;
	}
	
	private int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            // Big-endian: {0, 0, 1, 2} gives 258.
            value += (b[i] & 0x000000FF) << shift;
		}
		return value;
	}
	
	/**
	 * Knuth–Morris–Pratt search that returns the start of the first match, or -1. The pattern must
	 * be non-empty, and callers check mHasID3 first because the buffer is null when there is no
	 * tag.
	 */
	public int indexOfPattern(byte[] data, byte[] pattern) {
		int[] failure = computeFailure(pattern);
		
		int j = 0;
		if (data.length == 0) return -1;
		
		for (int i = 0; i < data.length; i++) {
			while (j > 0 && pattern[j] != data[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == data[i]) { j++; }
			if (j == pattern.length) {
				return i - pattern.length + 1;
			}
		}
		return -1;
	}
	
	private int getFrameSize(int frameIndex) {
		if (frameIndex < 0 || frameIndex + 8 > mID3_buffer.length)
			return -1;
		byte b[] = {mID3_buffer[frameIndex+4], mID3_buffer[frameIndex+5], mID3_buffer[frameIndex+6], mID3_buffer[frameIndex+7]};
		// The 1 taken off is the encoding byte, so the result is the text length: size bytes 00 00
		// 00 0A give 9. A nonzero byte in either high position, or a value over 4095, caps it at
		// MAX_FRAME_SIZE.
		int frameSize = byteArrayToInt(b) - 1;
		
		if (frameSize > MAX_FRAME_SIZE || b[1] != 0 || b[0] != 0)
			frameSize = MAX_FRAME_SIZE;

		return frameSize;
	}
	
	private int[] computeFailure(byte[] pattern) {
		int[] failure = new int[pattern.length];
		
		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			
			// failure[i] is the length of the longest proper prefix that also ends at i: {1, 2, 1,
			// 2} gives {0, 0, 1, 2}.
			failure[i] = j;
		}
		return failure;
	}
	
	private byte[] getFrameTextContent(int textPosition, int frameSize) {
		// Clamps the length to what the buffer holds past textPosition, and to no less than 0: a
		// 100-byte buffer read from 95 for 20 yields 5 bytes.
		int available = Math.max(0, mID3_buffer.length - textPosition);
		if (frameSize > available)
			frameSize = available;
		if (frameSize < 0)
			frameSize = 0;
		byte[] textContentBytes = new byte[frameSize];
		for (int i = 0; i < frameSize ; i++) {
			textContentBytes[i] = mID3_buffer[textPosition + i];
		}
		return textContentBytes;
	}
}
