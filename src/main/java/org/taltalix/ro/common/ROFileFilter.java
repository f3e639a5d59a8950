/*
 * Decides which directory entries a file listing shows. Directories and .m3u files are checked
 * first against two flags. Any other name is matched by its lowercased extension against the list
 * for the chosen type. The static factories fix the usual combinations; the .m3u factory uses
 * NOMEDIA, which falls to the default branch, so only directories and .m3u files pass it, and the
 * playlist factory lists neither directories nor .m3u files.
 */
package org.taltalix.ro.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FileNameFilter的實作
 * 用來過濾檔案
 *
 */
public class ROFileFilter implements FilenameFilter {
	
	public enum FilterType {
		NOMEDIA,
		VIDEO,
		AUDIO,
		IMAGE,
		ALLFILE,
		PLAYLIST
	};

	/**
	 * The type picks which extension list applies once the directory and .m3u checks have not
	 * already accepted the name.
	 */
	FilterType mType;
	boolean mListDir;
	boolean mListM3U;
	
	public ROFileFilter(FilterType type, boolean listDir, boolean listM3U){
		mType = type;
		mListDir = listDir;
		mListM3U = listM3U;
	}
	
	public static ROFileFilter getVideoFilter(){
		return new ROFileFilter(FilterType.VIDEO, true, false);
	}
	
	public static ROFileFilter getMusicFileFilter(){
		return new ROFileFilter(FilterType.AUDIO, true, false);
	}
	
	public static ROFileFilter getImageFileFilter(){
		return new ROFileFilter(FilterType.IMAGE, true, false);
	}
	
	public static ROFileFilter getMusicAndM3UFilter(){
		return new ROFileFilter(FilterType.AUDIO, true, true);
	}
	
	public static ROFileFilter getM3UFilter(){
		return new ROFileFilter(FilterType.NOMEDIA, true, true);
	}
	
	public static ROFileFilter getAllFileFilter(){
		return new ROFileFilter(FilterType.ALLFILE, true, true);
	}
	
	public static ROFileFilter getPlaylistFilter(){
		return new ROFileFilter(FilterType.PLAYLIST, false, false);
	}

	@Override
	public boolean accept(File dir, String name) {
		boolean result;
		// The path is rebuilt from dir and name and checked on disk for every entry, even when
		// directories are not listed.
		if (new File(dir+"/"+name).isDirectory() && mListDir) {
			result = true;
		}
		else if (name.toLowerCase().endsWith(".m3u") && mListM3U){ 
			result = true;
		}
		else {
			switch(mType){
			case VIDEO:
				result = name.toLowerCase().endsWith(".mp4") ||
				         name.toLowerCase().endsWith(".3gp") ||
				         name.toLowerCase().endsWith(".m4v") ||
				         name.toLowerCase().endsWith(".wmv") ||
				         name.toLowerCase().endsWith(".rm")  ||
				         name.toLowerCase().endsWith(".rmvb");
				break;
			case AUDIO:
				result = name.toLowerCase().endsWith(".mp3") ||
						 name.toLowerCase().endsWith(".m4a") ||
						 name.toLowerCase().endsWith(".amr") ||
						 name.toLowerCase().endsWith(".wma") ||
						 name.toLowerCase().endsWith(".ogg") ||
						 name.toLowerCase().endsWith(".wav") ||
						 name.toLowerCase().endsWith(".mid") ||
						 name.toLowerCase().endsWith(".xmf") ||
						 name.toLowerCase().endsWith(".mxmf") ||
						 name.toLowerCase().endsWith(".rtttl") ||
						 name.toLowerCase().endsWith(".rtx") ||
						 name.toLowerCase().endsWith(".ota") ||
						 name.toLowerCase().endsWith(".imy") ||
						 name.toLowerCase().endsWith(".aac");
				break;
			case IMAGE:
				result = name.toLowerCase().endsWith(".jpg") ||
						 name.toLowerCase().endsWith(".gif") ||
						 name.toLowerCase().endsWith(".png") ||
						 name.toLowerCase().endsWith(".bmp");
				break;
			case PLAYLIST: 
				result = name.toLowerCase().endsWith(".nmpl") || name.toLowerCase().endsWith(".wpl");
				break;
			case ALLFILE:
				result = true;
				break;
			// NOMEDIA lands here, so under that type only the directory and .m3u branches can
			// accept anything.
			default:
				result = false;
			}
			
		}
        return result;
	}

}
