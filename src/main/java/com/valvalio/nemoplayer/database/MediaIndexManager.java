package com.valvalio.nemoplayer.database;

import android.content.Context;

import java.util.ArrayList;

/**
 * Subclasses decide how one file is re-indexed; synchronize only decides which files need it.
 */
public abstract class MediaIndexManager {
	// Each entry is {path, last modified time}; files whose stored time differs are re-indexed.
	public void synchronize(Context ctx, ArrayList<String[]> arrayL){
		MediaDatabaseAdapter ada = new MediaDatabaseAdapter(ctx);
		ada.open();
		for(String[] s : arrayL){
			try{
				String path = s[0];
				long last_modified = Long.parseLong(s[1]);
				// A path with no stored row returns -1, so new files are indexed as well.
				if(ada.getLastModified(path) != last_modified){
					updateFile(path);
				}
			}
			catch(NullPointerException e){
				
			}
			catch(NumberFormatException e){
				
			}
		}
		ada.close();
	}
	public abstract void updateFile(String path);
}
