/*
 * Decides from the file extension, ignoring case, whether a name is playable audio or video.
 * ".mp4" is in both lists, so such names pass both checks.
 */
package com.valvalio.nemoplayer;

public class SupportCodec {
	private static final String[] audioCodec = { ".mp3", ".mp4", ".wma", ".ogg",
			".wav", ".mid", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy",
			".m4a", ".aac" };
	
	private static final String[] videoCodec = { ".mp4", ".wmv", ".3gp", ".m4v" };

	/**
	 * Returns the field array itself, so a caller writing into it changes every later check.
	 */
	static public String[] getAudioCodec() {
		return audioCodec;
	}

	static public String[] getVideoCodec() {
		return videoCodec;
	}

	/**
	 * A null name gives false. The name is lowercased first, so "SONG.MP3" matches ".mp3".
	 */
	static public boolean isAudioSupport(String name) {
		if (name != null)
			for (int i = 0; i < audioCodec.length; i++)
				if (name.toLowerCase().endsWith(audioCodec[i]))
					return true;
		
		return false;
	}

	static public boolean isVideoSupport(String name) {
		if (name != null)
			for (int i = 0; i < videoCodec.length; i++)
				if (name.toLowerCase().endsWith(videoCodec[i]))
					return true;

		return false;
	}
}
