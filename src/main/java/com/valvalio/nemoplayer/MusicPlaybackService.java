/*
 * Owns one MediaPlayer for the whole service life, created in onCreate and released in onDestroy.
 * openfile loads a path synchronously and fills track fields from MediaStore, and gotoTrack picks
 * the next entry from the Playlist using the shuffle and repeat modes. mLoaded is the shared
 * guard: every call that touches the player checks it, and stop and openfile clear it. Each state
 * change is broadcast and also pushed straight to MainWidget, while the binder stub simply
 * forwards activity calls to these methods.
 */
package com.valvalio.nemoplayer;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the music queue with a MediaPlayer. Activities drive it through IMediaPlaybackService,
 * the widget through start intents and the musicservicecommand broadcast.
 */
public class MusicPlaybackService extends Service {

	public static final String META_CHANGED = "com.valvalio.nemoplayer.metachanged";
	public static final String PLAYSTATE_CHANGED = "com.valvalio.nemoplayer.playstatechanged";
	public static final String PLAYBACK_COMPLETE = "com.valvalio.nemoplayer.playbackcomplete";
	public static final String SERVICECMD = "com.valvalio.nemoplayer.musicservicecommand";
	public static final String TOGGLEPAUSE_ACTION = SERVICECMD + ".togglepause";
	public static final String NEXT_ACTION = SERVICECMD + ".next";
	public static final String VOLUP_ACTION = SERVICECMD + ".volup";
	public static final String VOLDOWN_ACTION = SERVICECMD + ".voldown";

	private MediaPlayer mPlayer;
	/**
	 * True only after prepare succeeded and until the next reset, so the player is never started,
	 * sought or queried while idle or after a failed load.
	 */
	private boolean mLoaded = false;
	private Playlist mPlaylist;
	// the path as given to openfile, "_<?n?>" marker included
	private String mPath;
	/**
	 * Mode 1 picks random entries in gotoTrack; any other value walks the list in order.
	 */
	private int mShuffleMode = 0;
	/**
	 * Mode 1 loops the finished track in the completion listener; any nonzero mode also wraps the
	 * list at either end in gotoTrack.
	 */
	private int mRepeatMode = 0;
	private String mTrackName, mArtistName, mAlbumName;
	private int mAlbumId = -1;
	private long mAudioId = -1;
	private Random mRandom = new Random();

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Under repeat mode 1 the same track restarts; every other mode goes through
				// gotoTrack, which handles shuffle, wrapping and the end of the list.
				if (mRepeatMode == 1) {
					mPlayer.seekTo(0);
					mPlayer.start();
				} else
					gotoTrack(true);
			}
		});
		// Only SERVICECMD broadcasts reach mIntentReceiver, and onDestroy must unregister it
		// before the service goes.
		registerReceiver(mIntentReceiver, new IntentFilter(SERVICECMD));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mIntentReceiver);
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent gives a null action, which matches none of the commands, so the start does
		// nothing.
		String action = intent != null ? intent.getAction() : null;
		if (TOGGLEPAUSE_ACTION.equals(action)) {
			if (isPlaying())
				pause();
			else
				play();
		} else if (NEXT_ACTION.equals(action)) {
			gotoTrack(true);
		} else if (VOLUP_ACTION.equals(action) || VOLDOWN_ACTION.equals(action)) {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Flags 0 change the music stream volume by one step without asking for any volume UI.
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, VOLUP_ACTION.equals(action)
					? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
		}
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the widget update command is handled: the given widget ids are redrawn with
			// this service as their source.
			if (MainWidget.CMDAPPWIDGETUPDATE.equals(intent.getStringExtra("command"))) {
				int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				MainWidget.getInstance().performUpdate(MusicPlaybackService.this, appWidgetIds, null);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void notifyChange(String what) {
		Intent i = new Intent(what);
		// Only META_CHANGED carries the path, with the marker still in it, so receivers can match
		// it against their own list entries.
		if (what.equals(META_CHANGED))
			i.putExtra("path", mPath);
		sendBroadcast(i);
		// The widget is told directly as well as through the broadcast, so it updates even without
		// a receiver of its own.
		MainWidget.getInstance().notifyChange(this, what);
	}

	public void setPlaylist(String name, String[] paths) {
		// The new queue is moved to the path already loaded, so next and prev continue from the
		// track that is playing instead of the list start.
		mPlaylist = new Playlist(name, paths);
		if (mPath != null)
			mPlaylist.moveToFile(mPath);
	}

	public String[] getPlaylist() {
		if (mPlaylist == null)
			return null;
		// A fresh array of the queue's paths; null when no playlist was ever set.
		return mPlaylist.getPathList().toArray(new String[0]);
	}

	/** Loads path at once, so duration() is known on return; the loaded path keeps playing. */
	public void openfile(String path) {
		// Repositioning runs before the same-path check, so reopening the playing track still
		// moves the queue to it.
		if (mPlaylist != null)
			mPlaylist.moveToFile(path);
		if (mLoaded && path.equals(mPath))
			return;
		mPath = path;
		String file = path.replaceAll(NemoNumber.parseRegex, ""); // strip the "_<?n?>" marker
		// Resetting first returns the player to idle, which setDataSource needs; clearing mLoaded
		// means a failed load leaves the service marked empty.
		mPlayer.reset();
		mLoaded = false;
		try {
			mPlayer.setDataSource(file);
			// prepare blocks until the file is ready. Any failure is only printed: mLoaded stays
			// false, yet the track fields are still filled and META_CHANGED is still sent.
			mPlayer.prepare();
			mLoaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		readTrackInfo(file);
		if (mLoaded)
			RecentlyController.updateRecentPlayed(this, file);
		notifyChange(META_CHANGED);
	}

	private void readTrackInfo(String file) {
		// Defaults used when MediaStore has no row whose DATA equals the path exactly: the file
		// name as title, empty artist and album, and -1 for both ids.
		mTrackName = new File(file).getName();
		mArtistName = "";
		mAlbumName = "";
		mAlbumId = -1;
		mAudioId = -1;
		String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID };
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				proj, MediaStore.Audio.Media.DATA + "=?", new String[] { file }, null);
		if (c == null)
			return;
		if (c.moveToFirst()) {
			mAudioId = c.getLong(0);
			mTrackName = c.getString(1);
			mArtistName = c.getString(2);
			mAlbumName = c.getString(3);
			mAlbumId = c.getInt(4);
		}
		c.close();
	}

	public void play() {
		if (mLoaded) {
			mPlayer.start();
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	public void pause() {
		if (isPlaying()) {
			mPlayer.pause();
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	public void stop() {
		mPlayer.reset();
		mLoaded = false;
	}

	public boolean isPlaying() {
		// mLoaded is checked first so the player is never asked while reset.
		return mLoaded && mPlayer.isPlaying();
	}

	/**
	 * Shuffle picks any entry; otherwise the next (or previous) one, wrapping with a repeat mode
	 * on. Past the end it stops and sends playbackcomplete; before the start it restarts the track.
	 */
	private void gotoTrack(boolean forward) {
		// With no playlist or an empty one, next and prev do nothing.
		if (mPlaylist == null || mPlaylist.size() == 0)
			return;
		String p;
		if (mShuffleMode == 1) {
			// Shuffle ignores direction and repeat mode; with 5 entries nextInt(5) gives 0 to 4
			// and may land on the current track again.
			mPlaylist.moveToIndex(mRandom.nextInt(mPlaylist.size()));
			p = mPlaylist.getCurrentPath();
		} else {
			p = forward ? mPlaylist.next() : mPlaylist.prev();
			// When next() or prev() returns null, a nonzero repeat mode wraps: forward to head(),
			// backward to tail().
			if (p == null && mRepeatMode != 0)
				p = forward ? mPlaylist.head() : mPlaylist.tail();
		}
		// Running off the end going forward stops playback and clears mLoaded before sending
		// PLAYBACK_COMPLETE.
		if (p == null && forward) {
			stop();
			notifyChange(PLAYBACK_COMPLETE);
			return;
		}
		if (p == null) {
			// Going back from the first entry restarts the current track from the start.
			seek(0);
			play();
			return;
		}
		// stop clears mLoaded, so openfile's same-path shortcut cannot fire and a track chosen
		// again, as by shuffle or a one-entry list, reloads from the start.
		stop();
		openfile(p);
		play();
	}

	public void seek(long pos) {
		if (mLoaded)
			mPlayer.seekTo((int) pos);
	}

	public String getTrackName() {
		return mTrackName;
	}

	public String getArtistName() {
		return mArtistName;
	}

	/**
	 * Every call from bound activities lands here; prev and next both go through gotoTrack, and
	 * position and duration report 0 while nothing is loaded.
	 */
	private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
		public boolean isPlaying() {
			return MusicPlaybackService.this.isPlaying();
		}
		public String getPath() {
			return mPath;
		}
		public String[] getPlaylist() {
			return MusicPlaybackService.this.getPlaylist();
		}
		public void setPlaylist(String name, String[] paths) {
			MusicPlaybackService.this.setPlaylist(name, paths);
		}
		public void openfile(String path) {
			MusicPlaybackService.this.openfile(path);
		}
		public void play() {
			MusicPlaybackService.this.play();
		}
		public void pause() {
			MusicPlaybackService.this.pause();
		}
		public void stop() {
			MusicPlaybackService.this.stop();
		}
		public void prev() {
			gotoTrack(false);
		}
		public void next() {
			gotoTrack(true);
		}
		public long position() {
			return mLoaded ? mPlayer.getCurrentPosition() : 0;
		}
		public long duration() {
			return mLoaded ? mPlayer.getDuration() : 0;
		}
		public void seek(long pos) {
			MusicPlaybackService.this.seek(pos);
		}
		public int getShuffleMode() {
			return mShuffleMode;
		}
		public void setShuffleMode(int mode) {
			mShuffleMode = mode;
		}
		public int getRepeatMode() {
			return mRepeatMode;
		}
		public void setRepeatMode(int mode) {
			mRepeatMode = mode;
		}
		public String getAlbumName() {
			return mAlbumName;
		}
		public String getTrackName() {
			return mTrackName;
		}
		public int getAlbumId() {
			return mAlbumId;
		}
		public long getAudioId() {
			return mAudioId;
		}
		public String getRecentlyPlayedPath() {
			ArrayList<String> recents = RecentlyController.getRecentPlayedByType(
					MusicPlaybackService.this, "audio");
			// The first entry of the audio recents list, or null when it is empty.
			return recents.size() > 0 ? recents.get(0) : null;
		}
	};
}
