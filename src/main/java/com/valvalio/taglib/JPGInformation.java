/*
 * Reads an image file's pixel size from its header through Android's BitmapFactory and keeps it
 * with the path and the directory part before the last '/'.
 */
package com.valvalio.taglib;

import android.graphics.BitmapFactory;

public class JPGInformation {
	public String path;
	public String parent_dir;
	public int width;
	public int height;
	
	public JPGInformation() {
		
	}
	
	public JPGInformation(String path, String parent_dir, int width, int height) {
		this.path = path;
		this.parent_dir = parent_dir;
		this.width = width;
		this.height = height;
	}
	
	public static JPGInformation makeInfo(String path) {
		// A path with no '/' makes substring throw, since lastIndexOf returns -1.
		String parent_dir = path.substring(0, path.lastIndexOf("/"));
		BitmapFactory.Options options = new BitmapFactory.Options();
    	// Bounds-only decoding fills outWidth and outHeight without allocating a bitmap.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path, options);
    	int width = options.outWidth;
    	int height = options.outHeight;
    	
    	return new JPGInformation(path, parent_dir, width, height);
	}
}
