/*
 * Top-level MP4 reader. parse creates a parser, runs exec and then builds the MP4Information. If
 * the static initializer loaded the native library, exec hands the path to native_parse, which
 * fills mp4info. Otherwise it walks the top-level boxes, passing moov to Box_moov and recording
 * the mdat size for the bitrate.
 */
package com.valvalio.lp4parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LightMP4Parser {

	private long mediasize;
	private Box_moov _moov;
	static boolean hasNativeLibrary = false;

	private native void native_parse(String path, MP4Information info);

	MP4Information mp4info = new MP4Information();

	/**
	 * exec and parse
	 * @param filepath path of the mp4 file
	 */
	public void exec(String filepath) {
		if(hasNativeLibrary) {
			if(new File(filepath).exists())
				native_parse(filepath, mp4info);
			else
				mp4info = new MP4Information("", "", 0, 0, 0, 0);
		}
		else {
			try {

				long offset = 0;

				RandomAccessFile in = new RandomAccessFile(filepath, "r");

				while (true) {
					// Re-seek each time, because Box_moov leaves the pointer inside moov.
					in.seek(offset);
					Box b = Box.readBox(in);

					if (b == null) //end of file
						break;

					offset += b.size;


					if (b.type.equals("moov"))
						_moov = new Box_moov(in, b);
					else if (b.type.equals("mdat")) {
						mediasize = b.size;
					}

				}

				in.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get avg bitrate,ignore audio && video
	 * @return bps/1024
	 */
	public int getBitrate() {
		int i = 0;
		try {
			// bytes * 8 / 1024 equals bytes / 128. For example, 1,280,000 bytes over 10 s gives
			// 1000. A missing moov or mvhd, or a zero duration, throws, and the result stays 0.
			i = (int) (mediasize / _moov._mvhd.duration_sec / 128);
		} catch (Exception e) {
		}
		return i;
	}

	private MP4Information getMP4Information() {
		if(hasNativeLibrary)
			return mp4info;
		else if (_moov == null)
			return new MP4Information("", "", 0, 0, 0, 0);
		else {
			return new MP4Information(_moov.getVideoCodec(),
					_moov.getAudioCodec(), _moov.getDuration(), getBitrate(),
					_moov.getVideoSize()[0], _moov.getVideoSize()[1]);
		}
	}

	public static MP4Information parse(String filepath) {
		LightMP4Parser p4p = new LightMP4Parser();
		p4p.exec(filepath);
		return p4p.getMP4Information();
	}

	static {
		// hasNativeLibrary becomes true only if this load succeeds.
		if (new File("/data/data/com.valvalio.nemoplayer/files/lmp4p_v1.so").exists()) {
			try {
				System.load("/data/data/com.valvalio.nemoplayer/files/lmp4p_v1.so");
				hasNativeLibrary = true;
			}
			catch(Exception | UnsatisfiedLinkError e) {
				hasNativeLibrary = false;
			}
		}
	}
}
