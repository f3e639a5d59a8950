/*
 * Holds an ordered list of file paths together with a current index for stepping through them.
 * next and prev move one step and return the new path; at either end they return null and leave
 * the index unchanged. head and tail jump to the ends, and moveToFile and moveToIndex set the
 * position directly.
 */
package com.valvalio.nemoplayer;

import java.util.ArrayList;

public class Playlist {
	
	private ArrayList<String> mPathList;
	/**
	 * Starts at 0. moveToFile sets it to -1 when the path is absent, after which next returns the
	 * first path.
	 */
	private int mCurrent;
	public Playlist(String listname, String[] pathlist)
	{
		mPathList = new ArrayList<String>();

		// Duplicate paths are kept; moveToFile then selects the first occurrence.
		for(String s : pathlist)
			mPathList.add(s);

	}
	public void moveToFile(String path)
	{
		mCurrent = mPathList.indexOf(path);
	}
	
	public void moveToIndex(int index)
	{
		mCurrent = index;
	}
	
	public String next()
	{
		if(mCurrent >= mPathList.size()-1)
			return null;
		else
		{
			mCurrent++;
			return mPathList.get(mCurrent);
		}
	}
	
	public String prev()
	{
		if(mCurrent <= 0)
			return null;
		else
		{
			mCurrent--;
			return mPathList.get(mCurrent);
		}
	}
	
	public String head()
	{
		if (mPathList.size() == 0)
			return null;
		mCurrent=0;
		return mPathList.get(mCurrent);
	}
	
	public String tail()
	{
		if (mPathList.size() == 0)
			return null;
		mCurrent=mPathList.size()-1;
		return mPathList.get(mCurrent);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this playlist.
	 */
	public ArrayList<String> getPathList()
	{
		return mPathList;
	}
	
	public int getCurrentIndex()
	{
		return mCurrent;
	}
	
	public String getCurrentPath()
	{
		return mPathList.get(mCurrent);
	}
	
	public int size()
	{
		return mPathList.size();
	}

}
