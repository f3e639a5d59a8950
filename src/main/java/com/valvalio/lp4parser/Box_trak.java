/*
 * Pulls the media type, codec and, for video, the pixel size out of one trak box. It scans the
 * trak children, keeping the tkhd payload offset, and inside mdia reads the hdlr handler type and
 * the first sample entry type found under minf/stbl/stsd. It stops once both are found, then reads
 * width and height from tkhd for video only. All 4-byte reads share the static Box.buf.
 */
package com.valvalio.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Box_trak {
	public String codec;
	public int width = 0;
	public int height = 0;
	public String mediaType = "";
	private long hdoffset;

	public Box_trak(RandomAccessFile in, Box box) {
		long outoffset = box.offset;

		try {
			in.seek(outoffset);

			long localoffset;
			int got = 0;
			while (in.getFilePointer() < box.offset + box.size - 8) {
				
				// Seek to the next sibling on every pass, since readBox and the mdia scan below
				// move the pointer.
				in.seek(outoffset); //provide for illegal box
				Box b = Box.readBox(in);
				if(b == null)
					return;

				outoffset += b.size;

				if (b.type.equals("tkhd"))
					hdoffset = b.offset;
				
				if (b.type.equals("mdia")) {
					localoffset = b.offset;
					in.seek(localoffset);

					while (in.getFilePointer() < b.offset + b.size - 8) {
						Box inner = Box.readBox(in);
						if (inner == null)
							break;
						localoffset += inner.size;

						if (inner.type.equals("hdlr")) {
							in.seek(inner.offset);
							// Skips version/flags (4 bytes) and pre_defined (4 bytes) to reach the
							// 4-byte handler type.
							in.skipBytes(8);
							in.read(Box.buf);
							mediaType = new String(Box.buf);
							
							if(!mediaType.equals("vide") && !mediaType.equals("soun"))
								return; //not usable
							
							// got counts the two wanted facts (handler type and codec); reaching 2
							// ends both loops.
							got++;
							if (got == 2)
								break;
						} 
						else if (inner.type.equals("minf")) {
							ArrayList<String> targetQueue = new ArrayList<String>(
									4);
							targetQueue.add("stbl");
							targetQueue.add("stsd");

							Box leaf = dig(in, inner, targetQueue);
							if (leaf == null)
								return;

							// Skips version/flags (4) and entry_count (4) plus the first entry's
							// size field (4) to land on its format code.
							in.seek(leaf.offset + 12);
							in.read(Box.buf);
							codec = new String(Box.buf);
							got++;
							if (got == 2)
								break;
						}

						in.seek(localoffset);
					}
				}
				
				if(got == 2)
					break;
			}

			if (!mediaType.equals("vide"))
				return;
			
			in.seek(hdoffset);
			// The first tkhd byte is its version. Version 1 uses 64-bit times and duration, so 87
			// bytes remain before width instead of 75.
			int version = in.read();
			if(version == 1)
				in.skipBytes(87);
			else
				in.skipBytes(75);
			byte[] buff = new byte[2];
			in.read(buff);
			// Width and height are 16.16 fixed point; only the 2-byte integer part is kept. For
			// example, 0x07 0x80 gives 1920.
			width = (int)Tools.btol(buff);
			in.skipBytes(2);
			in.read(buff);
			height = (int)Tools.btol(buff);
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Descends through nested boxes following the types in targetQueue.
	 * @return the box matching the last type, or null if not found
	 */
	private Box dig(RandomAccessFile in, Box parent,
			ArrayList<String> targetQueue) {
		// Consumes the head of the list, so each recursion level looks for the next type.
		String target = targetQueue.remove(0);
		try {
			long offset = parent.offset;
			in.seek(offset);

			while (in.getFilePointer() < parent.offset + parent.size - 8) {
				Box b = Box.readBox(in); // in pointer was changed
				if (b == null)
					break;
				if (b.type.equals(target))
					return targetQueue.size() == 0 ? b : dig(in, b, targetQueue);
				else {
					offset += b.size;
					in.seek(offset);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
