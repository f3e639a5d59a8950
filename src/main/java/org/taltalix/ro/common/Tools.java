/*
 * Static helpers for a key = value settings file named config.ini in the app's private files
 * directory, for formatting milliseconds as clock strings, for a wall-clock stopwatch, and for
 * reading a byte as unsigned. The config readers and writers create an empty file and retry when
 * it is missing.
 */
package org.taltalix.ro.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Tools {

	
	/**
	 * Returns the trimmed value of the first line whose key before the first "=" equals item, or
	 * null if no line matches or reading fails.
	 */
	public static String readConfig(Context context, String item){
		String result = null;
		try{
			String dir = context.getFilesDir().getPath();
			BufferedReader configfile = new BufferedReader(new FileReader(new File(dir+"/config.ini")), 8192);
			String line = configfile.readLine();
			while( line!=null ){
				String[] t = line.split("=", 2);
				String title = t[0].trim();
				if(title.equals(item)){
					result = t[1].trim();
					configfile.close();
					return result;
				}
				line = configfile.readLine();
			}
			configfile.close();
		} catch (FileNotFoundException e) {
			// A missing file is created empty and read again, so that retry finds nothing and
			// returns null.
			createConfig(context);
			result = Tools.readConfig(context, item);
		} catch (IOException e) {}

		return result;
	}
	
	/**
	 * Copies config.ini line by line into config.temp, rewriting every line whose key matches, and
	 * appends the entry if no line matched; the temp file then replaces the original.
	 */
	public static void updateConfig(Context context, String item, String set){
		try{
			String dir = context.getFilesDir().getPath();
			BufferedReader config_original = new BufferedReader(new FileReader(new File(dir+"/config.ini")), 8192);
			BufferedWriter config_temp = new BufferedWriter(new FileWriter(new File(dir+"/config.temp")), 8192);
			boolean found = false;
			String line = config_original.readLine();
			while( line!=null ){
				String[] t = line.split("=");
				String title = t[0].trim();
				if(title.equals(item)){
					config_temp.write( item+" = "+set+"\n" );
					found = true;
				}
				else{
					config_temp.write( line+"\n" );
				}
				line = config_original.readLine();
			}
			if( ! found )config_temp.write( item+" = "+set+"\n" );
			// Both streams are closed before the delete and rename so that the temp file is
			// flushed and the original is released.
			config_original.close();
			config_temp.close();
			context.deleteFile("config.ini");
			File temp = new File(dir+"/config.temp");
			File orig = new File(dir+"/config.ini");
			temp.renameTo(orig);
		} catch (FileNotFoundException e) {
			// A missing file is created empty, so the retry appends the entry as the file's only
			// line.
			createConfig(context);
			Tools.updateConfig(context, item, set);
		} catch (IOException e) {}
	}
	
	/**
	 * Leaves an existing config file untouched and writes only an empty one.
	 */
	public static void createConfig(Context context){
		File configdir = context.getFilesDir();
		if ( !configdir.exists() ) configdir.mkdir();
		File configfile = new File(configdir.getPath()+"/config.ini");
		if ( !configfile.exists() ){
			try {
				FileWriter fw = new FileWriter( configfile );
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clamps to duration before formatting, and hours are not padded: 3725000 ms gives "1:02:05",
	 * and any positive time with duration 0 gives "0:00:00".
	 */
	public static String MSecToHMMSS(int milisec, int duration){
		if( milisec > duration ) milisec = duration;
		String sign;
		if (milisec>=0) sign="";
		else sign="-";
		milisec = Math.abs(milisec);
		int sec = milisec/1000;
		int min = sec/60;
		int hour = min/60;
		min = min%60;
		sec = sec%60;
		String ssec = (sec<10 ? "0":"") + String.valueOf(sec);
		String smin = (min<10 ? "0":"") + String.valueOf(min);
		String shour = String.valueOf(hour);
		return sign + shour +":"+ smin +":"+ ssec;
	}
	
	/**
	 * Minutes are not wrapped into hours: 3725000 ms gives "62:05".
	 */
	public static String MSecToMMMSS(int milisec){
		String sign;
		if (milisec>=0) sign="";
		else sign="-";
		milisec = Math.abs(milisec);
		int sec = milisec/1000;
		int min = sec/60;
		sec = sec%60;
		String ssec = (sec<10 ? "0":"") + String.valueOf(sec);
		String smin = (min<10 ? "0":"") + String.valueOf(min); 
		return sign + smin +":"+ ssec;
	}
	
	/**
	 * Minutes wrap at 60 and hours are dropped: 3725000 ms gives "02:05".
	 */
	public static String MSecToMMSS(int milisec){
		String sign;
		if (milisec>=0) sign="";
		else sign="-";
		milisec = Math.abs(milisec);
		int sec = milisec/1000;
		int min = sec/60;
		String ssec = (sec%60<10 ? "0":"") + String.valueOf(sec%60);
		String smin = (min%60<10 ? "0":"") + String.valueOf(min%60);
		return sign + smin +":"+ ssec;
	}
	
	/**
	 * Drops the sign: -3725000 ms gives "1:02:05".
	 */
	public static String MSecTo(int milisec){
		milisec = Math.abs(milisec);
		int sec = milisec/1000;
		int min = sec/60;
		int hour = min/60;
		min = min%60;
		sec = sec%60;
		String ssec = (sec<10 ? "0":"") + String.valueOf(sec);
		String smin = (min<10 ? "0":"") + String.valueOf(min);
		String shour = String.valueOf(hour);
		return shour +":"+ smin +":"+ ssec;
	}
	
	/**
	 * 即時開發check用函式
	 */
	static long prev = 0;
	/**
	 * Both timer methods share the static prev and reset it, so each call measures from the last
	 * call of either one; the first call returns milliseconds since the epoch because prev starts
	 * at 0.
	 */
	public static long interval(){
		
		long now = new Date().getTime();
		long rtn = now - prev;
		prev = now;
		return rtn;

	}
	public static String getIntervalString(){
		
		long now = new Date().getTime();
		long rtn = now - prev;
		prev = now;
		return rtn+" ms used.";

	}
	
	/**
	 * Maps a signed byte to 0..255: -1 gives 255 and 127 stays 127.
	 */
	public static int b2ui(byte b){
		return (b<0) ? b+256 : (int)b; 
	}
	
}
