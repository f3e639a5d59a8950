/*
 * Static state and helpers shared across the app. bindToService and unbindFromService keep one
 * ServiceBinder per context in sConnectionMap and hand out the cached sService at once when it is
 * already known. Images go through getScaledImage, which samples down before scaling, and
 * getThumbPath caches JPEG thumbnails in thumbnailDirectory under names keyed by the MediaStore
 * id, names that deleteImage later matches. createTimeIndex groups photos by month into the
 * TimeIndex file in the same header-and-lines form the folder index uses.
 */
package com.valvalio.nemoplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.taltalix.ro.common.ROFileFilter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.IBinder;
import android.provider.MediaStore;

import com.valvalio.taglib.MP3Information;
import com.valvalio.taglib.MyID3Tool;

/**
 * Shared static helpers: the playback service link, the page in front, image decoding and
 * thumbnails, the status-bar notification and the photo time index.
 */
public class Utils {

	/**
	 * Cached playback interface; when it is set, bindToService calls the new callback straight
	 * away.
	 */
	public static IMediaPlaybackService sService = null;

	// Set after a photo is deleted or rotated; the photo lists rebuild their index when set.
	public static boolean timeToRefresh = false;
	/**
	 * Read and cleared by PhotoFolderActivity.onResume, which then rebuilds its list.
	 */
	public static boolean folderToRefresh = false;

	/**
	 * Thumbnails here are named image<id>_<w>x<h>.jpg, and deleteImage relies on that prefix.
	 */
	public static String thumbnailDirectory = "/sdcard/DCIM/.thumbnails";

	/**
	 * Number of the page in front, set by each screen on resume.
	 */
	private static int sPage = 0;
	/**
	 * One connection per context, so unbindFromService can find it; binding the same context again
	 * replaces the entry.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	private static NotificationManager sNotificationManager = null;
	/**
	 * A single id, so each setNotify replaces the previous notification and clearNotify removes
	 * it.
	 */
	private static final int NOTIFY_ID = 1;

	/**
	 * Forwards the connection to the caller's callback, unless bindToService already handed it
	 * the service.
	 */
	private static class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			if (mCallback != null)
				mCallback.onServiceConnected(className, service);
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null)
				mCallback.onServiceDisconnected(className);
		}
	}

	/**
	 * Starts the playback service, so the music outlives the screens, and binds it for this
	 * context. A service already bound elsewhere is handed to the callback at once.
	 */
	public static boolean bindToService(Context context, ServiceConnection callback) {
		// The bind below passes flags 0, without BIND_AUTO_CREATE, so it is this start that
		// creates the service.
		context.startService(new Intent(context, MusicPlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		if (!context.bindService(new Intent(context, MusicPlaybackService.class), sb, 0))
			return false;
		sConnectionMap.put(context, sb);
		if (sService != null) {
			// The callback is cleared before it is called here, so the system's own
			// onServiceConnected later does not deliver the service a second time.
			sb.mCallback = null;
			callback.onServiceConnected(new ComponentName(context, MusicPlaybackService.class), sService.asBinder());
		}
		return true;
	}

	public static void unbindFromService(Context context) {
		// Removing the entry first means a repeated unbind for the same context returns early.
		ServiceBinder sb = sConnectionMap.remove(context);
		if (sb == null)
			return;
		context.unbindService(sb);
	}

	public static int getPage() {
		return sPage;
	}

	public static void setPage(int page) {
		sPage = page;
	}

	public static void runGarbageCollector() {
		System.gc();
	}

	public static int[] getImageDimension(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Only the bounds are decoded, no pixels; an unreadable file reports -1 for both sizes.
		BitmapFactory.decodeFile(path, opts);
		return new int[] { opts.outWidth, opts.outHeight };
	}

	public static Bitmap getScaledImage(String path, int width, int height, boolean filter, int degrees) {
		int[] dimension = getImageDimension(path);
		return getScaledImage(path, dimension[0], dimension[1], width, height, filter, degrees);
	}

	/**
	 * Decodes the file sampled down by powers of two while it stays at least dstWidth x dstHeight,
	 * scales it to dstWidth x dstHeight and turns it by degrees. Null when the file can't be
	 * decoded.
	 */
	public static Bitmap getScaledImage(String path, int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean filter, int degrees) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// Example: 2000x1500 toward 200x150 steps to 2, 4 and then 8, and stops because 2000/16 =
		// 125 is below 200. The 250x187 decode is then scaled. Sizes of -1 skip the loop, and the
		// decode returns null.
		while (srcWidth / (opts.inSampleSize * 2) >= dstWidth && srcHeight / (opts.inSampleSize * 2) >= dstHeight)
			opts.inSampleSize *= 2;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null)
			return null;
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio is not kept; the rotation comes
		// after the scale, and createBitmap sizes the result to the turned rectangle.
		matrix.postScale((float) dstWidth / bm.getWidth(), (float) dstHeight / bm.getHeight());
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, filter);
	}

	public static boolean checkThumbDirectory() {
		File dir = new File(thumbnailDirectory);
		if (!dir.exists())
			dir.mkdirs();
		// False when the directory could not be made or is not writable; getThumbPath then gives
		// up.
		return dir.isDirectory() && dir.canWrite();
	}

	public static Bitmap getVideoFrame(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bm = null;
		try {
			retriever.setDataSource(path);
			// The no-argument call returns whichever frame the retriever picks.
			bm = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// The retriever is released whether or not a frame was read, and a failed release is
		// ignored.
		try {
			retriever.release();
		} catch (IOException e) {
		}
		return bm;
	}

	/**
	 * The middle of the bitmap cut to the w:h shape and scaled to w x h.
	 */
	public static Bitmap getNoIDThumb(Bitmap bm, int width, int height) {
		return ThumbnailUtils.extractThumbnail(bm, width, height);
	}

	public static Bitmap extractAlbumArtMediaScanner(String path, Context context) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bm = null;
		try {
			retriever.setDataSource(path);
			// Embedded cover bytes; null when the file has none, and bm then stays null.
			byte[] art = retriever.getEmbeddedPicture();
			if (art != null)
				bm = BitmapFactory.decodeByteArray(art, 0, art.length);
		} finally {
			retriever.release();
		}
		return bm;
	}

	/**
	 * Shows a status-bar notification; tapping it starts target, an activity or a service.
	 */
	public static void setNotify(Context context, int icon, String text, Class<?> target) {
		// Kept in a static field so clearNotify can cancel without a context; before the first
		// setNotify it does nothing.
		sNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, target);
		PendingIntent pi;
		// Service subclasses need getService, and every other target is treated as an activity.
		if (Service.class.isAssignableFrom(target))
			pi = PendingIntent.getService(context, 0, intent, 0);
		else
			pi = PendingIntent.getActivity(context, 0, intent, 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setTicker(text)
				.setContentTitle(text)
				.setContentIntent(pi)
				.setWhen(System.currentTimeMillis())
				.build();
		sNotificationManager.notify(NOTIFY_ID, notification);
	}

	public static void clearNotify() {
		if (sNotificationManager != null)
			sNotificationManager.cancel(NOTIFY_ID);
	}

	/**
	 * The file's tag, else one built from its MediaStore audio row; null when neither exists.
	 */
	public static MP3Information getMP3Tag(ContentResolver cr, String path) {
		// The tag read from the file wins; MediaStore is asked only when no tag is found.
		MP3Information mi = MyID3Tool.readTag(path);
		if (mi != null)
			return mi;
		String[] proj = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.DURATION };
		Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
		if (c == null)
			return null;
		if (c.moveToFirst())
			mi = new MP3Information(path, c.getString(0), c.getString(1), c.getString(2), c.getString(3), "",
					false, 0, (int) (c.getLong(4) / 1000), 0, 0, c.getString(0) != null, "");
		c.close();
		return mi;
	}

	public static boolean isMusicFile(String path) {
		File f = new File(path);
		// The music filter decides from the parent directory and the file name.
		return ROFileFilter.getMusicFileFilter().accept(f.getParentFile(), f.getName());
	}

	/**
	 * The images row of this id, or of this path when the id is 0: {_id, _data, orientation}.
	 */
	private static Cursor queryImage(ContentResolver cr, int imageId, String path) {
		String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
		Cursor c;
		if (imageId != 0)
			c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Images.Media._ID + "=?", new String[] { Integer.toString(imageId) }, null);
		else
			c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
		// A query with no rows is closed and returned as null, so callers check only for null, and
		// a cursor that is returned already sits on its first row.
		if (c != null && !c.moveToFirst()) {
			c.close();
			c = null;
		}
		return c;
	}

	/**
	 * Path of the w x h JPEG thumbnail of the image, turned by its stored orientation; written
	 * when missing. Null when the image has no row or can't be decoded.
	 */
	public static String getThumbPath(ContentResolver cr, int imageId, String path, int w, int h) {
		Cursor c = queryImage(cr, imageId, path);
		if (c == null)
			return null;
		// The name uses the row's id, not the argument, so lookups by path and by id share one
		// cached file; id 57 at 100x80 gives image57_100x80.jpg.
		String thumbPath = thumbnailDirectory + "/image" + c.getInt(0) + "_" + w + "x" + h + ".jpg";
		String imagePath = c.getString(1);
		int degrees = c.getInt(2);
		c.close();
		// An existing file is returned as it is, without decoding anything.
		if (new File(thumbPath).exists())
			return thumbPath;
		if (!checkThumbDirectory())
			return null;
		Bitmap bm = getScaledImage(imagePath, w, h, true, degrees);
		if (bm == null)
			return null;
		try {
			FileOutputStream out = new FileOutputStream(thumbPath);
			// JPEG quality 75; a failed write returns null.
			bm.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return thumbPath;
	}

	public static Bitmap getThumb(ContentResolver cr, int imageId, String path, int w, int h, int degrees) {
		// Without a path the id is looked up in MediaStore; nothing is cached here, unlike
		// getThumbPath.
		if (path == null) {
			Cursor c = queryImage(cr, imageId, null);
			if (c == null)
				return null;
			path = c.getString(1);
			c.close();
		}
		return getScaledImage(path, w, h, true, degrees);
	}

	public static int getOrientation(ContentResolver cr, String path) {
		Cursor c = queryImage(cr, 0, path);
		// A path with no MediaStore row reads as 0 degrees.
		if (c == null)
			return 0;
		int degrees = c.getInt(2);
		c.close();
		return degrees;
	}

	public static void setOrientation(ContentResolver cr, String path, int degrees) {
		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Images.Media.ORIENTATION, degrees);
		// Updates every images row whose DATA equals the path.
		cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
				MediaStore.Images.Media.DATA + "=?", new String[] { path });
	}

	/**
	 * Removes the images row of the path and the thumbnails made for it.
	 */
	public static void deleteImage(ContentResolver cr, String path) {
		Cursor c = queryImage(cr, 0, path);
		if (c != null) {
			// The trailing underscore keeps id 5 from matching image57_ files.
			final String prefix = "image" + c.getInt(0) + "_";
			c.close();
			File[] thumbs = new File(thumbnailDirectory).listFiles();
			if (thumbs != null)
				for (File f : thumbs)
					if (f.getName().startsWith(prefix))
						f.delete();
		}
		// The row is deleted by path even when no row was found above.
		cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[] { path });
	}

	/**
	 * Writes files/TimeIndex: the number of image rows, then year|month|thumbPath|count for each
	 * month of date_modified (local time), newest first; thumbPath is the 61x54 thumbnail of the
	 * month's newest photo.
	 */
	public static void createTimeIndex(Context context) {
		ContentResolver cr = context.getContentResolver();
		String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED };
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (c == null)
			return;
		ArrayList<String> lines = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		int year = -1, month = -1, count = 0;
		String thumb = null;
		while (c.moveToNext()) {
			// date_modified is in seconds and Calendar takes milliseconds.
			cal.setTimeInMillis(c.getLong(2) * 1000);
			// Rows come newest first, so a change of year or month closes the previous group;
			// March, March, February writes March with count 2 when the February row arrives.
			// MONTH is zero-based, so 1 is added.
			if (cal.get(Calendar.YEAR) != year || cal.get(Calendar.MONTH) + 1 != month) {
				if (count > 0)
					lines.add(year + "|" + month + "|" + thumb + "|" + count);
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH) + 1;
				count = 0;
				// The first row of each group is its newest photo, which supplies the group's
				// thumbnail.
				thumb = getThumbPath(cr, c.getInt(0), c.getString(1), NemoNumber.IMAGE_LIST_WIDTH, NemoNumber.IMAGE_LIST_HEIGHT);
			}
			count++;
		}
		// The last group has no following row to close it, so it is written here.
		if (count > 0)
			lines.add(year + "|" + month + "|" + thumb + "|" + count);
		// The header is the total number of image rows, not the number of month lines.
		int total = c.getCount();
		c.close();
		try {
			// Each run rewrites the file from scratch.
			FileWriter fw = new FileWriter(context.getFilesDir().getPath() + "/TimeIndex");
			fw.write(total + "\n");
			for (String line : lines)
				fw.write(line + "\n");
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
