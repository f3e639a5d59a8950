/*
 * Reads the movie header box at box.offset, where the version byte sits, and turns its duration
 * into whole seconds by dividing by the timescale.
 */
package com.valvalio.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Box_mvhd {
	public int duration_sec = 0;

	public Box_mvhd(RandomAccessFile in, Box box) {
		try {
			in.seek(box.offset);
			int version = in.read();
			// version 0: timescale at 12, duration u32 at 16; version 1: timescale at 20, duration u64 at 24
			in.seek(box.offset + (version == 1 ? 20 : 12));
			long timescale = in.readInt() & 0xFFFFFFFFL;
			long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
			if(timescale != 0)
				duration_sec = (int) (duration / timescale);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
