/*
 * Pulls the capture time, camera make and camera model out of an image file's Exif and IPTC
 * metadata once, in the constructor, and keeps them as strings. The getters return them, and
 * getTakenTime reformats the stored time. getModifiedTime does not use that state and formats any
 * epoch-seconds value in the same short style.
 */
package com.valvalio.nemoplayer.imageutil;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.iptc.IptcReader;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class ExifReaderDetails {
	private String mTakenTime;
	private String mManufacture;
	private String mModel;
	public ExifReaderDetails(String inputPath){
		File jpegFile = new File(inputPath);
		if(jpegFile.exists()){
			try {
				Metadata metadata = new Metadata();
				new ExifReader(jpegFile).extract(metadata);
				new IptcReader(jpegFile).extract(metadata);
				// Each tag is matched by its printed form, "[Exif] Name - value", and the
				// substring offsets are the prefix lengths (19, 14, 15). The null checks keep only
				// the first match, and a missing file or any read error leaves the fields null.
				for (Iterator directories = metadata.getDirectoryIterator(); directories.hasNext(); )
	            {	
					Directory directory = (Directory) directories.next();
					for (Iterator tags = directory.getTagIterator(); tags.hasNext();) {
						Tag tag = (Tag) tags.next();
						String temp = tag.toString();
						try{
							if(mTakenTime == null && temp.startsWith("[Exif] Date/Time - ")){
								mTakenTime = temp.substring(19);
							}
							if(mManufacture == null && temp.startsWith("[Exif] Make - ")){
								mManufacture = temp.substring(14);
							}
							if(mModel == null && temp.startsWith("[Exif] Model - ")){
								mModel = temp.substring(15);
							}
						}
						catch(Exception e){}
					}
				}
			} catch (Exception e) {}
		}
	}
	public String getTakenTime(){
		String result;
		if(mTakenTime == null) return null;
		else{
			try{
				result = "";
				// Splitting "YYYY:MM:DD hh:mm:ss" on colons and spaces gives six parts, which are
				// returned as "MM/DD/YY hh:mm"; any other shape gives null.
				String[] dateArray = mTakenTime.split("[: ]");
				if(dateArray.length == 6){
					result += dateArray[1] + "/";
					result += dateArray[2] + "/";
					result += dateArray[0].substring(2,4) + " ";
					result += dateArray[3]+ ":";
					result += dateArray[4];
					return result;
				}
			}catch(Exception e){
				return null;
			}
			return null;
		}

	}
	public String getManufacture(){
		return mManufacture;
	}
	public String getModel(){
		return mModel;
	}
	public String getModifiedTime(long seconds){
		Calendar calendar = new GregorianCalendar();
		// Seconds become milliseconds. MONTH counts from 0, hence the +1, HOUR is the 12-hour
		// field, and no part is zero-padded.
		calendar.setTimeInMillis(seconds*1000);

		String result = "";
		result += calendar.get(calendar.MONTH) + 1 + "/";
		result += calendar.get(calendar.DATE) + "/";
		String temp1 = "";
		temp1 += calendar.get(calendar.YEAR);
		result += temp1.substring(2,4) + " ";
		result += calendar.get(calendar.HOUR) + ":";
		result += calendar.get(calendar.MINUTE);
		return result;
	}
}
