/*
 * Keeps the app's media indexes and cover thumbnails in step with the device's storage as an
 * Android service. broadcastRec, registered in onCreate, reacts to boot, mount and media-scanner
 * events: start events set the shared mIsLoading flag, while finish events and the app's own
 * broadcast call startScanner. startScanner waits for requests to stop arriving, then removes
 * cached index files, validates the album-art index and recreates a playlist, stepping
 * mLoadingProgress as it goes. Bound clients use the AIDL stub to run a full rescan (images,
 * music, video, then XML playlists) or to query state. Static helpers run worker threads that
 * extract album covers and video key frames; these share the static startPosition and stopExtract
 * fields and publish results in static lists.
 */
package com.valvalio.nemoplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.widget.Toast;

import com.valvalio.nemoplayer.database.JPGIndexManager;
import com.valvalio.nemoplayer.database.MP3IndexManager;
import com.valvalio.nemoplayer.database.MP4IndexManager;
import com.valvalio.nemoplayer.database.MediaDatabaseAdapter;
import com.valvalio.nemoplayer.mediainfo.ID3Decoder;
import com.valvalio.nemoplayer.mediainfo.MediaInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.taltalix.ro.common.ROFileFilter;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WatchdogService extends Service {
	
	/**
	 * Action of the app's own broadcast; broadcastRec answers it by calling startScanner, the same
	 * as a finished media scan.
	 */
	public static final String BROADCAST_WATCHDOG_TO_SCAN = "com.valvalio.nemoplayer.watchdogservice";
	
	/**
	 * Set true in onCreate and false in onDestroy; static so other code can check it without
	 * binding.
	 */
	static boolean mIsCreated = false;
	/**
	 * Set by broadcastRec on boot, mount and scanner-start events and by loadFiles for the length
	 * of a full rescan; cleared at the end of the startScanner thread and of loadFiles.
	 * ImageContentObserver reads it to hold back image reloads while loading runs.
	 */
	public static boolean mIsLoading = false;
    /**
     * Stage marker read through getLoadingProgress: the scanner thread moves it through 0, 50,
     * 100, 200, 250 and 300, decodeMusicID3 adds to it per row, and broadcastRec and
     * resetLoadingProgress put it back to 0.
     */
    private static int mLoadingProgress = 0;
    
    /**
     * Audio table that the readCover methods query for the songs of an album.
     */
    final static Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Album-art table into which readCover inserts a row when it creates a new cover file that the
     * media store did not already list.
     */
    final static Uri albumUri = Uri.parse("content://media/external/audio/albumart");
    
    /**
     * Exposed only through the binder's getValue and setValue.
     */
    private int mValue = 0;
    
    /**
     * Created by registerImageContentObservers and registered on the external images table.
     */
    private ImageContentObserver mImageObserver = null;
    /**
     * Passed to the image observer so that its onChange callbacks are posted through this handler.
     */
    private Handler handler = new Handler();
    /**
     * Time of the latest startScanner call; volatile because the calling thread writes it and the
     * debounce thread reads it.
     */
    private volatile long mLastScanned;
    /**
     * Quiet time in ms that ImageContentObserver waits after the last image change before it
     * reloads images.
     */
    final private int WAIT_BEFORE_SYNC = 2000;
    /**
     * Quiet time in ms that startScanner's thread waits after the last scan request before it
     * starts work.
     */
    final private int WAIT_BEFORE_DECODE = 2000;
    /**
     * True while an image-reload debounce thread exists, so further change notifications only
     * refresh mLastTriggered.
     */
    private volatile boolean mThreadStarted = false;
    /**
     * True while a startScanner thread exists; set before the thread starts and cleared as its
     * last steps.
     */
    private volatile boolean mDecoderThreadStarted = false;

    /**
     * Debounced trigger: every call moves mLastScanned forward, but only a call made while no
     * thread runs starts one. Example: calls at t=0 and t=1500 ms; the thread sleeps to t=2000,
     * sees 500 ms since the last call, sleeps 2000-500+50=1550 ms to t=3550, finds 2050 ms elapsed
     * and goes on.
     */
    public void startScanner()
    {
		mLastScanned = System.currentTimeMillis();

		if (mDecoderThreadStarted == false)
		{
			// Set before the thread starts, so calls that come in during the wait only refresh
			// mLastScanned.
			mDecoderThreadStarted = true;
			
			new Thread() {
					@Override
					public void run() {
				    	mLoadingProgress = 0;
   						
						try {
							// The first sleep covers the quiet window of the request that started
							// the thread.
							Thread.sleep(WAIT_BEFORE_DECODE);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// wait until no new scan request came in for WAIT_BEFORE_DECODE ms
						long current = System.currentTimeMillis();
			    		while (current - mLastScanned < WAIT_BEFORE_DECODE) {
							try {
								// Sleeps for what is left of the window plus a 50 ms margin, so
								// the recheck normally lands just past the window.
								Thread.sleep((WAIT_BEFORE_DECODE - (current - mLastScanned)) + 50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							current = System.currentTimeMillis();
			    		}
		   					   						   				
				    	// Each step has its own try, so a failure in one still lets the later
				    	// steps and the final flag reset run.
				    	try {
							deleteFolderIndex();
						} catch (Exception e) {
						}

				    	try {
							deleteTimeIndex();
						} catch (Exception e) {
						}
				    	
				    	// validate AlbumArt index
				    	mLoadingProgress = 50;
				    	try {
				    		// Runs after the two deletions; it may delete the album-art index as
				    		// well if it finds a malformed line.
				    		checkAlbumArt();
						} catch (Exception e) {
						}
				    	
				        mLoadingProgress = 100;
				    	
				        // re-create DynamicFolder playlist
				        try {
							WatchdogService.createDFPlaylist(getContentResolver());
						} catch (Exception e1) {
						}
				    	mLoadingProgress = 200;
				        
			            try {
				    		// This stage only moves the progress value.
				    		mLoadingProgress = 250;
				        } catch(Exception ex) {
			        	}

			    		mLoadingProgress = 300;

			    		// Cleared last, so a request after this point starts a fresh thread;
			    		// clearing mIsLoading also lets image reloads run again.
			    		mDecoderThreadStarted = false;
    	    			mIsLoading = false;
					}
			}.start();
		}
    }
    
	/**
	 * Registers the same receiver twice: the system media actions with the "file" data scheme, and
	 * the app's own action in a second filter with no scheme, because a filter that names a data
	 * scheme only matches intents that carry data of that scheme.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        IntentFilter filter_scanner = new IntentFilter();
        
        filter_scanner.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter_scanner.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter_scanner.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter_scanner.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter_scanner.addDataScheme("file");

        registerReceiver(broadcastRec, filter_scanner);
        registerReceiver(broadcastRec, new IntentFilter(BROADCAST_WATCHDOG_TO_SCAN));

        mIsCreated = true;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Only a start whose intent carries the extra fromMainActivity=true runs the scanner; any
		// other start just keeps the service alive.
		super.onStart(intent, startId);
		if (intent != null && intent.getBooleanExtra("fromMainActivity", false) == true) {
			startScanner();
    	}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        mIsCreated = false;
        
        Toast.makeText(this, R.string.watchdogdestroyed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance.
        return mBinder;
    }

    /**
     * implements the aidl interface
     */
    private final IWatchdogService.Stub mBinder = new IWatchdogService.Stub() {

        public int getValue() throws RemoteException {
            return mValue;
        }

        public void setValue(int value) throws RemoteException {
            mValue = value;

        }

		@Override
		public void loadFiles() {
			WatchdogService.this.loadFiles();
		}

		@Override
		public void loadPlaylists() {
			WatchdogService.this.loadPlaylists();
		}

		@Override
		public void parsePlaylist(String filepath) {
			WatchdogService.this.parsePlaylist(filepath);
		}

		@Override
		public boolean isLoading() {
			return WatchdogService.this.isLoading();
		}

		@Override
		public boolean isMediaScannerScanning() {
			// Passes the service's own content resolver.
			return WatchdogService.this.isMediaScannerScanning(getContentResolver());
		}

    };

    /**
	*	Re-creates the playlist named "Music-To-Go".
	**/
    public static void createDFPlaylist(ContentResolver cr) throws Exception 
    {
    	// Finds the playlist row by name; if one exists it deletes that row by ID and queries
    	// again, and if no row is left it inserts a new one with only the name, so the result is
    	// an empty playlist under a new ID. With two rows of that name only the first is deleted,
    	// the second query finds the other, and no insert happens.
    	Uri musicUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

		String[] projection = new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
        };

		// The name is a literal inside the SQL, quoted with double quotes.
		String selection = MediaStore.Audio.Playlists.NAME + "=\"Music-To-Go\"";
		
		Cursor cur = cr.query(musicUri, projection, selection, null, null);
		
		if (cur != null && cur.moveToFirst())
		{
	    	int playlistID = cur.getInt(0);
	    	String where = MediaStore.Audio.Playlists._ID + "=" + playlistID;
	    	cr.delete(musicUri, where, null);
	    	
	    	cur = cr.query(musicUri, projection, selection, null, null);
		}
		
		// A null cursor also counts as no playlist, so the insert is tried.
		if (cur == null || !cur.moveToFirst())
		{
			// no such playlist left, insert it into the playlist table
			ContentValues values = new ContentValues(1);
	    	values.put(MediaStore.Audio.Playlists.NAME, "Music-To-Go");
	    	
	    	cr.insert(musicUri, values);
		}    	
    }
    
	/**
	 * [album ID, small cover path] pairs added by the background readCover thread; the list is
	 * replaced at each thread start and returned as-is by getUpdatedAlbumArt.
	 */
	private static ArrayList<String[]> albumIDAlbumArtPath = new ArrayList<String[]>();	
	/**
	 * Index into the ID list where the next extraction step looks; shared by the cover and
	 * key-frame threads and movable from outside through setStartPosition.
	 */
	private static int startPosition = 0;
	/**
	 * Checked at the top of each loop of both extraction threads and inside the per-song loop; set
	 * only through stopExtract(boolean).
	 */
	private static boolean stopExtract = false;
	/**
	 * Starts a thread that walks albumID circularly from startPosition and handles only IDs still
	 * in unExtractedAlbumID, removing each as it goes. For each album it reuses the paths in
	 * albumArtHM or makes new names, tries the media store's art path, the song's embedded art,
	 * then a folder image, records the outcome, and keeps the file at albumartpath (lines
	 * "id|big|small") in step with albumArtHM.
	 */
	public static void readCover(final Context context,
								 final ContentResolver contentResolver, 
								 final HashMap<Integer,Integer> unExtractedAlbumID,
								 final ArrayList<Integer> albumID,
								 final String albumartpath,
								 final HashMap<Integer, String[]> albumArtHM) throws Exception, OutOfMemoryError
	{
		new Thread() {
	        @Override
	        public void run() {
	        	startPosition = 0;
				Random random = new Random();
				albumIDAlbumArtPath = new ArrayList<String[]>();
				// Counts down from the map's starting size, so the thread does at most that many
				// albums even if IDs are added later.
				int remainingAlbums = unExtractedAlbumID.size();
				
				while(!stopExtract && remainingAlbums > 0)
				{
	        		// Wraps to the start once the index runs past the list.
	        		if(startPosition >= albumID.size()){
	        			startPosition = 0;
	        		}
					try{
	        			// IDs no longer pending are passed over; an exception here, such as an
	        			// index out of range after the list shrank, restarts the walk at 0.
	        			if(!unExtractedAlbumID.containsKey(albumID.get(startPosition))){
	        				startPosition++;
	        				continue;
	        			}
					}catch(Exception e){
						startPosition = 0;
						continue;
					}
	        		
	        		// The position moves past this album before the work, so the next round
	        		// follows on from here unless setStartPosition moves it in the meantime.
	        		int index = startPosition;
	        		startPosition++;
	        		if(startPosition >= albumID.size()){
	        			startPosition = 0;
	        		}
	        		
	        		// Removed before extraction, so an album whose extraction fails is not tried
	        		// again by this thread.
	        		unExtractedAlbumID.remove(albumID.get(index));
	        		int album_id = albumID.get(index);
					// Counts down from the map's initial size. The loop ends when it reaches 0, so
					// an empty map ends the thread at once.
					if(remainingAlbums == 0)
						break;
					remainingAlbums--;
	        				
					try {
						boolean sureGet = false;
						boolean existedInFile = false;
						boolean existedInDB = false;
						String albumArtPathBig = "";
						String albumArtPathSmall = "";
			
						String[] proj = new String[] {
							    	MediaStore.Audio.Media.ALBUM_ID,
							    	MediaStore.Audio.Media.DATA
						};
						
						if (albumArtHM.containsKey(album_id)){
							existedInFile = true;
							
							albumArtPathBig = albumArtHM.get(album_id)[0];
							albumArtPathSmall = albumArtHM.get(album_id)[1];
						}
						else{
							// Name is the current millis followed by a random 0-999; millis 123456
							// and random 42 give "12345642", so the files are "12345642.jpg" and
							// "12345642_WxH.jpg" with the portrait width and height.
							String tempPath = System.currentTimeMillis()+""+random.nextInt(1000);
							albumArtPathBig = "/sdcard/DCIM/.thumbnails/"+tempPath+".jpg";
							albumArtPathSmall = "/sdcard/DCIM/.thumbnails/"+tempPath+"_"+NemoNumber.ALBUM_PORT_PHOTO_WIDTH+"x"+NemoNumber.ALBUM_PORT_PHOTO_HEIGHT+".jpg";
						}	
						
						String selection = MediaStore.Audio.Media.ALBUM_ID + "=" + album_id;
	
				    	Cursor cc = contentResolver.query(musicUri, proj, selection, null, null);
						
				    	if(cc != null && cc.moveToFirst())
						{
							// Tries the album's songs in turn; the first attempt that throws no
							// exception ends the loop, whether or not it found art.
							do {
								if(stopExtract){
									cc.close();
									break;
								}
								String getAAPath = cc.getString(1);
								// Folder of the song, used by the folder-image fallback.
								String onlyPath = getAAPath.substring(0, getAAPath.lastIndexOf("/"));
		
					        	// When the media store already has an art path for the album, the
					        	// images are written to that path instead and existedInDB marks
					        	// that no new album-art row is needed.
					        	Cursor cursorAA = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					                    new String[]{MediaStore.Audio.Albums.ALBUM_ART},
					                    MediaStore.Audio.Albums._ID + " =" + album_id, null, null);
			
								if (cursorAA != null && cursorAA.moveToFirst()) {
									String path = "";
									if (!path.equals(cursorAA.getString(0)) && cursorAA.getString(0) != null) {
										path = cursorAA.getString(0);
										albumArtPathBig  = path;
										// Every ".jpg" is removed and the size suffix appended, so
										// "/x/a.jpg" becomes "/x/a_WxH.jpg".
										albumArtPathSmall = path.replaceAll("[.]jpg", "") + "_"+ NemoNumber.ALBUM_PORT_PHOTO_WIDTH+ "x"+ NemoNumber.ALBUM_PORT_PHOTO_HEIGHT+".jpg";
										existedInDB = true;
									}
								}
								cursorAA.close();
								
							try{
								// Embedded art in the song is tried first; the folder image is the
								// fallback.
								sureGet = ExtractAlbumArtFromSong(getAAPath, albumArtPathBig, albumArtPathSmall, context);
								if (!sureGet ) {
									sureGet = ExtractAlbumArtFromJPG(onlyPath, albumArtPathBig, albumArtPathSmall);
								}					
								break;
							}
							catch (OutOfMemoryError ex){
							}
							catch (NullPointerException ex){
							} catch(Exception ex) {
								ex.printStackTrace();
							} 
							
					    } while(cc.moveToNext());
				    }
		
				    cc.close();
				    // One pair per album that reached this point, for getUpdatedAlbumArt readers.
				    albumIDAlbumArtPath.add(new String[]{ String.valueOf(album_id), albumArtPathSmall});
				    	
				    if (!sureGet){
						// Failure stores the NoAlbumArt marker in both slots, so the map and index
						// file record that this album has no art.
						albumArtPathBig = NemoNumber.NoAlbumArt;
						albumArtPathSmall = NemoNumber.NoAlbumArt;
				    }
				    else if (!existedInDB){
						// A cover written to a new file is registered in the album-art table so
						// the media store can find it.
						try{
						    ContentValues values = new ContentValues(2);    
						    values.put(MediaStore.Audio.Media.ALBUM_ID, album_id);
						    values.put(MediaStore.Audio.Media.DATA, albumArtPathBig);
					        contentResolver.insert(albumUri, values);
						} catch(Exception ex) {
							ex.printStackTrace();
						}							
				    }
				    	
				    	
					// A new album adds one line to the index file; a changed entry rewrites the
					// whole file from the map, in the map's key order.
					if(!existedInFile){
						albumArtHM.put(album_id, new String[]{ albumArtPathBig, albumArtPathSmall});
				    	FileWriter fw = new FileWriter(albumartpath, true); //true, append
						fw.write(album_id+"|"+albumArtPathBig+"|"+albumArtPathSmall+"\r\n");
				        fw.close();
					}
					else if(!albumArtHM.get(album_id)[0].equals(albumArtPathBig) || !albumArtHM.get(album_id)[1].equals(albumArtPathSmall)){
						albumArtHM.put(album_id, new String[]{ albumArtPathBig, albumArtPathSmall});
						FileWriter fw = new FileWriter(albumartpath);
						Object[] keys =  albumArtHM.keySet().toArray();
						
						for(Object key:keys){
							String[] s = albumArtHM.get(key);
							fw.write(key+"|"+s[0]+"|"+s[1]+"\r\n");
						}
				        fw.close();
					}
					// Pause between albums.
					Thread.sleep(100);
				    	
				    	
				}catch(InterruptedException e){
				}catch(IOException ex){
					// A file-write failure or a null pointer ends the thread; out-of-memory errors
					// and interrupts go on to the next album, and other exceptions delete the
					// index file first.
					break;
				}catch (OutOfMemoryError ex){
				}catch (NullPointerException ex){
					break;
				} catch(Exception ex) {
					ex.printStackTrace();
					try{
						File f = new File(albumartpath);
						if(f.exists())
							f.delete();
					}catch(Exception e){
						
					} 
				}
	        }
			
	        super.run();
		}}.start();
	}	
	
	/**
	 * Handles one album on the calling thread and returns {big, small} paths, or null if an
	 * exception escapes. It uses the given song path, or the album's first song when that is null,
	 * and follows the same art sources as the threaded version. It always stores the outcome in
	 * albumArtHM and writes the index file when needed.
	 */
	public static String[] readCover(final Context context,
			 final ContentResolver contentResolver, 
			 int album_id,
			 String songAlbumArtPath,
			 final String albumartpath,
			 final HashMap<Integer, String[]> albumArtHM)
	{
		try
		{
			Random random = new Random();
			boolean sureGet = false;
			boolean existedInFile = false;
			boolean existedInDB = false;
			String albumArtPathBig = "";
			String albumArtPathSmall = "";

			String[] proj = new String[] {
				    	MediaStore.Audio.Media.ALBUM_ID,
				    	MediaStore.Audio.Media.DATA
			};
			
			if (albumArtHM.containsKey(album_id)){
				existedInFile = true;
				
				albumArtPathBig = albumArtHM.get(album_id)[0];
				albumArtPathSmall = albumArtHM.get(album_id)[1];
			}
			// An album whose cached entry is the NoAlbumArt marker gets new file names and a fresh
			// attempt, just like an unlisted album.
			if(!existedInFile || albumArtPathBig.equals(NemoNumber.NoAlbumArt)){
				String tempPath = System.currentTimeMillis()+""+random.nextInt(1000);
				albumArtPathBig = "/sdcard/DCIM/.thumbnails/"+tempPath+".jpg";
				albumArtPathSmall = "/sdcard/DCIM/.thumbnails/"+tempPath+"_"+NemoNumber.ALBUM_PORT_PHOTO_WIDTH+"x"+NemoNumber.ALBUM_PORT_PHOTO_HEIGHT+".jpg";
			}	
			
			try{
				String getAAPath = songAlbumArtPath;
				if(songAlbumArtPath == null){
					String selection = MediaStore.Audio.Media.ALBUM_ID + "=" + album_id;
					// Only the first song row of the album is used; with no row getAAPath stays
					// null and the substring below throws a NullPointerException, which is caught
					// and leaves sureGet false.
					Cursor cursor = contentResolver.query(musicUri, proj, selection, null, null);
					
					if(cursor != null && cursor.moveToFirst())
					{
						getAAPath = cursor.getString(1);
						cursor.close();
					}
				}
				
				// Folder of the song, used by the folder-image fallback.
				String onlyPath = getAAPath.substring(0, getAAPath.lastIndexOf("/"));

				Cursor cursorAA = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				                    new String[]{MediaStore.Audio.Albums.ALBUM_ART},
				                    MediaStore.Audio.Albums._ID + " =" + album_id, null, null);

				if (cursorAA != null && cursorAA.moveToFirst()) {
					String path = "";
					if (!path.equals(cursorAA.getString(0)) && cursorAA.getString(0) != null) {
						path = cursorAA.getString(0);
						albumArtPathBig  = path;
						albumArtPathSmall = path.replaceAll("[.]jpg", "") + "_"+ NemoNumber.ALBUM_PORT_PHOTO_WIDTH+ "x"+ NemoNumber.ALBUM_PORT_PHOTO_HEIGHT+".jpg";
						existedInDB = true;
					}
				}
				cursorAA.close();
				
				sureGet = ExtractAlbumArtFromSong(getAAPath, albumArtPathBig, albumArtPathSmall, context);
				if (!sureGet ) {
					sureGet = ExtractAlbumArtFromJPG(onlyPath, albumArtPathBig, albumArtPathSmall);
				}			
			}
			catch (OutOfMemoryError ex){
			}
			catch (NullPointerException ex){
			} catch(Exception ex) {
				ex.printStackTrace();
			} 

			if (!sureGet){
				albumArtPathBig = NemoNumber.NoAlbumArt;
				albumArtPathSmall = NemoNumber.NoAlbumArt;
			}
			else if (!existedInDB){
				try {
					ContentValues values = new ContentValues(2);    
					values.put(MediaStore.Audio.Media.ALBUM_ID, album_id);
					values.put(MediaStore.Audio.Media.DATA, albumArtPathBig);
					contentResolver.insert(albumUri, values);
				} catch(Exception ex) {
					ex.printStackTrace();
				}							
			}
			
			// Runs on every path that gets this far, including failure, so the map then holds the
			// NoAlbumArt marker.
			albumArtHM.put(album_id, new String[]{ albumArtPathBig, albumArtPathSmall});
				
			// An unlisted album adds one line; a listed album rewrites the whole file only when
			// the new attempt succeeded, so a failed retry changes the map but not the file.
			if(!existedInFile){
		    	FileWriter fw = new FileWriter(albumartpath, true); //true, append
				fw.write(album_id+"|"+albumArtPathBig+"|"+albumArtPathSmall+"\r\n");
		        fw.close();
			}
			else if(sureGet){
				FileWriter fw = new FileWriter(albumartpath);
				Object[] keys =  albumArtHM.keySet().toArray();
				
				for(Object key : keys){
					String[] s = albumArtHM.get(key);
					fw.write(key+"|"+s[0]+"|"+s[1]+"\r\n");
				}
		        fw.close();
			}
			return new String[]{ albumArtPathBig, albumArtPathSmall};
		}catch(IOException ex){
			ex.printStackTrace();
		}catch (OutOfMemoryError ex){
			ex.printStackTrace();
		}catch (NullPointerException ex){
		} catch(Exception ex) {
			// Any other exception drops the index file, and the method returns null.
			ex.printStackTrace();
			try{
				File f = new File(albumartpath);
				if(f.exists())
					f.delete();
			}catch(Exception e){}
		}
		return null;
	}
	
	/**
	 * Gets the embedded art from Utils; when there is none it returns false and writes nothing.
	 * Otherwise it saves the bitmap as a quality-100 JPEG at destBig, reads that file's size,
	 * scales it to the portrait size and saves that at destSmall.
	 */
	private static boolean ExtractAlbumArtFromSong(String path, String destBig, String destSmall, Context context) throws FileNotFoundException, IOException, NullPointerException, OutOfMemoryError, Exception
	{
		boolean result = false;
		Bitmap bm = Utils.extractAlbumArtMediaScanner(path,context);
		if (bm != null)
		{
			FileOutputStream out = new FileOutputStream(destBig);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			
			int[] dimension = Utils.getImageDimension(destBig);
	    	Bitmap bmSmall = null;
			try{
			bmSmall = Utils.getScaledImage(destBig,
					   					dimension[0],
					   					dimension[1],
					   					NemoNumber.ALBUM_PORT_PHOTO_WIDTH,
					   					NemoNumber.ALBUM_PORT_PHOTO_HEIGHT,
					   					true,
					   					0);
			}catch (OutOfMemoryError ex){
				// If scaling runs out of memory, the full-size bitmap is written as the small
				// file.
				bmSmall = bm;
			}
	    	out = new FileOutputStream(destSmall);
	    	bmSmall.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    	out.close();
	    	
			result = true;
		}
		
		return result;
	}	
		
	/**
	 * Looks in the song's folder for albumcover.nmr, then Folder.jpg, then cover.jpg, and takes
	 * the first that exists. It scales that file once to the big cover size and once to the
	 * portrait size and saves both as quality-100 JPEGs. Returns false, writing nothing, when none
	 * of the three exists.
	 */
	private static boolean ExtractAlbumArtFromJPG(String path, String destBig, String destSmall) throws FileNotFoundException, IOException, NullPointerException, OutOfMemoryError, Exception
	{
		boolean result = false;
		File file = new File(path + "/albumcover.nmr");

		if (!file.exists())
		{
			file = new File(path + "/Folder.jpg");
		}
		
		if (!file.exists())
		{
			file = new File(path + "/cover.jpg");
		}
		
		if (file.exists())
		{
        	Bitmap bmSmall = null;

        	String filepath = file.getAbsolutePath();
        	
        	int[] dimension = Utils.getImageDimension(file.getAbsolutePath());
        	
			Bitmap bm = Utils.getScaledImage(	filepath,
												dimension[0],
												dimension[1],
												NemoNumber.BIG_COVER_WIDTH,
												NemoNumber.BIG_COVER_HEIGHT,
												true,
												0);

			FileOutputStream out = new FileOutputStream(destBig);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

        	bmSmall = Utils.getScaledImage(	filepath,
											dimension[0],
											dimension[1],
											NemoNumber.ALBUM_PORT_PHOTO_WIDTH,
											NemoNumber.ALBUM_PORT_PHOTO_HEIGHT,
											true,
											0);
        		
        	out = new FileOutputStream(destSmall);
        	bmSmall.compress(Bitmap.CompressFormat.JPEG, 100, out);
        	out.close();
			
			result = true;
		}
		
		return result;		
	}	
	
	/**
	 * Returns the field itself, which the readCover thread may still be filling.
	 */
	public static ArrayList<String[]> getUpdatedAlbumArt(){
		return albumIDAlbumArtPath;
	}
	
	/**
	 * Removes the cached folder index in the app's files directory; a missing file is left as it
	 * is.
	 */
	public void deleteFolderIndex() throws Exception
	{
		File f = new File(this.getFilesDir().getPath() + "/FolderIndex");

		if (f.exists())
		{
			f.delete();
		}
	}
	
	/**
	 * Removes the cached time index in the app's files directory; a missing file is left as it is.
	 */
	public void deleteTimeIndex() throws Exception
	{
		File f = new File(this.getFilesDir().getPath() + "/TimeIndex");

		if (f.exists())
		{
			f.delete();
		}
	}	
	
	/**
	 * Validates the album-art index line by line and deletes it on the first bad line. A line is
	 * bad when its first field does not parse as an integer, when it has no "|" (s[1] throws), or
	 * when its first two fields are equal. Example: "12|/p/a.jpg|/p/a_s.jpg" passes, "12|12|x"
	 * deletes the file. A missing file throws and takes the delete path too.
	 */
	public void checkAlbumArt(){
		try{
			BufferedReader br = new BufferedReader(new FileReader(this.getFilesDir().getPath() +
	    		  "/AlbumArt"), 8192);
			String temp = br.readLine();
			String[] s;
			
			while(temp != null){
				s = temp.split("\\|");
				// The parsed value is dropped; the call is there only to throw on a non-numeric
				// ID.
				Integer.valueOf(s[0]);
				if(s[0].equals(s[1])){
					deleteAlbumArtIndex();
					br.close();
					break;
				}
				
				temp = br.readLine();
			}
			br.close();
		}catch(Exception ex){
			ex.printStackTrace();
			deleteAlbumArtIndex();
		}
	}
	
	/**
	 * Swallows every failure, so callers such as checkAlbumArt's catch block cannot be interrupted
	 * by it.
	 */
	public void deleteAlbumArtIndex(){
		try{
			File f = new File(this.getFilesDir().getPath() + "/AlbumArt");

			if (f.exists())
			{
				f.delete();
			}
		}catch(Exception e){}
	}

	/**
	 * [video ID, thumbnail path or NoKeyFrame] pairs from the key-frame thread; replaced at each
	 * setKeyFrame call and returned by getUpdatedKeyFrame.
	 */
	private static ArrayList<String[]> videoIDPhotoPath = new ArrayList<String[]>();	
	
	/**
	 * Moves the shared position for whichever extraction thread is running; both threads advance
	 * it themselves after each item.
	 */
	public static void setStartPosition(int position){
		startPosition = position;
	}
	
	/**
	 * Clears the result list and starts a thread that walks videoID circularly from startPosition
	 * and handles each ID still in unExtractedVideoID. For each ID it grabs a frame, scales it to
	 * the list size, saves it as a quality-75 JPEG, and writes the file path, or the NoKeyFrame
	 * marker, into the video row's mini_thumb_data column.
	 */
	public static void setKeyFrame(final ContentResolver cr, 
									final HashMap<Integer, Integer> unExtractedVideoID,
									final ArrayList<Integer> videoID) throws Exception, OutOfMemoryError, NullPointerException
	{
		videoIDPhotoPath = new ArrayList<String[]>();
		new Thread() {
			@Override
			public void run() {

				startPosition = 0;
				
		    	Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String[] projectionVideoThumb = new String[] {
					    	MediaStore.Video.Media._ID,
					    	"mini_thumb_data",
					    	MediaStore.Video.Media.DATA,
				};
				
				// Counts down from the map's starting size, so at most that many videos are
				// handled.
				int remainingVideos = unExtractedVideoID.size();
				
				while(!stopExtract && remainingVideos > 0)
				{
					try
					{
						if(startPosition >= videoID.size()){
		        			startPosition = 0;
		        		}
						try{
		        			// IDs no longer pending are passed over; an exception here restarts
		        			// the walk at 0.
		        			if(!unExtractedVideoID.containsKey(videoID.get(startPosition))){
		        				startPosition++;
		        				continue;
		        			}
						}catch(Exception e){
							startPosition = 0;
							continue;
						}
		        					        		
		        		int index = startPosition;
		        		startPosition++;
		        		if(startPosition >= videoID.size()){
		        			startPosition = 0;
		        		}
		        		
		        		// Removed before the work, so a video that fails is not tried again by
		        		// this thread.
		        		unExtractedVideoID.remove(videoID.get(index));
		        		if(remainingVideos == 0)
							break;
						remainingVideos--;
			    		Cursor cur = cr.query(videoUri, projectionVideoThumb, 
			    						MediaStore.Video.Media._ID + "=" + videoID.get(index), 
			    						null, null);
			    		
						// Without the thumbnail directory the row is passed over, though its ID
						// has already been removed from the map.
						boolean hasThumbDirectory = Utils.checkThumbDirectory();
						
			    		if (cur != null && cur.moveToFirst() && hasThumbDirectory)
			    		{
	    	            	String filename = null;
	    	            	
	    	            	// An existing thumbnail path is reused and its file overwritten; a
	    	            	// null one gets a new name from the millis followed by a random 0-999.
	    	            	filename = cur.getString(1);
	    	            	
	    	            	if (filename == null)
	    	            	{
	    	            		Random rand = new Random();
	    	    				filename = Utils.thumbnailDirectory + "/" + Long.toString(System.currentTimeMillis()) + rand.nextInt(1000) + ".jpg";
		    				}
	    		            
	    		            try
	    		            {
	    		            	String path = cur.getString(2);
	    		            	            		
	    		            	Bitmap bmp = Utils.getVideoFrame(path);

		    				String keyPath = NemoNumber.NoKeyFrame;
		    				if (bmp != null){
			    				bmp = Utils.getNoIDThumb(bmp, 
			    							 NemoNumber.VIDEO_LIST_WIDTH, 
			    							 NemoNumber.VIDEO_LIST_HEIGHT);
			    				
			    				if (bmp == null)
			    				{
			    					filename = keyPath;
			    				}
			    				else
			    				{
			    					FileOutputStream stream = new FileOutputStream(filename);
			    					bmp.compress(Bitmap.CompressFormat.JPEG, 75 , stream);
			    					stream.close();
			    				}
			    			}
		    				else
		    				{
		    					filename = keyPath;
		    				}

	    		            // The row is updated on failure as well, so it then holds the
	    		            // NoKeyFrame marker.
	    		            ContentValues values = new ContentValues(1);
	    		            values.put("mini_thumb_data", filename);
	    		            
			        	    String where = MediaStore.Video.Media._ID + "=" + cur.getInt(0);
			        	    cr.update(videoUri, values, where, null);
			        	    
			        	    videoIDPhotoPath.add(new String[] { String.valueOf(cur.getInt(0)),
			        	    									filename});
	    		            }
	    		            catch (Exception ex) 
	    		            {
	    		            }
			    		}

			    	cur.close();
				// Pause between videos.
				Thread.sleep(100);
				}catch(InterruptedException e){
				}catch(NullPointerException ex){
				} catch(Exception ex) {
				}
				
    		}
			super.run();
		}
	    }.start();
	}
		public static ArrayList<String[]> getUpdatedKeyFrame(){
		return videoIDPhotoPath;
	}
		
		/**
		 * Nothing here sets the flag back, so after stopExtract(true) it has to be set to false
		 * again before a new extraction thread does any work.
		 */
		public static void stopExtract(boolean stop){
			stopExtract = stop;
		}
		
	/**
	 * For each video row with a non-empty path whose extension is ".wmv", looks for a sidecar
	 * "<name>.nmr" image in the same folder. When the row has no thumbnail and the sidecar exists,
	 * it scales the sidecar to the list size, writes it into the thumbnail directory, and stores
	 * that path in mini_thumb_data.
	 */
	public void setWmaThumbs() throws Exception
    {
	    ContentResolver cr = getContentResolver();
		
	    Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		
		String[] projection = new String[] {
	    	MediaStore.Video.Media._ID,
	    	"mini_thumb_data",
	    	MediaStore.Video.Media.DATA,
	    };

		// Rows with an empty DATA column are left out.
		String selection = MediaStore.Video.Media.DATA + "<>\"\"";

		Cursor cur = cr.query(videoUri, projection, selection, null, null);
		boolean hasThumbDirectory = Utils.checkThumbDirectory();
	    
	    if (cur != null && cur.moveToFirst()) 
	    {
	    	int nDatas = cur.getCount();
	    	
	    	for (int i = 0; i < nDatas; i++)
	    	{
		    	String path = cur.getString(2);        		
	    		// The extension is taken from the last dot, so "/sdcard/v/clip.wmv" gives ".wmv".
	    		String subStr = path.substring(path.lastIndexOf(".")); 
	    		subStr.toLowerCase();
	    		
	    		if (hasThumbDirectory == true && subStr.equals(".wmv"))
	    		{
		    		String absoluteP = path.substring(0, path.lastIndexOf("/"));
	        		String filename = cur.getString(1);
	        		// The name keeps its leading slash: for "/sdcard/v/clip.wmv" it is "/clip", so
	        		// coverName is "/sdcard/v//clip.nmr" and fName is the thumbnail directory plus
	        		// "/clip_WxH.jpg".
	        		String fileName = path.substring(path.lastIndexOf("/"), path.lastIndexOf("."));
	    	       	String coverName = absoluteP + "/" + fileName + ".nmr";
	    	       	String fName = Utils.thumbnailDirectory + fileName + "_" + NemoNumber.VIDEO_LIST_WIDTH + "x" + NemoNumber.VIDEO_LIST_HEIGHT+ ".jpg" ;
	
	    	       	// An existing thumbnail path is kept; with no thumbnail and no sidecar,
	    	       	// filename stays null, new File throws, and the catch passes over the row.
	    	       	if (filename == null && new File(coverName).exists())
	    	       	{
	    	       		filename = fName;
	    	       	}
	
	    	       	try
	    			{
	               		File f = new File(filename);
	               		
						// An existing thumbnail file is not regenerated, and the row is not
						// updated either.
						if (!f.exists())
	    	        	{
	    	        		int[] dimension = Utils.getImageDimension(coverName);
	    	                Bitmap bmp = Utils.getScaledImage(	coverName, 
	    	                								   	dimension[0],
	    	                								   	dimension[1],
	    	                								  	NemoNumber.VIDEO_LIST_WIDTH, 
	    	                								  	NemoNumber.VIDEO_LIST_HEIGHT,
	    	                								  	true, 
	    	                								  	0);
	                		
	                		FileOutputStream out = new FileOutputStream(f);
	                		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
	                		out.close();
							
            				ContentValues values = new ContentValues(1);
	        	            values.put("mini_thumb_data", filename);
	        	               	
			        	    String where = MediaStore.Video.Media._ID + "=" + cur.getInt(0);
			        	    cr.update(videoUri, values, where, null);
	    	        	}
	                }
	    	        catch (Exception e)
	    	        {
	    	        }
	    		}
	        
				// The loop advances the cursor by hand, once per row counted at the start.
				cur.moveToNext();
	    	}
	    	cur.close();
	    }
		
	}
	
	/**
	 * First reads the sync folder's metadata XML, collecting path, title, artist and album for
	 * each audio item and saving any URLs next to the song. Then, for every audio row not yet
	 * marked, it uses the matching sync metadata when the file sits under the sync folder, or the
	 * ID3 decoder otherwise. It updates each non-null field separately and marks the row
	 * IS_ALARM=-1, which the query leaves out next time.
	 */
	public void decodeMusicID3() throws Exception
	{
	    ContentResolver cr = getContentResolver();
		
	    Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		String[] projection = new String[] {
	    	MediaStore.Audio.Media._ID,
	    	MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.IS_ALARM,
	    };

		// Rows already marked with -1 are excluded, so each song is decoded only until it has been
		// marked.
		String selection = MediaStore.Audio.Media.IS_ALARM + "<>" + "-1";
		
		Cursor cur = cr.query(musicUri, projection, selection, null, null);
	    
	    if (cur != null && cur.moveToFirst()) 
	    {
	    	ArrayList<String> metaPath = new ArrayList<String>();
	    	ArrayList<String[]>meta = new ArrayList<String[]>();
	    			    	
	    	//decode sync file first
	    	File f = new File("/sdcard/AcerSync/acersyncmeta.xml");
	    	
	    	if (f.exists())
	    	{
		    	BufferedReader br = new BufferedReader(new FileReader(f), 8192);
		    	
		    	String temp = br.readLine();
		    	
		    	while (temp != null)
		    	{
		    		int index = 0;

		    		// Moves to each later start of an audio MediaItem on the line; the attribute
		    		// searches below begin at that position.
		    		while (temp.indexOf("<MediaItem type=\"audio\"", index + 1) != -1 )
		    		{
		    			index = temp.indexOf("<MediaItem type=\"audio\"", index + 1);
		    			
		    			String path = null;
		    			String title = null;
		    			String artist = null;
		    			String album = null;
		    			String url_official = "";
		    			String url_artist = "";
		    			String url_source = "";

		    			// Offsets are the lengths of the searched prefixes: 6 for path=" and
		    			// name=", 8 for artist=", 7 for album=", 14 for url_official=", 12 for
		    			// url_artist=" and url_source=". For path="a\b.mp3" the value runs from
		    			// after the opening quote to the next quote, giving a\b.mp3.
		    			if (temp.indexOf("path=\"", index) != -1)
			    			path = temp.substring(temp.indexOf("path=\"", index) + 6,
	    											temp.indexOf("\"", temp.indexOf("path=\"", index) + 6));
		    			if (temp.indexOf("name=\"", index) != -1)
			    			title = temp.substring(temp.indexOf("name=\"", index) + 6,
	    											temp.indexOf("\"", temp.indexOf("name=\"", index) + 6));	    			
		    			if (temp.indexOf("artist=\"", index) != -1)
			    			artist = temp.substring(temp.indexOf("artist=\"", index) + 8,
	    											temp.indexOf("\"", temp.indexOf("artist=\"", index) + 8));
		    			if (temp.indexOf("album=\"", index) != -1)
			    			album = temp.substring(temp.indexOf("album=\"", index) + 7,
	    											temp.indexOf("\"", temp.indexOf("album=\"", index) + 7));
		    			
		    			if (temp.indexOf("url_official=\"", index) != -1)
			    			url_official = temp.substring(temp.indexOf("url_official=\"", index) + 14,
	    											temp.indexOf("\"", temp.indexOf("url_official=\"", index) + 14));
		    			
		    			if (temp.indexOf("url_artist=\"", index) != -1)
		    				url_artist = temp.substring(temp.indexOf("url_artist=\"", index) + 12,
		    						temp.indexOf("\"", temp.indexOf("url_artist=\"", index) + 12));
			    			
		    			if (temp.indexOf("url_source=\"", index) != -1)
		    				url_source = temp.substring(temp.indexOf("url_source=\"", index) + 12,
		    						temp.indexOf("\"", temp.indexOf("url_source=\"", index) + 12));

		    			if (url_official.length() > 0 || url_artist.length() > 0 || url_source.length() > 0)
		    				saveUrlText(path, url_official, url_artist, url_source);
		    			
		    			// Backslashes become slashes and the sync folder is prefixed, so "a\b.mp3"
		    			// becomes the sync folder plus "/a/b.mp3", the form the cursor's DATA
		    			// column is compared against.
		    			metaPath.add("/sdcard/AcerSync/" + path.replaceAll("\\\\", "/"));
		    			meta.add(new String[] {title, artist, album});
		    		}
		    		temp = br.readLine();
		    	}
	    	}

	    	int musicTotalCount = cur.getCount();
	        do
	        {
	        	// Each row adds its position times 50 divided by the row count, in integer
	        	// division; row 2 of 4 adds 25.
	        	mLoadingProgress += cur.getPosition()*50/musicTotalCount;
	        	
	    		int id = cur.getInt(0);
	    		String title = null;
	    		String artist = null;
	    		String album = null;
	    		boolean isInMeta = false;
	    		
	    		// Only files under the sync folder are looked up in the collected metadata.
	    		if (cur.getString(1).startsWith("/sdcard/AcerSync"))
	    		{
	    			for (int j=0; j<metaPath.size(); j++)
	    			{
	    				if (metaPath.get(j).equals(cur.getString(1)))
	    				{
	    					title = meta.get(j)[0];
			    			artist = meta.get(j)[1];
			    			album = meta.get(j)[2];
	    					// The matched entry is removed, which shortens later searches and lets
	    					// a repeated path match its next entry.
	    					metaPath.remove(j);
	    					meta.remove(j);
	    					isInMeta = true;
	    					break;
	    				}
	    			}
	    			
	    			// Empty sync values are stored as "<unknown>"; null means the item had no such
	    			// attribute, and that field is then left as it is.
	    			if (title != null && title.equals(""))
	    				title = "<unknown>";
	    			if (artist != null && artist.equals(""))
	    				artist = "<unknown>";
	    			if (album != null && album.equals(""))
	    				album = "<unknown>";
	    		}
	    			    		
	    		if (isInMeta == false)
	    		{
	    			// The decoder is built from the cursor row; any of its fields may be null, and
	    			// those are not written.
	    			ID3Decoder decoder = new ID3Decoder(cur);
    	    		title = decoder.getTitle();
    	    		artist = decoder.getArtist();
    	    		album = decoder.getAlbum();	    		
	    		}
    	    	
    	    	Uri updateMusicUri = Uri.withAppendedPath(musicUri, String.valueOf(id));
    	    	
    	    	if (title != null)
    	    	{
    				ContentValues value = new ContentValues(1);
    				value.put(MediaStore.Audio.Media.TITLE, title);
					cr.update(updateMusicUri, value, null, null);
    	    	}
    	    	
    	    	if (artist != null)
    	    	{
    				ContentValues value = new ContentValues(1);
    				value.put(MediaStore.Audio.Media.ARTIST, artist);
					cr.update(updateMusicUri, value, null, null);
    	    	}
    	    	
    	    	if (album != null)
    	    	{
    				ContentValues value = new ContentValues(1);
    				value.put(MediaStore.Audio.Media.ALBUM, album);
					cr.update(updateMusicUri, value, null, null);
    	    	}
    	    	
    	        // Marks the row as processed so the selection above leaves it out next time.
    	        if (cur.getInt(5) == 0)
    	        {
    				ContentValues value = new ContentValues(1);
    				value.put(MediaStore.Audio.Media.IS_ALARM, -1);
					cr.update(updateMusicUri, value, null, null);
    	        }
    	        
	        } while(cur.moveToNext());
		    
		    cur.close();
	    }
	}
	
	/**
	 * Writes the non-empty URLs, one per line, to "<song without extension>_url.txt" under the
	 * sync folder, replacing any earlier file; "music\a.mp3" gives the sync folder plus
	 * "/music/a_url.txt". A path with no dot throws StringIndexOutOfBoundsException.
	 */
	public void saveUrlText(String path, String url_official, String url_artist, String url_source) throws IOException
	{
		String song = path.substring(0, path.lastIndexOf(".")).replace('\\', '/');
		String urlPath = "/sdcard/AcerSync/" + song + "_url.txt";
		
		File syncDir = new File("/sdcard/AcerSync");
		File urlFile = new File(urlPath);
		// Canonical paths resolve ".." parts, so a target that lands outside the sync folder, such
		// as one from "..\x.mp3", returns without writing.
		if (!urlFile.getCanonicalPath().startsWith(syncDir.getCanonicalPath() + File.separator))
			return;
		
        BufferedWriter w = new BufferedWriter(new FileWriter(urlFile), 8192);
      
        if (url_official.length() > 0)
        	w.write(url_official + "\n");

        if (url_artist.length() > 0)
        	w.write(url_artist + "\n");

        if (url_source.length() > 0)
        	w.write(url_source + "\n");
        
        w.close();
	}
	
    /**
     * scans the sd card and rebuilds the media index in a background thread
     */
    public void loadFiles() {

    	new Thread() {
	            @Override
	            public void run() {
	            if (!mIsLoading)
	            {
	            	mIsLoading = true;
	            	Utils.setNotify(getApplicationContext(), R.drawable.icon, getString(R.string.loading), WatchdogService.class);
	
	            	// Compaction runs before any scan adds new entries.
	            	MediaDatabaseAdapter.compact(getApplicationContext());
	        		
	        		scanAllImages();
	        		scanAllMusic();
	        		scanAllVideo();
	        		loadPlaylists();
	        		
	        		Utils.clearNotify();
	            	mIsLoading = false;
	            }
	    	}
    	}.start();
     }    

    /**
     * called from loadFiles
     */
    public void loadPlaylists() {
    	// delete all old playlist
        File sddir = new File("/sdcard");
    	if (sddir.exists()) {
	    	File appdir = getApplicationContext().getFilesDir();
	    	if (appdir.exists() && appdir.isDirectory()) {
	    		FilenameFilter playlistFilter = ROFileFilter.getPlaylistFilter();
	    		String[] files = appdir.list(playlistFilter);
	    		for (String s : files) {
	    			File f = new File(appdir.getPath() + "/" + s);
	    			if (!f.isDirectory())
	    				f.delete();
	    		}
	    	}
	        	
	        // select first playlist folder, if no folder, do nothing
        	String defaultDir = null;
        	String[] dirlist = sddir.list();
        	for (String d : dirlist) {
        		File file = new File(sddir + "/" + d);
        		// The whole lower-cased path is compared, so "/sdcard/PlayList" matches but a
        		// nested playlist folder does not.
        		if (file.isDirectory() &&
        			(file.getPath().toLowerCase().equals(
        				"/sdcard/playlist") || file.getPath().toLowerCase().equals("/sdcard/playlists"))) {
        			defaultDir = sddir + "/" + d;
        			break;
        		}
        	}
        	
        	// insert new playlist in default folder
        	if (defaultDir != null) {
        		File dir = new File(defaultDir);
        		FilenameFilter filter = ROFileFilter.getPlaylistFilter();
        		String[] filelist = dir.list(filter);
        		// Full paths are collected first, then parsed one by one.
        		ArrayList<String> pathlist = new ArrayList<String>(filelist.length);
        		for(String f : filelist) {
        			pathlist.add(defaultDir + "/" + f);
        		}
        		
        		filelist = null;
        		
        		for (String path : pathlist) {
        			parsePlaylist(path);
        		}
        	}
    	}
       
    }
    
	/**
	 * Returns without writing anything when the file is missing or does not parse. The title comes
	 * from the first <title> element found. Entries come from the first <media> element found and
	 * its following siblings: each src attribute gives the part after its last backslash, so
	 * "C:\Music\a.mp3" gives "a.mp3", and a value with no backslash is kept whole.
	 */
	public void parsePlaylist(String xmlFilePath) {
		
    	ArrayList<String> playlist_raw = new ArrayList<String>();
		ArrayList<String> playlist_path = null;
		
		File f = new File(xmlFilePath);
		if (!f.exists()) return;
		
		Document doc = parseXmlFile(xmlFilePath);
		if (doc == null) return;
		
		// get title
		String playlist_title;
		Node root = doc.getDocumentElement();
		Node title = findChildNode(root, "title");
		// The title is the text of the first <title> element found. Without one or its text, the
		// file name without extension is used, so "/sdcard/playlist/road.xml" gives "road".
		if ( title != null && title.hasChildNodes() == true ) {
			playlist_title = title.getFirstChild().getNodeValue();
		}
		else {  // if title undefined, use file name
			playlist_title = xmlFilePath.substring(xmlFilePath.lastIndexOf("/") + 1, xmlFilePath.lastIndexOf("."));
		}
		
		// get file name
		Node media = findChildNode(root, "media");
		// Only the found node's siblings are visited, so <media> elements under a different parent
		// are not collected.
		for (; media != null; media = media.getNextSibling()) {
			if (media.hasAttributes()) {
				NamedNodeMap attributes = media.getAttributes();
				for (int i = 0; i < attributes.getLength(); ++i ) {
					Node attribute = attributes.item(i);
					if (attribute.getNodeName().equals("src") == true) {
						playlist_raw.add(attribute.getNodeValue().substring(attribute.getNodeValue().lastIndexOf("\\") + 1));
					}
				}
			}
		}
		
		// Bare file names are turned into indexed paths before the playlist is written under the
		// title.
		playlist_path=convertPlaylist(playlist_raw);
		PlaylistController.writePlaylist(getApplicationContext(), playlist_path, playlist_title);
		
	}
	
	/**
	 * get document from xml file
	 * @param fileName path of xml file
	 * @return doc
	 */
	private Document parseXmlFile(String fileName) {
		
		Document doc = null;

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setIgnoringElementContentWhitespace(true);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			
			Utils.setNotify(getApplicationContext(), R.drawable.icon, 
					"Wrong parser configuration: " + e.getMessage(), 
					MainActivity.class);
			Utils.clearNotify();
			return null;
		}
		
		// never load external entities
		docBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity resolves to empty input, whatever its public or system ID.
				return new InputSource(new StringReader(""));
			}
		});
		
		File sourceFile = new File(fileName);
		
		try {
			doc = docBuilder.parse(sourceFile);
		} catch (SAXException e) {
			Utils.setNotify(getApplicationContext(), R.drawable.icon, 
					"Wrong XML file structure: " + e.getMessage(), 
					MainActivity.class);
			Utils.clearNotify();
			doc = null;
		} catch (IOException e) {
			Utils.setNotify(getApplicationContext(), R.drawable.icon, 
					"Could not read source file: " + e.getMessage(), 
					MainActivity.class);
			Utils.clearNotify();
		}
		return doc;
	}
    
	/**
	 * find specific child node
	 * @param startNode node search from
	 * @param childName child name be found
	 * @return node
	 */
	private Node findChildNode(Node startNode, String childName) {

		Node ret = null;
		
		if (startNode == null || startNode.hasChildNodes() == false) {
			return null;
		}
		
		Node kid;
		for (kid = startNode.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
			if (kid.getNodeType() == Node.ELEMENT_NODE && 
				kid.getNodeName().equals(childName)) {
				return kid;
			}
		}
		
		NodeList children = startNode.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			ret = findChildNode(child, childName);
			if (ret != null) {
				return ret;
			}
		}
		
		return null;
	}
	
	/**
	 * Turns each file name into a LIKE pattern "%/name", so "a.mp3" becomes "%/a.mp3" and matches
	 * indexed paths such as "/sdcard/Music/a.mp3", then asks the MP3 index for the matching "path"
	 * values with its adapter opened around the query.
	 */
	private ArrayList<String> convertPlaylist(ArrayList<String> names) {
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<String> ret_like=new ArrayList<String>(names.size());
		for (String string : names) {
			ret_like.add("%/"+string);
		}
		MP3IndexManager.openAdapter(getApplicationContext());
		
		ret = MP3IndexManager.getPathForLike("path", ret_like);
		
		MP3IndexManager.closeAdapter();
				
		
		return ret;
	}
		
    /**
     * add method to check if this service is loading
     */
    public boolean isLoading(){
    	return mIsLoading;
    }
    
    // reload images
    public void reloadImages()
    {
		MediaDatabaseAdapter.compactImages(getApplicationContext());
		// The image entries are compacted first and then rebuilt by the scan.
		scanAllImages();

		Utils.clearNotify();
    }

    /**
     * Returns null only when dir does not exist; otherwise it returns the paths of files the
     * type's filter accepts, descending into subfolders. Some top-level /sdcard folders are passed
     * over by type; a music scan skips /sdcard/video, /sdcard/dcim and any folder starting
     * /sdcard/image, /sdcard/picture or /sdcard/photo, such as /sdcard/images2. An unknown type
     * uses the all-files filter.
     */
    protected List<String> recurScanSdcard(File dir, String fileType) {
    	if (!dir.exists()) return null;
    	
    	ArrayList<String> ret = new ArrayList<String>();
    	FilenameFilter filter = null;
   		if (fileType.equals("music")) {
   			filter = ROFileFilter.getMusicFileFilter();
   		}
   		else if (fileType.equals("video")) {
   			filter = ROFileFilter.getVideoFilter();
   		}
   		else if (fileType.equals("image")) {
   			filter = ROFileFilter.getImageFileFilter();
   		}
   		else {
			// an invalid type
			filter = ROFileFilter.getAllFileFilter();
   		}
    	
    	String[] filelist = null;
    	filelist = dir.list(filter);
    	// A directory that cannot be listed yields an empty list rather than null.
    	if (filelist == null) return ret;
    	for (String s : filelist) {
    		File file = new File(dir + "/" + s);
    		if (file.isDirectory()) {
            	if (fileType.equals("music")) {
            		// Full paths are compared, so only folders directly under /sdcard are passed
            		// over; "/sdcard/x/video" is still scanned.
            		if (file.getPath().toLowerCase().equals("/sdcard/video")) continue;
            		if (file.getPath().toLowerCase().equals("/sdcard/dcim")) continue;
            		if (file.getPath().toLowerCase().startsWith("/sdcard/image")) continue;
            		if (file.getPath().toLowerCase().startsWith("/sdcard/picture")) continue;
            		if (file.getPath().toLowerCase().startsWith("/sdcard/photo")) continue;
            	}
            	else if (fileType.equals("video")) {
            		if (file.getPath().toLowerCase().equals("/sdcard/music")) continue;
            		if (file.getPath().toLowerCase().equals("/sdcard/audio")) continue;
            		if (file.getPath().toLowerCase().equals("/sdcard/dcim")) continue;
            		if (file.getPath().toLowerCase().startsWith("/sdcard/image")) continue;
            		if (file.getPath().toLowerCase().startsWith("/sdcard/picture")) continue;
            		if (file.getPath().toLowerCase().startsWith("/sdcard/photo")) continue;
            	}
            	else if (fileType.equals("image")) {
            		if (file.getPath().toLowerCase().equals("/sdcard/music")) continue;
            		if (file.getPath().toLowerCase().equals("/sdcard/audio")) continue;
            		if (file.getPath().toLowerCase().equals("/sdcard/video")) continue;
            	}
    			// The subfolder exists, so the recursive call returns a list.
    			ret.addAll(recurScanSdcard(file, fileType));
    		}
    		else if (file.isFile()) {
        		ret.add(file.getPath());
        	}
    	}
    	return ret;
    }
    
    protected void scanAllMusic() {
    	List<String> musicFiles = recurScanSdcard(new File("/sdcard"), "music");
    	if (musicFiles == null) return;
    	
		// The MP3 index adapter stays open for the whole loop of makeInfo calls.
		MP3IndexManager.openAdapter(this);
    	
    	for (String s : musicFiles) {
    		MediaInfo.makeInfo(this, s);
    	}
    	
    	MP3IndexManager.closeAdapter();
    	
    }
    
    protected void scanAllVideo() {
    	List<String> videoFiles = recurScanSdcard(new File("/sdcard"), "video");
    	if (videoFiles == null) return; 

		// The MP4 index adapter stays open for the whole loop of makeInfo calls.
		MP4IndexManager.openAdapter(this);
    	
    	for (String s : videoFiles) {
    		MediaInfo.makeInfo(this, s);
    	}
    	
    	MP4IndexManager.closeAdapter();
    }
    
    /**
     * Reads JPEG info for each image file with the JPG index adapter open, and returns the scanned
     * paths, or null when /sdcard does not exist.
     */
    protected List<String> scanAllImages() {
    	List<String> imageFiles = recurScanSdcard(new File("/sdcard"), "image");
    	if (imageFiles == null) return null;

		JPGIndexManager.openAdapter(this);

    	for (String s : imageFiles) {
    		JPGIndexManager.readJPGInfo(s);
    	}
    	
		JPGIndexManager.closeAdapter();
    	
    	return imageFiles;
    }
    
    public static int getLoadingProgress() {
    	return mLoadingProgress;
    }
    
    public static void resetLoadingProgress() {
    	mLoadingProgress = 0;
    }
    
    /**
     * Registers the observer on the external images table with descendant URIs included, so
     * changes to single image rows also call onChange.
     */
    private void registerImageContentObservers() {
    	ContentResolver cr = getContentResolver();

        mImageObserver = new ImageContentObserver(handler);
        
    	cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				   					true, 
				   					mImageObserver);
    }
	    
    /**
     * Time of the latest image change, read by the observer's debounce thread.
     */
    private volatile long mLastTriggered;

    /**
     * Debounces image changes: each change records its time, and a thread is started only when
     * none is running and no full load is under way. That thread waits until no change has come
     * for WAIT_BEFORE_SYNC ms, then calls reloadImages.
     */
    class ImageContentObserver extends ContentObserver {
    	public ImageContentObserver(Handler h) {
    		super(h);
    	}
    	
    	@Override
    	public void onChange(boolean selfChange) {
    		mLastTriggered = System.currentTimeMillis();
    		if (mThreadStarted == false && mIsLoading == false)
    		{
    			mThreadStarted = true;
    		
    			new Thread() {
    					@Override
    					public void run() {
    						try {
    							// The first sleep covers the window of the change that started the
    							// thread, plus a 50 ms margin.
    							Thread.sleep(WAIT_BEFORE_SYNC + 50);
    						} catch (InterruptedException e) {
								e.printStackTrace();
							}

    						if (mIsLoading == false)
    						{
    							// wait until images stopped changing for WAIT_BEFORE_SYNC ms
    							long current = System.currentTimeMillis();
    							while (current - mLastTriggered < WAIT_BEFORE_SYNC) {
    								try {
    									// Sleeps for what is left of the quiet window plus 50 ms,
    									// then checks again.
    									Thread.sleep((WAIT_BEFORE_SYNC - (current - mLastTriggered)) + 50);
    								} catch (InterruptedException e) {
										e.printStackTrace();
									}
	    							current = System.currentTimeMillis();
    							}
	    						reloadImages();
	    						mThreadStarted = false;
    						}
    					}
    			}.start();
    		}
    	}
    }
	    
    class MountBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    }
    
    class USBBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the received action string as a short toast.
			Toast.makeText(getApplicationContext(), intent.getAction(), Toast.LENGTH_SHORT).show();
		}
    	
    }
    
    /**
     * Reads the volume the media scanner is working on; true only when the query gives exactly one
     * row and that row names the "external" volume.
     */
    public boolean isMediaScannerScanning(ContentResolver cr) {
        boolean result = false;
        Cursor cursor = cr.query(MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME },
                null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }
    
	/**
	 * Every broadcast resets the progress value. Boot, mount and scanner-start events only set
	 * mIsLoading; scanner-finished and the app's own broadcast call startScanner, whose thread
	 * clears mIsLoading when it ends. Other actions do nothing more.
	 */
	private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			mLoadingProgress = 0;
			
			if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
				action.equals(Intent.ACTION_MEDIA_MOUNTED) ||
				action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
			{
				mIsLoading = true;
			}
			else if ( action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED) ||
					  action.equals(BROADCAST_WATCHDOG_TO_SCAN))
			{
				startScanner();
			}
		}
	};
}
