/*
 * Reads a JPEG's EXIF and IPTC metadata once, in the constructor, and keeps the capture time text
 * and the decimal-degree latitude and longitude in package fields. Each tag is matched by its text
 * form, "[Directory] Name - value", so all parsing depends on that rendering. Later calls only
 * read or reformat those fields: getTime turns the time into epoch milliseconds, isGeoTag rejects
 * marker values, and the string getters render degrees, minutes and seconds with a hemisphere
 * letter.
 */
package com.valvalio.nemoplayer;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.iptc.IptcReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class GeoTagInformation {
	String imagePath;
	/**
	 * Raw EXIF time text such as "YYYY:MM:DD hh:mm:ss"; stays empty when no date tag is found, and
	 * getTime replaces it with a millisecond count.
	 */
	String time = "";
	/**
	 * -999 marks a coordinate that no tag supplied; isGeoTag checks for it.
	 */
	double latitude = -999;
	double longitude = -999;
	/**
	 * Set by the first Date/Time or Date/Time Original tag, so later date tags leave the time
	 * alone.
	 */
	boolean isTime = false;
	ArrayList<String> tagString = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	GeoTagInformation(String inputPath) {
		// jpeg 이미지 불러오기.
		File jpegFile = new File(inputPath);
		// A missing file leaves every field at its default, which isGeoTag reports as untagged.
		if (jpegFile.exists() == true) {
			try {
				// Meta 데이터를 읽어온다.
				Metadata lMetadata = new Metadata();
				ExifReader exifReader = new ExifReader(jpegFile);
				exifReader.extract(lMetadata);
				IptcReader iptcReader = new IptcReader(jpegFile);
				iptcReader.extract(lMetadata);
				Iterator<Directory> i = lMetadata.getDirectoryIterator();
				// Hemisphere signs from the Ref tags: 1 for N or E, -1 for S or W, and 0 until one
				// is seen; the coordinate branches multiply by whatever value is held when their
				// tag arrives.
				int latiRef = 0, longRef = 0;
				while (i.hasNext()) {
					Directory directory = i.next();
					Iterator<Tag> j = directory.getTagIterator();
					while (j.hasNext()) {
						Tag tag = j.next();
						String temp = tag.toString();
						// 시간...
						if (isTime == false) {
							if (temp.startsWith("[Exif] Date/Time - ")
									|| temp
											.startsWith("[Exif] Date/Time Original - ")) {
								time = temp.substring(temp.indexOf("-") + 2);
								isTime = true;
							}
						}
						// 위도
						if (temp.equals("[GPS] GPS Latitude Ref - N")) {
							latiRef = 1;
						} else if (temp.equals("[GPS] GPS Latitude Ref - S")) {
							latiRef = -1;
						}
						// Expects degrees, a double quote, minutes, a single quote, then seconds:
						// 37"30'36 gives 37 + 30/60 + 36/3600 = 37.51. The start index lands on
						// the space before the number, which parseDouble trims.
						if (temp.startsWith("[GPS] GPS Latitude - ")) {
							latitude = Double.parseDouble(temp
									.substring("[GPS] GPS Latitude - "
											.length() - 1, temp.indexOf("\"")));
							latitude += Double
									.parseDouble(temp.substring(temp
											.indexOf("\"") + 1, temp
											.indexOf("'")))
									/ 60.0;
							latitude += Double.parseDouble(temp.substring(temp
									.indexOf("'") + 1))
									/ 3600.0;
							latitude *= latiRef;
						}

						// 경도
						if (temp.equals("[GPS] GPS Longitude Ref - E")) {
							longRef = 1;
						} else if (temp.equals("[GPS] GPS Longitude Ref - W")) {
							longRef = -1;
						}
						// Same degree, minute and second layout and the same sign rule as the
						// latitude branch.
						if (temp.startsWith("[GPS] GPS Longitude - ")) {
							longitude = Double.parseDouble(temp
									.substring("[GPS] GPS Longitude - "
											.length() - 1, temp.indexOf("\"")));
							longitude += Double
									.parseDouble(temp.substring(temp
											.indexOf("\"") + 1, temp
											.indexOf("'")))
									/ 60.0;
							longitude += Double.parseDouble(temp.substring(temp
									.indexOf("'") + 1))
									/ 3600.0;
							longitude *= longRef;
						}
						// IPTC text such as "geo:lat=37.5 geo:lon=127.0" overwrites any EXIF
						// value: the number runs from just after "=" to the next space, or to the
						// end when no space follows.
						if (temp.startsWith("[Iptc]")
								& temp.indexOf("geo:lat=") != -1) {
							if (temp.indexOf(" ", temp.indexOf("geo:lat=") + 9) != -1) {
								latitude = Double.parseDouble(temp.substring(
										temp.indexOf("geo:lat=") + 8, temp
												.indexOf(" ", temp
														.indexOf("geo:lat=") + 9)));
							} else {
								latitude = Double.parseDouble(temp.substring(temp
										.indexOf("geo:lat=") + 8));
							}
						}
						if (temp.startsWith("[Iptc]")
								& temp.indexOf("geo:lon=") != -1) {
							if (temp.indexOf(" ", temp.indexOf("geo:lon=") + 9) != -1) {
								longitude = Double.parseDouble(temp.substring(
										temp.indexOf("geo:lon=") + 8, temp
												.indexOf(" ", temp
														.indexOf("geo:lon=") + 9)));
							} else {
								longitude = Double.parseDouble(temp.substring(temp
										.indexOf("geo:lon=") + 8));
							}
						}
					}
				}
			} catch (Exception e) {
				// A read or parse failure stops the scan; fields set before it keep their values.
				return;
			}
		}
	}

	/**
	 * Splits on colons and spaces and needs exactly six parts, which fill a Date in the default
	 * time zone. The result replaces time as an epoch-millisecond string, so a second call splits
	 * it into one part and returns it unchanged; text that doesn't give six parts is returned as
	 * read.
	 */
	public String getTime() {
		if (!time.equals("")) {
			String[] dateArray = time.split("[: ]");
			if (dateArray.length == 6) {
				Date d = new Date();
				d.setYear(Integer.parseInt(dateArray[0]) - 1900);
				d.setMonth(Integer.parseInt(dateArray[1]) - 1);
				d.setDate(Integer.parseInt(dateArray[2]));
				d.setHours(Integer.parseInt(dateArray[3]));
				d.setMinutes(Integer.parseInt(dateArray[4]));
				d.setSeconds(Integer.parseInt(dateArray[5]));
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				time = "" + c.getTimeInMillis();
			}
		}
		return time;
	}

	/**
	 * -999 means no tag was read, 0,0 counts as no position, and 404 in either coordinate is
	 * rejected too.
	 */
	public boolean isGeoTag() {
		if (latitude == -999 || longitude == -999) {
			return false;
		} else if (latitude == 0 && longitude == 0) {
			return false;
		} else if (latitude == 404 || longitude == 404) {
			return false;
		}

		return true;
	}

	/**
	 * Prefixes N for positive values and S otherwise, zero included, then whole degrees with ",
	 * whole minutes with ' and the remaining seconds; 37.51 gives N37"30' then about 36 seconds.
	 * The result is cut to at most 16 characters, trimming long decimal seconds.
	 */
	public String getLatitude() {
		String lat = "";
		double nowLat = latitude;
		if (nowLat > 0) {
			lat += "N";
		} else {
			lat += "S";
		}
		nowLat = Math.abs(nowLat);
		lat += (int) nowLat + "\"";
		nowLat = nowLat - (int) nowLat;
		lat += (int) (nowLat * 60) + "'";
		nowLat = (nowLat * 60) - (int) (nowLat * 60);
		lat += "" + (nowLat * 60);
		return lat.substring(0, Math.min(16, lat.length()));
	}
	
	/**
	 * Decimal degrees as parsed, or -999 when none was found.
	 */
	public double getDoubleLatitude() {
		return latitude;
	}

	/**
	 * Same format as the instance getter, for any value passed in.
	 */
	public static String getLatitude(double nowLat) {
		String lat = "";
		if (nowLat > 0) {
			lat += "N";
		} else {
			lat += "S";
		}
		nowLat = Math.abs(nowLat);
		lat += (int) nowLat + "\"";
		nowLat = nowLat - (int) nowLat;
		lat += (int) (nowLat * 60) + "'";
		nowLat = (nowLat * 60) - (int) (nowLat * 60);
		lat += "" + (nowLat * 60);
		return lat.substring(0, Math.min(16, lat.length()));
	}

	/**
	 * Longitude form of getLatitude: E for positive values, W otherwise, with the same layout and
	 * 16-character cut.
	 */
	public String getLongitude() {
		String lon = "";
		double nowLon = longitude;
		if (nowLon > 0) {
			lon += "E";
		} else {
			lon += "W";
		}
		nowLon = Math.abs(nowLon);
		lon += (int) nowLon + "\"";
		nowLon = nowLon - (int) nowLon;
		lon += (int) (nowLon * 60) + "'";
		nowLon = (nowLon * 60) - (int) (nowLon * 60);
		lon += "" + (nowLon * 60);
		return lon.substring(0, Math.min(16, lon.length()));
	}
	
	public double getDoubleLongitude() {
		return longitude;
	}

	/**
	 * Static form of the same longitude formatting.
	 */
	public static String getLongitude(double nowLon) {
		String lon = "";
		if (nowLon > 0) {
			lon += "E";
		} else {
			lon += "W";
		}
		nowLon = Math.abs(nowLon);
		lon += (int) nowLon + "\"";
		nowLon = nowLon - (int) nowLon;
		lon += (int) (nowLon * 60) + "'";
		nowLon = (nowLon * 60) - (int) (nowLon * 60);
		lon += "" + (nowLon * 60);
		return lon.substring(0, Math.min(16, lon.length()));
	}

	public double getSimpleLatitude() {
		return latitude;
	}

	public double getSimpleLongitude() {
		return longitude;
	}
}
