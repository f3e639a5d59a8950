/*
 * Keeps lists of recently played file names and saved playlists as newline-separated text files in
 * the app's private files directory. The read methods create an empty file if none exists and
 * ignore read errors, so callers get whatever lines were read, possibly none. updateRecentPlayed
 * reads the general, audio and video lists first. It moves the new name to the front of each list
 * that applies and rewrites all three files with at most five entries each. Video entries carry a
 * "::" suffix holding the time of play in milliseconds.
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

public class RecentlyController {

	/**
	 * Returns lines in file order, which is newest first as written by updateRecentPlayed.
	 */
	public static ArrayList<String> getRecentPlayed(Context ctx) {
		ArrayList<String> tmp_recents = new ArrayList<String>();
		String path = ctx.getFilesDir().getPath();
		path = path + "/";

		File recents = new File(path + "recents");
		BufferedReader br;

		try {
			if (recents.exists() == false)
				recents.createNewFile();

			br = new BufferedReader(new FileReader(recents), 8192);
			String line = br.readLine();
			while (line != null) {
				tmp_recents.add(line);
				line = br.readLine();
			}
			br.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return tmp_recents;
	}

	public static ArrayList<String> getRecentPlayedByType(Context ctx,
			String mediaType) {
		ArrayList<String> tmp_recents = new ArrayList<String>();

		String path = ctx.getFilesDir().getPath();
		path = path + "/";

		File recents;
		// mediaType must not be null because equals is called on it; any other value falls back to
		// the general list.
		if (mediaType.equals("audio")) {
			recents = new File(path + "recents_audio");
		} else if (mediaType.equals("video")) {
			recents = new File(path + "recents_video");
		} else if (mediaType.equals("image")) {
			recents = new File(path + "recents_image");
		} else {
			return getRecentPlayed(ctx);
		}

		BufferedReader br;
		try {
			if (recents.exists() == false)
				recents.createNewFile();

			br = new BufferedReader(new FileReader(recents), 8192);
			String line = br.readLine();
			while (line != null) {
				tmp_recents.add(line);
				line = br.readLine();
			}
			br.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return tmp_recents;
	}

	public static void updateRecentPlayed(Context ctx, String new_file_name) {
		ArrayList<String> recents = getRecentPlayed(ctx);
		ArrayList<String> recentsAudio = getRecentPlayedByType(ctx,
				"audio");
		ArrayList<String> recentsVideo = getRecentPlayedByType(ctx,
				"video");

		// Removing before inserting at index 0 keeps each name once and moves a replayed file to
		// the top, e.g. [b, a, c] played with a becomes [a, b, c].
		if (recents.contains(new_file_name))
			recents.remove(new_file_name);
		recents.add(0, new_file_name);

		// ".mp4" is in both extension lists, so such a file is added to both the audio and the
		// video list.
		if (SupportCodec.isAudioSupport(new_file_name)) {
			if (recentsAudio.contains(new_file_name))
				recentsAudio.remove(new_file_name);
			recentsAudio.add(0, new_file_name);
		}

		if (SupportCodec.isVideoSupport(new_file_name)) {
			// Stored video entries are "name::millis", so only the part before "::" is compared;
			// breaking right after remove stops the for-each loop from stepping over the changed
			// list, so only the first match is removed.
			for (String vid : recentsVideo) {
				if (vid.split("::")[0].equals(new_file_name)) {
					recentsVideo.remove(vid);
					break;
				}
			}

			// The timestamp records when this video was last started; the general and audio lists
			// store the bare name.
			recentsVideo.add(0, new_file_name + "::"
					+ Long.toString(System.currentTimeMillis()));
		}

		if (ctx.getFilesDir().exists() == false)
			ctx.getFilesDir().mkdir();

		String path = ctx.getFilesDir().getPath();
		path = path + "/";
		File recents_file = new File(path + "recents");
		File recentsAudio_file = new File(path + "recents_audio");
		File recentsVideo_file = new File(path + "recents_video");
		ListIterator<String> iter;
		ListIterator<String> iterAudio;
		ListIterator<String> iterVideo;

		BufferedWriter bw;
		BufferedWriter bwAudio;
		BufferedWriter bwVideo;

		try {
			if (recents_file.exists() == false) {
				recents_file.createNewFile();
			}

			if (recentsAudio_file.exists() == false) {
				recentsAudio_file.createNewFile();
			}

			if (recentsVideo_file.exists() == false) {
				recentsVideo_file.createNewFile();
			}

			// FileWriter truncates each file, so the lists written below replace the old contents
			// entirely.
			bw = new BufferedWriter(new FileWriter(recents_file), 8192);
			bwAudio = new BufferedWriter(new FileWriter(recentsAudio_file),
					8192);
			bwVideo = new BufferedWriter(new FileWriter(recentsVideo_file),
					8192);

			iter = recents.listIterator();
			iterAudio = recentsAudio.listIterator();
			iterVideo = recentsVideo.listIterator();

			// Only the first five entries are written, so an entry pushed to index 5 is gone after
			// the next read.
			int max_event = 0;
			while (iter.hasNext() && max_event < 5) {
				String str = iter.next();
				bw.write(str + "\n");

				max_event++;
			}

			max_event = 0;
			while (iterAudio.hasNext() && max_event < 5) {
				String str = iterAudio.next();
				bwAudio.write(str + "\n");

				max_event++;
			}

			max_event = 0;
			while (iterVideo.hasNext() && max_event < 5) {
				String str = iterVideo.next();
				bwVideo.write(str + "\n");

				max_event++;
			}

			bw.close();
			bwAudio.close();
			bwVideo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file named by playlist with one entry per line in list order; playlist is
	 * used as a file name under the files directory.
	 */
	public static void updateLastPlaylist(Context ctx,
			ArrayList<String> new_videos, String playlist) {

		if (ctx.getFilesDir().exists() == false)
			ctx.getFilesDir().mkdir();

		String path = ctx.getFilesDir().getPath();
		path = path + "/";
		File last_playlist = new File(path + playlist);
		ListIterator<String> iter;

		BufferedWriter bw;
		try {
			if (last_playlist.exists() == false) {
				last_playlist.createNewFile();
			}

			bw = new BufferedWriter(new FileWriter(last_playlist), 8192);

			iter = new_videos.listIterator();

			while (iter.hasNext()) {
				String str = iter.next();
				bw.write(str + "\n");
			}

			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads back what updateLastPlaylist wrote, in the same order, or an empty list if the file is
	 * new or unreadable.
	 */
	public static ArrayList<String> getLastPlaylist(Context ctx, String playlist) {
		ArrayList<String> tmp_playlist = new ArrayList<String>();
		String path = ctx.getFilesDir().getPath();
		path = path + "/";

		File last_playlist = new File(path + playlist);
		BufferedReader br;

		try {
			if (last_playlist.exists() == false)
				last_playlist.createNewFile();

			br = new BufferedReader(new FileReader(last_playlist), 8192);
			String line = br.readLine();
			while (line != null) {
				tmp_playlist.add(line);
				line = br.readLine();
			}
			br.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return tmp_playlist;
	}

	/**
	 * Deleting the files is enough, because each reader recreates an empty file on its next call.
	 */
	public static void clearRecentPlayed(Context ctx) {
		if (ctx.getFilesDir().exists() == false)
			ctx.getFilesDir().mkdir();

		String path = ctx.getFilesDir().getPath();
		path = path + "/";
		File recents_file = new File(path + "recents");
		File recentsAudio_file = new File(path + "recents_audio");
		File recentsVideo_file = new File(path + "recents_video");

		if (recents_file.exists())
			recents_file.delete();
		if (recentsAudio_file.exists())
			recentsAudio_file.delete();
		if (recentsVideo_file.exists())
			recentsVideo_file.delete();
	}
}
