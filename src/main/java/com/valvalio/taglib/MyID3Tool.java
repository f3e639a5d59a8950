/*
 * Reads ID3 metadata from a file with MyID3 and wraps it, either as an MP3Information that can be
 * edited and written back, or as an ID3Tag_backup carrying title, artist and album. A small helper
 * also formats a number as two hex digits.
 */
package com.valvalio.taglib;

import java.io.File;
import java.io.IOException;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MyID3Tool {
	public static MP3Information readTag(String filepath) {
		MP3Information mp3Info = null;
		MyID3 myId3 = new MyID3();
		try {
			File file = new File(filepath);
			MusicMetadataSet src_set = myId3.read(file);
			
			// A null set, like an IO or ID3 read error, leaves the method returning null.
			if (src_set != null) {
				mp3Info = new MP3Information(src_set, filepath);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ID3ReadException e) {
			e.printStackTrace();
		}
		
		return mp3Info;
	}
	
	
	public ID3Tag_backup parse(String filepath) {
		ID3Tag_backup ret = new ID3Tag_backup(filepath);
		
		MyID3 myId3 = new MyID3();
		
		try {  
            File file = new File(filepath);  
            MusicMetadataSet src_set = myId3.read(file);  
  
            if (src_set == null) {  
                // With no tags, the file name, extension included, becomes the title. A null song
                // title from the metadata leaves the title unset, so getTitle falls back to the
                // path tail.
                ret.setTitle( file.getName() );
            } else {
                IMusicMetadata metadata = src_set.getSimplified();  
                ret.setTitle(metadata.getSongTitle());
                ret.setArtist(metadata.getArtist());
                ret.setAlbum(metadata.getAlbum());
            }
        } catch (IOException e) {  
            e.printStackTrace();  
        } catch (ID3ReadException e) {  
            e.printStackTrace();  
        }  
		
		return ret;
	}
	
	String d2h(int dex) {
		// Digits above 9 map to uppercase letters: 171 gives high 10 and low 11, hence "AB". Only
		// 0 to 255 fit in two digits.
		int high = dex / 16;
		int low = dex % 16;
		char chigh, clow;
		if (high > 9) {
			chigh = (char)(high + 'A' - 10);
		} else {
			chigh = (char)(high + '0');
		}
		
		if (low > 9) {
			clow = (char)(low + 'A' - 10);
		} else {
			clow = (char)(low + '0');
		}
		
		return new String(new char[]{chigh, clow});
	}
}
