/*
 * Big-endian conversions used when reading box headers and tkhd fields. Each byte is first mapped
 * to 0..255 so that sign extension does not corrupt the sum.
 */
package com.valvalio.lp4parser;

public class Tools {

	/**
	 * four big-endian bytes to int
	 */
	public static int b4toi(byte[] buf) {
		int first = buf[0] < 0 ? buf[0] + 256 : (int) buf[0], 
			second = buf[1] < 0 ? buf[1] + 256 : (int) buf[1],
			third = buf[2] < 0 ? buf[2] + 256 : (int) buf[2], 
			fourth = buf[3] < 0 ? buf[3] + 256 : (int) buf[3];
		
		// For example, {0, 0, 1, 0} gives 256. Values of 2^31 or more come out negative, which
		// readBox treats as an unsigned size.
		return (first << 24) + (second << 16) + (third << 8) + fourth; 
	}
	
	/**
	 * big-end byte arrays to long
	 */
	public static long btol(byte[] buf) {
		long ret = 0;
		for(int i=0;i<buf.length;i++) {
			int s = buf[i] < 0 ? buf[i] + 256 : (int) buf[i];
			// For example, {0x07, 0x80} gives (7 << 8) + 128 = 1920.
			ret += s << ((buf.length - 1 - i) * 8);
		}
		
		return ret;
	}
}
