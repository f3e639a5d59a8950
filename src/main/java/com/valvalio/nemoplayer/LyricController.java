/*
 * Finds a lyric file beside a song, sharing its path up to the last dot, and reads it as display
 * text joined with <br>. The constructor only checks which file exists, preferring .smi, then
 * .lrc, then .txt; getLyric reads it on demand. Reading .smi or .lrc also rebuilds the timed
 * entries that getActLyric returns, so getLyric must run before that list is used.
 */
package com.valvalio.nemoplayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class LyricController {
	/**
	 * 1 SMI, 2 LRC, 4 plain text, -1 when no lyric file exists.
	 */
	private int mLyricType = -1;
	private String mPath;
	private ArrayList<Integer[]> mActLyric;

	public LyricController(String songPath) {
		mPath = songPath;
		File smiFile = new File(songPath.substring(0, songPath.lastIndexOf('.'))
				+ ".smi");
		File lrcFile = new File(songPath.substring(0, songPath.lastIndexOf('.'))
				+ ".lrc");
		File txtFile = new File(songPath.substring(0, songPath.lastIndexOf('.'))
				+ ".txt");
		if (smiFile.exists()) {
			mLyricType = 1;
		} else if (lrcFile.exists()) {
			mLyricType = 2;
		} else if (txtFile.exists()) {
			mLyricType = 4;
		}
	}

	/**
	 * Empty string when no lyric file was found; null when reading fails.
	 */
	public String getLyric() {
		String content = "";
		switch (mLyricType) {
		case 1:
			content = getSMILyric();
			break;
		case 2:
			content = getLRCLyric();
			break;
		case 4:
			content = getTXTLyric();
			break;
		}
		return content;

	}

	public boolean hasLyric() {
		return (mLyricType != -1);
	}

	public boolean isLyricAct() {
		// True for SMI and LRC, the types that build timed entries.
		return (mLyricType <= 2);
	}

	public ArrayList<Integer[]> getActLyric() {
		// null until getLyric reads an SMI or LRC file; replaced on every such read.
		return mActLyric;
	}

	public String getTXTLyric() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(
					mPath.substring(0, mPath.lastIndexOf('.')) + ".txt"), 8192);
			String line, content = "";
			while (br.ready()) {
				line = br.readLine();
				content += line + "<br>";
			}
			br.close();
			return content;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getLRCLyric() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(
					mPath.substring(0, mPath.lastIndexOf('.')) + ".lrc"), 8192);
			String line, content = "";
			mActLyric = new ArrayList<Integer[]>();
			while (br.ready()) {
				line = br.readLine();
				// Each entry is {start ms, start offset, end offset} into the returned text. The
				// [mm:ss], [mm:ss.xx] or [mm:ss.xxx] prefix is followed by the text. For example
				// "[01:23.45]Hi" gives 60000 + 23000 + 450 = 83450 ms.
				if (line.matches("\\[[0-9:\\.]+\\].*")) {
					int startindex = content.length();
					content += line.substring(line.indexOf(']') + 1) + "<br>";
					int endindex = content.length();
					int milisec = 0;
					String[] time = line.substring(1, line.indexOf(']')).split("[:.]");
					milisec += Integer.parseInt(time[0]) * 60000;
					milisec += Integer.parseInt(time[1]) * 1000;
					if (time.length > 2)
						milisec += Integer.parseInt((time[2] + "00").substring(0, 3));
					mActLyric.add(new Integer[] { milisec, startindex,
							endindex });
				}
			}
			br.close();
			return content;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getSMILyric() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(
					mPath.substring(0, mPath.lastIndexOf('.')) + ".smi"), 8192);
			String line, content = "";
			mActLyric = new ArrayList<Integer[]>();
			while (br.ready()) {
				line = br.readLine();
				// The prefix test ignores case; <SYNC Start=1500><P Class="x">Hi yields 1500 ms,
				// read up to the first >, and the text after the last quote-bracket pair, here Hi.
				if (line.toLowerCase().startsWith("<sync start=")) {
					int startindex = content.length();
					content += line.substring(line.lastIndexOf("\">") + 2)
							+ "<br>";
					int endindex = content.length();
					int milisec = Integer.parseInt(line.substring("<sync start=".length(), line.indexOf(">")));
					mActLyric.add(new Integer[] { milisec, startindex,
							endindex });
				}
			}
			br.close();
			return content;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
