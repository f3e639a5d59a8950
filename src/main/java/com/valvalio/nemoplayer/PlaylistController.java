/*
 * Saves and loads playlists as plain text files named "<title>.nmpl" in the app's files directory,
 * one path per line. writePlaylist replaces the file's whole contents. readPlaylist returns the
 * lines in order and creates an empty file if none exists, so reading an unknown title yields an
 * empty list.
 */
package com.valvalio.nemoplayer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

public class PlaylistController {

	public static void writePlaylist(Context ctx, ArrayList<String> playlist, String playlist_title)
	{
		if (!ctx.getFilesDir().exists())
			ctx.getFilesDir().mkdir();
		String dir = ctx.getFilesDir().getPath() + "/";
		File f = new File(dir + playlist_title + ".nmpl");
		try {
			if (!f.exists())
				f.createNewFile();
			
			BufferedWriter w;
			// FileWriter without append truncates the file, so the whole list is rewritten each
			// time.
			w = new BufferedWriter(new FileWriter(f),8192);
			ListIterator<String> it = playlist.listIterator();
			String tmp;
			while (it.hasNext())
			{
				tmp = it.next();
				// Lines are newline-terminated, so a path containing a newline would come back
				// from readPlaylist as two entries.
				w.write(tmp + "\n");
			}
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public static ArrayList<String> readPlaylist(Context ctx, String playlist_title)
	{
		
		ArrayList<String> rtn = new ArrayList<String>();
		
		String dir = ctx.getFilesDir().getPath() + "/";
		File f = new File(dir + playlist_title + ".nmpl");
		try {
			// A missing playlist is created empty, so it exists on disk after the first read.
			if (!f.exists())
				f.createNewFile();
			BufferedReader r = new BufferedReader(new FileReader(f),8192);
			
			String line = r.readLine();
			while (line != null) {
				rtn.add(line);
				line = r.readLine();
			}
			
			r.close();
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
		return rtn;
	}

}
