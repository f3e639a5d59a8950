/*
 * Reads the children of a moov box in order: it seeks to the moov payload, reads each child
 * header, builds a Box_mvhd from mvhd and a Box_trak for each trak, and seeks to the next sibling
 * by adding up child sizes. The getters then report from the first video ("vide") or sound
 * ("soun") track found.
 */
package com.valvalio.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Box_moov {
	
	public Box_mvhd _mvhd = null;
	public ArrayList<Box_trak> a_trak = new ArrayList<Box_trak>();

	public Box_moov(RandomAccessFile in, Box box) {
		
		//find mvhd,trak.....
		long offset = box.offset;
		try {
			in.seek(offset);
			
			// box.offset already points past the 8-byte header, so the payload ends at offset +
			// size - 8.
			while(in.getFilePointer() < box.offset + box.size - 8) {
				Box b = Box.readBox(in);
				if(b == null)
					break;
				
				if(b.type.equals("mvhd"))
					_mvhd = new Box_mvhd(in, b);
				else if(b.type.equals("trak")) {
					Box_trak tb = new Box_trak(in, b);
					a_trak.add(tb);
				}
					
				// Re-seek explicitly because the child parsers leave the file pointer anywhere
				// inside the child.
				offset += b.size;
				in.seek(offset);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public String getVideoCodec() {
		for(Box_trak b : a_trak) {
			if(b.mediaType.equals("vide"))
				return b.codec;
		}
		return "";
	}
	
	public String getAudioCodec() {
		for(Box_trak b : a_trak) {
			if(b.mediaType.equals("soun"))
				return b.codec;
		}
		return "";
	}
	
	public int[] getVideoSize() {
		for(Box_trak b : a_trak) {
			if(b.mediaType.equals("vide")) {
				int[] ret = {b.width, b.height};
				return ret;
			}
		}
		// Returns {0, 0} when no video track exists.
		return new int[2];
	}
	
	public int getDuration() {
		return _mvhd == null ? 0 : _mvhd.duration_sec;
	}
}
