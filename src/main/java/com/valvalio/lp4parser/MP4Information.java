/*
 * Holds an MP4 summary: video and audio codec names, length, bitrate and frame size, with null
 * codec names in the full constructor stored as empty strings.
 */
package com.valvalio.lp4parser;

public class MP4Information {
	public String codec_v = "";
	public String codec_a = "";
	public int duration; //seconds
	public int bitrate; //kbit/s
	public int width;
	public int height;

	public MP4Information() {
	}

	public MP4Information(String codec_v, String codec_a, int duration, int bitrate, int width, int height) {
		this.codec_v = codec_v == null ? "" : codec_v;
		this.codec_a = codec_a == null ? "" : codec_a;
		this.duration = duration;
		this.bitrate = bitrate;
		this.width = width;
		this.height = height;
	}
}
