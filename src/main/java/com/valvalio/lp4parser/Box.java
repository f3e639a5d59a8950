package com.valvalio.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Box {
	/**
	 * Scratch buffer shared with Box_trak; every readBox call overwrites it.
	 */
	public static byte[] buf = new byte[4];
	public long size;
	public String type;
	public long offset; //skip size + type,points to data

	public Box(long s, String t, long o) {
		size = s;
		type = t;
		offset = o;
	}

	@Override
	public String toString() {
		return "size=" + size + ", type=" + type;
	}
	
	/**
	 * read a box
	 * @param in file positioned at the start of a box
	 * @return Box, null at end of file, for size 0 or 1, for a size smaller than the header, or on error
	 */
	public static Box readBox(RandomAccessFile in) {
		Box ret = null;
		try {
			int check = in.read(buf);
			if(check < 0)
				return ret;
			
			int size = Tools.b4toi(buf);
			// Sizes 0 and 1, and any size below the 8-byte header, end the scan.
			if(size >= 0 && size < 8)
				return ret;
			
			in.read(buf);
			String type = new String(buf);
			// A size with the top bit set reads as negative here; that box gets offset 0.
			if(size < 0) {
				long realsize = (long)size & 0xFFFFFFFFL;
				in.seek(in.getFilePointer() + realsize - 8);
				ret = new Box(realsize, type, 0);
			}
			else {
				long offset = in.getFilePointer();
				in.skipBytes(size - 8);
				ret = new Box(size, type, offset);
			}
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

}
