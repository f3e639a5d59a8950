/*
 * Shows the device's images as a paged wall of thumbnails. onCreate loads parallel path, id and
 * location lists from the MediaStore: all images, a time range, a bucket or the camera folder. It
 * splits them into pages of photoPerPage, and a GridView laid over fixed ImageView cells takes the
 * touches. A page is drawn in a chain: showPhotos builds thumbnail files on a worker thread,
 * setGridBitmaps polls until they exist, its handler paints the cells and slides them in, and the
 * end of the animation adds geo icons. Tapping a cell enlarges it in steps and opens ImageViewer,
 * whose result can reload the lists.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoWallActivity extends Activity {
	/**
	 * Message codes. SHOW drives one enlargement step in MyHandler; the other four tell
	 * ClickHandler which button highlight to clear 300 ms after a release.
	 */
	private static final int SHOW = 1;
	private static final int isBack = 2;
	private static final int isNext = 3;
	private static final int isPlay = 4;
	private static final int isReturn = 5;

	private GridView mGridView;
	/**
	 * One thumbnail path per image, indexed like mImageFiles. Each entry is an empty string until
	 * createWallThumbs fills it, and setGridBitmapsHandler skips any entry that is not an existing
	 * file.
	 */
	private String[] thumbFiles;
	/**
	 * Parallel lists: index n in mImageFiles, mImageIds and mGeoFlags describes the same image.
	 * Slot s on page p is index p * photoPerPage + s. mGeoFlags holds 1 for a usable location and
	 * 0 otherwise.
	 */
	private ArrayList<String> mImageFiles;
	private ArrayList<Integer> mImageIds;
	private ArrayList<Integer> mGeoFlags;
	/**
	 * Per-page slices of mImageFiles in the same order. Page code indexes it with mCurrentPage and
	 * a slot from 0 to photoPerPage - 1.
	 */
	private ArrayList<String>[] mImagePages;
	private int mNumPages;
	private int mCurrentPage;
	/**
	 * Fixed cells from the layout that show the page thumbnails as backgrounds. The GridView's own
	 * item views stay empty and only supply positions and selection events.
	 */
	private ImageView[] grid;
	/**
	 * Cells per row: getNowX uses position % perColumn as the column and getNowY uses position /
	 * perColumn as the row.
	 */
	private int perColumn;
	private int photoPerPage;
	private int gridSize;
	/**
	 * Cell pitch in pixels, which is also the side of the selection frame at step 0.
	 */
	private int fadeSize;
	/**
	 * Top limit used when clamping the enlarged frame; emulatorWidth and emulatorHeight are the
	 * right and bottom limits.
	 */
	private int startY;
	private int emulatorWidth;
	private int emulatorHeight;
	private String mCaller = null;
	private String mTitle = null;
	private long startTime, finishTime;
	/**
	 * Set by gridTouchListener when a release was not a swipe; onItemClick acts only once this is
	 * true.
	 */
	private Boolean mIsClick = false;
	private Activity ac = this;
	private ImageView pre, next, black, pre_light, next_light, show,
			play_light, return_formerpage;
	private ImageView playSelectedPhoto;
	ProgressDialog mDialog;
	/**
	 * The most recently created wall, so the static receiver can finish it.
	 */
	private static Activity act;
	private AbsoluteLayout al;
	private HashMap<Integer, ImageView> geoIcon;
	private static final int SERIAL_NUM = 7;
	/**
	 * First image index of the page that was showing when the wall was destroyed; onResume turns
	 * it back into a page number.
	 */
	public static int positionSaved;
	/**
	 * Copies taken in onDestroy. A PhotoTime launch reuses them instead of querying again when the
	 * page marker still equals SERIAL_NUM.
	 */
	private static ArrayList<String> mImageFilesSaved;
	private static ArrayList<Integer> mImageIdsSaved;
	private static ArrayList<Integer> mGeoFlagsSaved;
	private TextView mTextView;
	private static final int SHOW_PHOTO_INTERVAL = 100;

	/**
	 * Becomes true once createWallThumbs has finished a page; setGridBitmaps polls it.
	 */
	private boolean[] isPageThumbsCreated;
	/**
	 * Set after a page change so that the single selection event following the new adapter is
	 * ignored.
	 */
	private boolean isChangePage;
	/**
	 * Page to reopen on resume, written on every page turn.
	 */
	public static int mMemorizePage = 0;
	/**
	 * 1 lets showPhotos render. ShowGeoViewsHandler sets it back to 0 when a page is complete, and
	 * onActivityResult clears it too.
	 */
	private static int mWay = 0;
	/**
	 * Stays 1 as declared in this class. That makes the play button fall back to slot 0 and add
	 * the action extra.
	 */
	private static int mWay3 = 1;
	/**
	 * Slide direction for translateAnimation: 1 after going back, so cells enter from the left; 2
	 * after going forward, so they enter from the right.
	 */
	private static int mAniDir = 2;
	/**
	 * Corner offsets of the selected frame for enlargement steps 0 to 3. Both arrays decrease, so
	 * the corner moves left and up as getPercent makes the frame larger.
	 */
	private int[] photoX, photoY;
	/**
	 * Current enlargement step, 0 to 3, read by MyHandler together with getNowX, getNowY and
	 * getPercent.
	 */
	private int showPercent = 0;
	/**
	 * Selected slot on the current page, or -1 when nothing is selected.
	 */
	private int nowPosition;
	/**
	 * Highest slot that may be enlarged. It becomes the page's last slot when the slide-in
	 * animation ends. Selection code waits, or refuses, while the target slot is above it.
	 */
	private int nowCanResizePosition = -1;
	/**
	 * Absolute image index that ImageViewer leaves in the path preferences, or -1 when none is
	 * stored.
	 */
	private int backPosition = -1;
	/**
	 * Slot whose geo icon last moved with the enlarged frame, so MyHandler can put that icon back
	 * in place.
	 */
	private int prePosition = -1;
	/**
	 * Raw touch-down point, shared by all four button listeners.
	 */
	private double GestureX, GestureY;
	/**
	 * Stops onResume from rendering twice; onPause clears it.
	 */
	boolean isRendered = false;
	/**
	 * 1 means landscape and 0 means portrait; onCreate chooses it from the display rotation.
	 */
	int orien = 1;

	/**
	 * Static so that registerMount can register it without an instance. On unmount it finishes
	 * act, the last created wall; mount events reach it too but change nothing.
	 */
	private static final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
				act.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// act must be set before registerMount, because an unmount could arrive as soon as the
		// receiver is registered.
		act = this;
		registerMount(this);
		// Android requires requestWindowFeature to run before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent i = getIntent();
		if (i.hasExtra("caller")) {
			mCaller = i.getExtras().getString("caller");
			mTitle = i.getExtras().getString("title");

			// file scan
			if (mCaller.equals("PhotoTime")) {
				// onResume writes SERIAL_NUM as the page marker, so an equal value means the lists
				// saved by onDestroy are cloned and reused. Any other value means a fresh query
				// bounded by startTime and finishTime.
				if (Utils.getPage() != SERIAL_NUM) {
					mImageFiles = new ArrayList<String>();
					mImageIds = new ArrayList<Integer>();
					mGeoFlags = new ArrayList<Integer>();
					startTime = i.getExtras().getLong("startTime");
					finishTime = i.getExtras().getLong("finishTime");
					getByTimeOtherData(startTime, finishTime);
				} else {
					mImageFiles = (ArrayList<String>) mImageFilesSaved.clone();
					mImageIds = (ArrayList<Integer>) mImageIdsSaved.clone();
					mGeoFlags = (ArrayList<Integer>) mGeoFlagsSaved.clone();
				}
			} else if (mCaller.equals("CameraPhotos")) {
				mImageFiles = new ArrayList<String>();
				mImageIds = new ArrayList<Integer>();

				// Takes the bucket id of the first row whose path starts with
				// /sdcard/DCIM/Camera/. With no such row the id stays 0, and that value is passed
				// on as the bucket id.
				long camera_bucket_id = 0;
				Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String proj[] = { Media._ID, Media.DATA, Media.BUCKET_ID };
				String sel = Media.DATA + " LIKE \"/sdcard/DCIM/Camera/%" + "\"";

				Cursor cur = managedQuery(imageUri, proj, sel, null, null);
				if (cur != null)
					if (cur.moveToFirst())
						camera_bucket_id = cur.getLong(cur
								.getColumnIndex(Media.BUCKET_ID));
				// The cursor is closed by hand, so it is first taken out of the activity's
				// management.
				stopManagingCursor(cur);
				if (cur != null)
					cur.close();

				getImageInformation(String.valueOf(camera_bucket_id));
			} else if (mCaller.equals("WidgetPhotoFolder")
					|| mCaller.equals("PhotoFolder")) {
				// The caller passes the bucket id in the id extra. getImageInformation replaces
				// all three lists and sets mTitle from the bucket name.
				getImageInformation(i.getExtras().getString("id"));
			}
		} else {
			// No caller: every external image is loaded, newest modification first, with a geo
			// flag for each row.
			mImageFiles = new ArrayList<String>();
			mImageIds = new ArrayList<Integer>();
			mGeoFlags = new ArrayList<Integer>();

			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String proj[] = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.LONGITUDE,
					MediaStore.Images.ImageColumns.LATITUDE };
			final String orderBy = MediaStore.Images.ImageColumns.DATE_MODIFIED
					+ " DESC";
			Cursor cur = managedQuery(imageUri, proj, null, null, orderBy);
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						mImageFiles.add(cur.getString(cur
								.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
						mImageIds.add(cur.getInt(cur
								.getColumnIndex(MediaStore.Images.ImageColumns._ID)));

						// check geo-data
						double longitude = cur.getDouble(2);
						double latitude = cur.getDouble(3);
						// Columns 2 and 3 are longitude and latitude, in projection order. A row
						// counts as geo-tagged only if neither value is -999.0, 0.0 or 404.0, so
						// (0.0, 51.5) gets flag 0.
						if ((longitude != -999.0) && (latitude != -999.0)
								&& (longitude != 0.0) && (latitude != 0.0)
								&& (longitude != 404.0) && (latitude != 404.0))
							mGeoFlags.add(1);
						else
							mGeoFlags.add(0);
					} while (cur.moveToNext());
				}
			}
			stopManagingCursor(cur);
			if (cur != null)
				cur.close();
		}

		// Geo icons keyed by slot on the current page; clearMap empties the map on each page
		// change.
		geoIcon = new HashMap<Integer, ImageView>();
		setContentView(R.layout.photo_wall);
		al = (AbsoluteLayout) findViewById(R.id.AbsoluteLayout01);

		// anything but landscape is laid out as portrait
		if (getWindowManager().getDefaultDisplay().getOrientation() != Surface.ROTATION_90) {
			orien = 0;
		}

		// Portrait gets a background chosen by caller here. Landscape gets its background in
		// onResume, which sets one only when none is present.
		if (i.hasExtra("caller")) {
			if (orien == 0) {
				if (mCaller.equals("PhotoTime")) {
					al.setBackgroundResource(R.drawable.image_time_back);
				} else if (mCaller.equals("PhotoFolder")
						|| mCaller.equals("WidgetPhotoFolder")) {
					al.setBackgroundResource(R.drawable.image_folder_back);
				} else if (mCaller.equals("CameraPhotos")) {
					al.setBackgroundResource(R.drawable.image_camera_back);
				}
			}
		} else {
			if (orien == 0)
				al.setBackgroundResource(R.drawable.image_wall_time_back);
		}

		// layout calcuation
		if (orien == 1) {
			// Landscape holds 21 cells as 3 rows of 7, and portrait holds 20 cells as 5 rows of 4.
			// Every loop over grid runs to photoPerPage, so this count must match the grid ids
			// wired below.
			photoPerPage = 21;
			perColumn = 7;
			gridSize = NemoNumber.PHOTO_WALL_GRID_LAND;
			fadeSize = 77;
			photoX = new int[] { 1, -3, -9, -14 };
			photoY = new int[] { 14, 10, 5, -1 };
			emulatorWidth = NemoNumber.EMULATOR_LONG;
			emulatorHeight = NemoNumber.EMULATOR_SHORT_LOSS_UPPER;
			startY = 13;
		} else {
			photoPerPage = 20;
			perColumn = 4;
			gridSize = NemoNumber.PHOTO_WALL_GRID_PORT;
			fadeSize = 80;
			photoX = new int[] { 3, -2, -8, -14 };
			photoY = new int[] { 70, 63, 56, 54 };
			emulatorWidth = NemoNumber.EMULATOR_SHORT;
			emulatorHeight = NemoNumber.EMULATOR_LONG_LOSS_UPPER;
			startY = 71;
		}

		nowPosition = -1;

		// Ceiling division: 45 images at 21 per page give 44 / 21 + 1 = 3 pages, and the last one
		// holds 45 % 21 = 3. With no images, Java truncates -1 / 21 to 0, so there is one page
		// whose list stays null; ImageAdapter.getCount reports that as 0 items.
		mNumPages = (mImageFiles.size() - 1) / photoPerPage + 1;
		mImagePages = new ArrayList[mNumPages];

		isPageThumbsCreated = new boolean[mNumPages];
		thumbFiles = new String[mImageFiles.size()];
		// Each page list is created at its first slot, sized to the photos it will hold.
		// thumbFiles entries start empty and every page starts without thumbnails.
		for (int j = 0; j < mNumPages; j++) {
			for (int k = 0; (k < photoPerPage)
					&& ((photoPerPage * j + k) < mImageFiles.size()); k++) {
				if (mImagePages[j] == null)
					// the final page may hold fewer photos
					if ((j == (mNumPages - 1))
							&& (mImageFiles.size() % photoPerPage != 0))
						mImagePages[j] = new ArrayList<String>(
								mImageFiles.size() % photoPerPage);
					else
						mImagePages[j] = new ArrayList<String>(photoPerPage);
				mImagePages[j].add((mImageFiles.get(photoPerPage * j + k)));
				thumbFiles[photoPerPage * j + k] = "";
			}
			isPageThumbsCreated[j] = false;
		}

		mCurrentPage = 0;

		show = (ImageView) findViewById(R.id.show);
		black = (ImageView) findViewById(R.id.black);
		show.setScaleType(ScaleType.CENTER_CROP);

		pre = (ImageView) findViewById(R.id.back); // buttons
		next = (ImageView) findViewById(R.id.next);
		pre.setOnTouchListener(backListener);
		next.setOnTouchListener(nextListener);

		pre_light = (ImageView) findViewById(R.id.back_light);
		play_light = (ImageView) findViewById(R.id.play_light);
		next_light = (ImageView) findViewById(R.id.next_light);

		mGridView = (GridView) findViewById(R.id.gridview);
		grid = new ImageView[photoPerPage];

		// The cells are wired in groups, so layouts with 20 and with 21 cells both fill every
		// index of grid.
		if (photoPerPage >= 16) {
			grid[0] = (ImageView) findViewById(R.id.grid0);
			grid[1] = (ImageView) findViewById(R.id.grid1);
			grid[2] = (ImageView) findViewById(R.id.grid2);
			grid[3] = (ImageView) findViewById(R.id.grid3);
			grid[4] = (ImageView) findViewById(R.id.grid4);
			grid[5] = (ImageView) findViewById(R.id.grid5);
			grid[6] = (ImageView) findViewById(R.id.grid6);
			grid[7] = (ImageView) findViewById(R.id.grid7);
			grid[8] = (ImageView) findViewById(R.id.grid8);
			grid[9] = (ImageView) findViewById(R.id.grid9);
			grid[10] = (ImageView) findViewById(R.id.grid10);
			grid[11] = (ImageView) findViewById(R.id.grid11);
			grid[12] = (ImageView) findViewById(R.id.grid12);
			grid[13] = (ImageView) findViewById(R.id.grid13);
			grid[14] = (ImageView) findViewById(R.id.grid14);
			grid[15] = (ImageView) findViewById(R.id.grid15);
		}
		if (photoPerPage >= 20) {
			grid[16] = (ImageView) findViewById(R.id.grid16);
			grid[17] = (ImageView) findViewById(R.id.grid17);
			grid[18] = (ImageView) findViewById(R.id.grid18);
			grid[19] = (ImageView) findViewById(R.id.grid19);
		}
		if (photoPerPage == 21) {
			grid[20] = (ImageView) findViewById(R.id.grid20);
		}

		// A null title or a missing TextView throws here, and the caught exception leaves the text
		// as laid out. In landscape the text is not touched at all.
		try {
			if ((mCaller != null) && (orien == 0)) {
				mTextView = (TextView) this.findViewById(R.id.TextView01);
				// The fixed camera title is swapped for the localized string; any other title is
				// shown as passed in.
				if (mTitle.equals("Camera Photos")) {
					mTextView.setText(getResources()
							.getText(R.string.layout_cameraphoto).toString());
				} else
					mTextView.setText(mTitle);
				mTextView.setSelected(true);
			} else if (orien == 0) {
				mTextView = (TextView) this.findViewById(R.id.TextView01);
				mTextView.setText(getResources().getText(R.string.layout_allphoto).toString());
			}
		} catch (NullPointerException e) {
		}

		// The handler is created on the UI thread. The worker only waits SHOW_PHOTO_INTERVAL ms
		// before asking it to set the adapter, so the adapter is installed after onCreate has
		// returned.
		Handler handler = new SetAdapterHandler();
		new Thread() {
			public void run() {

				try {
					Thread.sleep(SHOW_PHOTO_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message m = new Message();
				handler.sendMessage(m);

			}
		}.start();

		mGridView.setOnTouchListener(gridTouchListener);
	}

	/**
	 * Active only when a previous page exists. Touch-down lights the button and stores the point.
	 * Release turns the page only if the finger moved less than TOUCH_FAULT_LIMIT on both axes: it
	 * dismisses any progress dialog, drops the geo icons, installs a new adapter and renders with
	 * mWay 1, sliding in from the left.
	 */
	private OnTouchListener backListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (mCurrentPage > 0) {
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
					pre_light.setVisibility(View.VISIBLE);
					GestureX = event.getRawX();
					GestureY = event.getRawY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (java.lang.Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
							&& (java.lang.Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT)) {
						mCurrentPage--;
						if (mDialog != null)
							mDialog.dismiss();
						clearMap();
						mGridView.setAdapter(new ImageAdapter(ac));
						mWay = 1;
						mAniDir = 1;
						mMemorizePage = mCurrentPage;
						showPhotos();

						// Clears the enlarged frame, since its slot belonged to the old page.
						show.setImageDrawable(null);
						black.setVisibility(View.INVISIBLE);
						isChangePage = true;
						nowPosition = -1;
						if (mCurrentPage == 0)
							pre.setImageResource(R.drawable.pic_prepage_close);
						if (mCurrentPage < (mNumPages - 1))
							next.setImageResource(R.drawable.pic_nextpage_open);
					}
				}
				// Every release, moved or not, schedules ClickHandler to turn the highlight off
				// after 300 ms.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Handler handler = new ClickHandler();
					new Thread() {
						public void run() {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message m = new Message();
							m.what = isBack;
							handler.sendMessage(m);
						}
					}.start();
				}
			}
			return true;
		}
	};

	/**
	 * With no selection this falls back to slot 0, because mWay3 is 1. A short tap opens
	 * ImageViewer with the full path list and the absolute index, provided the file still exists.
	 * For example, page 2 slot 3 in landscape gives 2 * 21 + 3 = 45.
	 */
	private OnTouchListener playListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mWay3 == 1 && nowPosition == -1)
				nowPosition = 0;
			if ((nowPosition != -1) && (mImageFiles != null)
					&& (mImageFiles.size() != 0)) {
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
					play_light.setVisibility(View.VISIBLE);
					GestureX = event.getRawX();
					GestureY = event.getRawY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (java.lang.Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
							&& java.lang.Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
						File f = new File(
								mImagePages[mCurrentPage].get(nowPosition));
						if (f.exists()) {
							Intent i = new Intent(ac, ImageViewer.class);
							i.putExtra("imagepath", mImageFiles);
							i.putExtra("position", mCurrentPage * photoPerPage
									+ nowPosition);

							// The extra action 1 is added only on this path; a cell tap in
							// showSelectedPhoto opens the viewer without it.
							if (mWay3 == 1) {
								i.putExtra("action", 1);
							}
							startActivityForResult(i, 0);
						}

					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Handler handler = new ClickHandler();
					new Thread() {
						public void run() {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message m = new Message();
							m.what = isPlay;
							handler.sendMessage(m);
						}
					}.start();
				}
			}
			return true;
		}
	};

	/**
	 * Mirror of backListener for the next page. The cells slide in from the right (mAniDir 2), and
	 * the next arrow closes on the last page.
	 */
	private OnTouchListener nextListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mCurrentPage < (mNumPages - 1)) {
				if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
					next_light.setVisibility(View.VISIBLE);
					GestureX = event.getRawX();
					GestureY = event.getRawY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (java.lang.Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
							&& java.lang.Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
						if (mDialog != null)
							mDialog.dismiss();

						mCurrentPage++;

						clearMap();
						mGridView.setAdapter(new ImageAdapter(ac));
						mWay = 1;
						mAniDir = 2;
						mMemorizePage = mCurrentPage;
						showPhotos();
						show.setImageDrawable(null);
						black.setVisibility(View.INVISIBLE);
						isChangePage = true;

						nowPosition = -1;
						if (mCurrentPage == (mNumPages - 1))
							next.setImageResource(R.drawable.pic_nextpage_close);
						if (mCurrentPage > 0)
							pre.setImageResource(R.drawable.pic_prepage_open);
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Handler handler = new ClickHandler();
					new Thread() {
						public void run() {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message m = new Message();
							m.what = isNext;
							handler.sendMessage(m);
						}
					}.start();
				}
			}
			return true;
		}
	};

	/**
	 * Works on every page. Touch-down shows the pressed image and a short tap finishes the wall.
	 * Every release schedules the released image 300 ms later; which image pair is used depends on
	 * orien.
	 */
	private OnTouchListener returnListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
				return_formerpage
						.setImageResource(orien == 0 ? R.drawable.return_drawable_down
								: R.drawable.video_play_return);

				GestureX = event.getRawX();
				GestureY = event.getRawY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (java.lang.Math.abs(GestureX - event.getRawX()) < NemoNumber.TOUCH_FAULT_LIMIT
						&& java.lang.Math.abs(GestureY - event.getRawY()) < NemoNumber.TOUCH_FAULT_LIMIT) {
					finish();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Handler handler = new ClickHandler();
				new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message m = new Message();
						m.what = isReturn;
						handler.sendMessage(m);
					}
				}.start();
			}
			return true;

		}
	};

	/**
	 * Points of the last touch-down and release on the grid, compared to detect swipes.
	 */
	double preX = 0;
	double preY = 0;
	double X = 0;
	double Y = 0;
	/**
	 * tan(30°) is about 0.577, so a swipe counts only if its vertical drift is at most that
	 * fraction of its horizontal travel.
	 */
	private static final double TANGENT_15 = Math.tan(Math.toRadians(30));

	/**
	 * A release more than 60 px right of the press goes back a page, or closes the wall on page 0;
	 * one more than 60 px left goes forward when a next page exists. With dx = 100, dy = 50 gives
	 * 0.5 and turns the page, while dy = 70 gives 0.7 and counts as a tap. Returning false lets
	 * the GridView still deliver clicks and selections.
	 */
	View.OnTouchListener gridTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				preX = arg1.getRawX();
				preY = arg1.getRawY();
			}

			if (arg1.getAction() == MotionEvent.ACTION_UP) {
				X = arg1.getRawX();
				Y = arg1.getRawY();
				if (((X - preX) > 60) && Math.abs((Y - preY) / (X - preX)) <= TANGENT_15) {
					if (mCurrentPage == 0) {
						finish();
					} else {
						mCurrentPage--;
						if (mDialog != null)
							mDialog.dismiss();
						clearMap();
						mGridView.setAdapter(new ImageAdapter(ac));
						mWay = 1;
						mAniDir = 1;
						mMemorizePage = mCurrentPage;
						showPhotos();
						show.setImageDrawable(null);
						black.setVisibility(View.INVISIBLE);
						isChangePage = true;
						nowPosition = -1;
						if (mCurrentPage == 0)
							pre.setImageResource(R.drawable.pic_prepage_close);
						if (mCurrentPage < (mNumPages - 1))
							next.setImageResource(R.drawable.pic_nextpage_open);
					}
				} else if (((preX - X) > 60)
						&& Math.abs((Y - preY) / (preX - X)) <= TANGENT_15) {
					{
						if (mCurrentPage < mNumPages - 1) {
							mCurrentPage++;

							if (mDialog != null)
								mDialog.dismiss();
							clearMap();
							mGridView.setAdapter(new ImageAdapter(ac));
							mWay = 1;
							mAniDir = 2;
							mMemorizePage = mCurrentPage;
							showPhotos();
							show.setImageDrawable(null);
							black.setVisibility(View.INVISIBLE);
							isChangePage = true;

							nowPosition = -1;
							if (mCurrentPage == mNumPages - 1)
								next.setImageResource(R.drawable.pic_nextpage_close);
							if (mCurrentPage > 0)
								pre.setImageResource(R.drawable.pic_prepage_open);
						}

					}
				} else {
					// Only a release that is not a swipe arms onItemClick.
					mIsClick = true;
				}
			}
			return false;
		}
	};

	/**
	 * translateAnimation gives each cell its own instance, so these callbacks run once for every
	 * cell on the page.
	 */
	private class anListener implements AnimationListener {
		public void onAnimationEnd(Animation animation) {
			// When a slot stayed selected, for example after returning from the viewer, the frame
			// is drawn again at base size over that cell's new thumbnail.
			if ((nowPosition != -1)
					&& nowPosition < mImagePages[mCurrentPage].size()) {
				show.setImageDrawable(grid[nowPosition].getBackground());
				black.bringToFront();
				show.bringToFront();
				show.setVisibility(View.VISIBLE);
				black.setVisibility(View.VISIBLE);
			}

			// Starts the geo-icon pass. It waits for isBitmapDone, which setGridBitmapsHandler set
			// before starting this animation.
			showGeoViews();

			// Unlocks selection for every slot on the page.
			nowCanResizePosition = mImagePages[mCurrentPage].size() - 1;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Places the frame at the slot's base position: show covers the cell exactly, and
			// black is 16 px larger, reaching 8 px past each side. For landscape slot 0, show is
			// 77 by 77 at (1, 14) and black is 93 by 93 at (-7, 6).
			if ((nowPosition != -1)
					&& nowPosition < mImagePages[mCurrentPage].size()) {
				// set the origin info
				int x = getNowX(nowPosition, 0);
				int y = getNowY(nowPosition, 0);
				int width = fadeSize;
				int height = fadeSize;
				black.setLayoutParams(new AbsoluteLayout.LayoutParams(
						width + 16, height + 16, x - 8, y - 8));
				show.setLayoutParams(new AbsoluteLayout.LayoutParams(width,
						height, x, y));
			}
		}
	}

	/**
	 * Listens for mount and unmount of file-scheme storage; onDestroy unregisters the same static
	 * receiver.
	 */
	public static void registerMount(Context c) {
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		c.registerReceiver(broadcastRec, intentFilter);
	}

	/**
	 * ImageViewer's final index arrives through the path preferences rather than the Intent. With
	 * request 0 and a stored index the wall reloads or jumps to that index. Otherwise the path
	 * list is emptied, the frame is hidden and both arrows close.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SharedPreferences pathPref = getSharedPreferences("path", MODE_PRIVATE);
		mWay = 0;
		backPosition = pathPref.getInt("path", -1);
		if (requestCode == 0 && backPosition != -1) {
			show.setVisibility(View.INVISIBLE);
			black.setVisibility(View.INVISIBLE);
			refreshImagesIds();
		} else {
			mImageFiles.clear();
			show.setImageDrawable(null);
			show.setVisibility(View.INVISIBLE);
			black.setVisibility(View.INVISIBLE);
			pre.setImageResource(R.drawable.pic_prepage_close);
			next.setImageResource(R.drawable.pic_nextpage_close);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and Search are consumed, so they do nothing on this screen.
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				|| (keyCode == KeyEvent.KEYCODE_SEARCH)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * When ImageViewer reports a change, the list is reloaded from the same source as in onCreate.
	 * Thumbnail state and geo flags are reset only if the count changed; then the pages are
	 * rebuilt and the view jumps to backPosition. Without a change, only the page is switched, and
	 * only when backPosition lies on another page.
	 */
	protected void refreshImagesIds() {
		isChangePage = true;
		if (ImageViewer.getChange() == true) {
			Intent i = getIntent();
			if (i.hasExtra("caller")) {
				mCaller = i.getExtras().getString("caller");
				mTitle = i.getExtras().getString("title");
				if (mCaller.equals("PhotoTime")) {
					// The PhotoTime lists are reloaded only when the viewer's path count differs
					// from the current id count.
					if (ImageViewer.imagePath.size() != mImageIds.size()) {
						mImageIds = new ArrayList<Integer>();
						mImageFiles = new ArrayList<String>();
						mGeoFlags = new ArrayList<Integer>();
						getByTimeOtherData(startTime, finishTime);
						refreshThumbFiles();
						mWay = 1;
					}
				} else if (mCaller.equals("CameraPhotos")) {
					long camera_bucket_id = 0;
					Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					String proj[] = { Media._ID, Media.DATA, Media.BUCKET_ID };
					String sel = Media.DATA + " LIKE \"/sdcard/DCIM/Camera/%"
							+ "\"";
					Cursor cur = managedQuery(imageUri, proj, sel, null, null);
					if (cur != null)
						if (cur.moveToFirst())
							camera_bucket_id = cur.getLong(cur
									.getColumnIndex(Media.BUCKET_ID));
					stopManagingCursor(cur);
					if (cur != null)
						cur.close();
					getImageInformation(String.valueOf(camera_bucket_id));
					refreshThumbFiles();
				} else if (mCaller.equals("WidgetPhotoFolder")
						|| mCaller.equals("PhotoFolder")) {
					getImageInformation(i.getExtras().getString("id"));
					refreshThumbFiles();
				}
			} else {
				// This reload queries no location columns, so refreshGeoFlags queries them again
				// whenever the count no longer matches.
				mImageFiles = new ArrayList<String>();
				mImageIds = new ArrayList<Integer>();
				Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String proj[] = { Media._ID, Media.DATA };
				final String orderBy = Media.DATE_MODIFIED + " DESC";
				Cursor cur = managedQuery(imageUri, proj, null, null, orderBy);
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							mImageFiles
									.add(cur.getString(cur
											.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
							mImageIds.add(cur.getInt(cur
									.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
						} while (cur.moveToNext());
					}
				}
				stopManagingCursor(cur);
				if (cur != null)
					cur.close();
				mWay = 1;
				refreshThumbFiles();
				refreshGeoFlags();
			}

			// Selection is locked until the new page's slide-in animation ends and unlocks it.
			nowCanResizePosition = 0;
			mNumPages = (mImageFiles.size() - 1) / photoPerPage + 1;
			mImagePages = new ArrayList[mNumPages];
			for (int j = 0; j < mNumPages; j++) {
				for (int k = 0; (k < photoPerPage)
						&& ((photoPerPage * j + k) < mImageFiles.size()); k++) {
					if (mImagePages[j] == null)
						// final page
						if ((j == (mNumPages - 1))
								&& (mImageFiles.size() % photoPerPage != 0))
							mImagePages[j] = new ArrayList<String>(
									mImageFiles.size() % photoPerPage);
						else
							mImagePages[j] = new ArrayList<String>(
									photoPerPage);
					mImagePages[j].add((mImageFiles.get(photoPerPage * j + k)));
				}
			}
			// change page
			mCurrentPage = backPosition / photoPerPage;
			// backPosition 45 in landscape gives page 45 / 21 = 2 and slot 45 % 21 = 3.
			nowPosition = backPosition % photoPerPage;
			clearMap();
			mGridView.setAdapter(new ImageAdapter(ac));
		} else if (mCurrentPage != backPosition / photoPerPage) {
			// Without a change the selected slot is kept; only the page and the adapter follow
			// backPosition.
			nowCanResizePosition = 0;
			mCurrentPage = backPosition / photoPerPage;
			clearMap();
			mGridView.setAdapter(new ImageAdapter(ac));
		}
		if (mCurrentPage > 0)
			pre.setImageResource(R.drawable.pic_prepage_open);
		else
			pre.setImageResource(R.drawable.pic_prepage_close);
		if (mCurrentPage < mNumPages - 1)
			next.setImageResource(R.drawable.pic_nextpage_open);
		else
			next.setImageResource(R.drawable.pic_nextpage_close);
	}

	/**
	 * Restores a background that CBackgroundHandler may have dropped, renders the current page
	 * once per resume, and writes SERIAL_NUM as the page marker that onCreate and
	 * CBackgroundHandler read.
	 */
	@Override
	protected void onResume() {
		if (orien == 1 && (al.getBackground() == null)) {
			al.setBackgroundResource(R.drawable.image_gallery_background_land);
		} else if ((mCaller != null) && (al.getBackground() == null)) {
			if (orien == 0) {
				if (mCaller.equals("PhotoTime")) {
					al.setBackgroundResource(R.drawable.image_time_back);
				} else if (mCaller.equals("PhotoFolder")
						|| mCaller.equals("WidgetPhotoFolder")) {
					al.setBackgroundResource(R.drawable.image_folder_back);
				} else if (mCaller.equals("CameraPhotos")) {
					al.setBackgroundResource(R.drawable.image_camera_back);
				}
			}
		} else if ((orien == 0) && (al.getBackground() == null))
			al.setBackgroundResource(R.drawable.image_wall_time_back);

		black.setImageResource(R.drawable.photowall_selectedframe);

		if ((isRendered == false) && (mImageFiles != null)
				&& (mImageFiles.size() != 0)) {
			mWay = 1;

			// Coming back to this wall reopens mMemorizePage. If that is 0 it falls back to the
			// page of positionSaved, so positionSaved 42 with 21 per page gives page 2. Coming
			// from elsewhere resets the memory to 0 and leaves mCurrentPage as it is.
			if (Utils.getPage() == SERIAL_NUM) {
				if (mMemorizePage == 0)
					mMemorizePage = positionSaved / photoPerPage;
				mCurrentPage = mMemorizePage;
			} else {
				mMemorizePage = 0;
			}
			showPhotos();
			isRendered = true;
		}
		Utils.setPage(SERIAL_NUM);
		ImageViewer.hasExitedImageViewer = true;
		// playSelectedPhoto was bound in onStart, which Android runs before onResume.
		if (mWay3 == 1) {
			playSelectedPhoto.setImageResource(R.drawable.pic_play);
		}
		if (mCurrentPage > 0)
			pre.setImageResource(R.drawable.pic_prepage_open);
		else if (mCurrentPage == 0)
			pre.setImageResource(R.drawable.pic_prepage_close);
		if (mCurrentPage < mNumPages - 1)
			next.setImageResource(R.drawable.pic_nextpage_open);
		super.onResume();
	}

	/**
	 * Rebuilds the flags from all images, newest modification first. That is the same order as the
	 * all-images list, so index n still matches mImageFiles. It runs only when the two counts
	 * differ.
	 */
	public void refreshGeoFlags() {
		if ((mImageFiles != null) && (mGeoFlags != null)
				&& (mImageFiles.size() != mGeoFlags.size())) {
			mGeoFlags = new ArrayList<Integer>();

			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String proj[] = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.LONGITUDE,
					MediaStore.Images.ImageColumns.LATITUDE };
			Cursor cur = managedQuery(imageUri, proj, null, null,
					MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						double longitude = cur.getDouble(2);
						double latitude = cur.getDouble(3);
						if ((longitude != -999.0) && (latitude != -999.0)
								&& (longitude != 0.0) && (latitude != 0.0)
								&& (longitude != 404.0) && (latitude != 404.0))
							mGeoFlags.add(1);
						else
							mGeoFlags.add(0);
					} while (cur.moveToNext());
				}
			}
			stopManagingCursor(cur);
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Runs only when the image count changed. It blanks every thumbnail path and marks every page
	 * as lacking thumbnails, so the next render builds them again; page count uses the same
	 * ceiling division as onCreate.
	 */
	public void refreshThumbFiles() {
		if ((mImageFiles != null) && (thumbFiles != null)
				&& (mImageFiles.size() != thumbFiles.length)) {
			Integer photoCount = mImageFiles.size();
			thumbFiles = new String[photoCount];
			for (Integer j = 0; j < photoCount; j++) {
				thumbFiles[j] = "";
			}

			Integer pageCount = (photoCount - 1) / photoPerPage + 1;
			isPageThumbsCreated = new boolean[pageCount];
			for (Integer i = 0; i < pageCount; i++) {
				isPageThumbsCreated[i] = false;
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Dismissing first keeps a dialog from outliving the window.
		if (mDialog != null)
			mDialog.dismiss();
		unregisterReceiver(broadcastRec);

		// Saves the start index of the current page and copies of the lists in statics for the
		// next wall instance.
		positionSaved = mCurrentPage * photoPerPage;
		mImageFilesSaved = (ArrayList<String>) mImageFiles.clone();
		mImageIdsSaved = (ArrayList<Integer>) mImageIds.clone();
		if (mGeoFlags != null)
			mGeoFlagsSaved = (ArrayList<Integer>) mGeoFlags.clone();

		super.onDestroy();
	}

	/**
	 * Two seconds later CBackgroundHandler frees the wall's drawables, but only if Utils.getPage()
	 * no longer equals SERIAL_NUM, the value onResume writes.
	 */
	@Override
	protected void onPause() {
		if (mDialog != null)
			mDialog.dismiss();

		Handler handler = new CBackgroundHandler();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message m = new Message();
				handler.sendMessage(m);
			}
		}.start();
		isRendered = false;
		super.onPause();
	}

	/**
	 * Drops the old cell drawables first, with their callbacks detached from the views. Then, when
	 * mWay is 1, it clamps the page, shows a modal wait dialog if the page lacks thumbnails,
	 * builds them on a worker thread and asks setGridBitmaps to paint once they are ready.
	 * Resetting isBitmapDone and isGeoDone makes later waiters block until this page is complete.
	 */
	private void showPhotos() { // This is the entrance of every showing
		for (int i = 0; i < photoPerPage; i++) {
			if (grid[i].getBackground() != null) {
				grid[i].getBackground().setCallback(null);
				grid[i].setBackgroundDrawable(null);
			}
		}
		if ((mWay == 1) && (isPageThumbsCreated.length > 0)) {
			if (mCurrentPage >= (isPageThumbsCreated.length - 1))
				mCurrentPage = isPageThumbsCreated.length - 1;

			// create thumb file
			if (isPageThumbsCreated[mCurrentPage] != true) {
				mDialog = ProgressDialog.show(this, null,
						getResources().getText(R.string.pleasewait).toString(),
						true, false);
			}
			isBitmapDone = false;
			isGeoDone = false;
			new Thread() {
				public void run() {
					try {
						if (isPageThumbsCreated[mCurrentPage] != true) {
							isShowDone = false;
							createWallThumbs(mCurrentPage);
							mDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			setGridBitmaps(mCurrentPage);
		}
	}

	/**
	 * Runs on a worker thread. For each image of the page, Utils.getThumbPath returns a square
	 * thumbnail path of side gridSize, stored in thumbFiles, with null stored as empty. The page
	 * is then marked as created; an exception on any image is logged and finishes the activity.
	 */
	public void createWallThumbs(int page) { // create thumbnails

		// this thread will be run on the background.
		int start, end;
		int position;
		String imagePath, thumbPath;
		int imageID;
		if ((mImageFiles != null) && (mImageFiles.size() != 0)) {
			if (orien == 1) {
				start = page * 21;
				end = start + 21;
			} else {
				start = page * 20;
				end = start + 20 + (page + 1) * 1;
			}
			// Positions past the end of the list are skipped, which lets a short last page
			// through.
			for (position = start; position < end; position++) {
				if (position < mImageFiles.size()) {
					try {
						imageID = mImageIds.get(position);
						imagePath = mImageFiles.get(position);
						thumbPath = Utils.getThumbPath(getContentResolver(),
								imageID, imagePath, gridSize, gridSize);
						thumbFiles[position] = (thumbPath == null) ? ""
								: thumbPath;
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				}
			}
			isPageThumbsCreated[page] = true;
		}
	}

	/**
	 * Polls every 100 ms on a worker thread until the page's thumbnails exist, then sends the page
	 * number in arg1 to setGridBitmapsHandler on the UI thread. With an empty list nothing is
	 * sent, so isBitmapDone stays false.
	 */
	public void setGridBitmaps(int page) {
		if ((mImageFiles != null) && (mImageFiles.size() != 0)) {
			final int _page = page;
			Handler gbHandler = new setGridBitmapsHandler();
			new Thread() {
				public void run() {
					while (isPageThumbsCreated[_page] != true) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Message m = new Message();
					m.arg1 = _page;
					gbHandler.sendMessage(m);
				}
			}.start();
		}
	}

	/**
	 * Waits off the UI thread until the cells have their bitmaps, then passes the current page to
	 * ShowGeoViewsHandler, which places the icons.
	 */
	public void showGeoViews() {
		Handler ghandler = new ShowGeoViewsHandler();
		new Thread() {
			public void run() {
				// wait until the grid bitmaps are set
				while (isBitmapDone != true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message m = new Message();
				m.arg1 = mCurrentPage;
				ghandler.sendMessage(m);
			}
		}.start();
	}

	class ShowGeoViewsHandler extends Handler {
		public void handleMessage(Message msg) {
			if ((mImageFiles != null) && (mImageFiles.size() != 0)) {
				int page = msg.arg1;
				// Walks only the photos the page really holds and reads each flag at its absolute
				// index, photoPerPage * page + position.
				for (int position = 0; position < mImagePages[page].size(); position++) {
					Integer index = photoPerPage * page + position;
					if (mGeoFlags != null) {
						Integer isGeo = mGeoFlags.get(index);
						if (isGeo == 1) {
							// Within a page an icon already in the map is only made visible again.
							// Otherwise a new one is added to the layout at the cell's
							// bottom-right corner, x + fadeSize - GEO_ICON_X_Y, with y worked out
							// the same way.
							if (geoIcon.containsKey(position)) {
								geoIcon.get(position).setVisibility(
										View.VISIBLE);
							} else {
								int x = getNowX(position, 0);
								int y = getNowY(position, 0);
								geoIcon.put(position, new ImageView(
										getApplication()));
								geoIcon.get(position).setImageResource(
										R.drawable.geo_tag);

								al.addView(
										geoIcon.get(position),
										new AbsoluteLayout.LayoutParams(
												NemoNumber.GEO_ICON_EDGE,
												NemoNumber.GEO_ICON_EDGE,
												x + getPercent(0, fadeSize) - NemoNumber.GEO_ICON_X_Y,
												y + getPercent(0, fadeSize) - NemoNumber.GEO_ICON_X_Y));
							}
						}
					}
				}
				// Ends the render chain. isGeoDone releases the waiter in showSelectedPhoto, and
				// mWay 0 stops further renders until a page turn or a resume sets it again.
				isShowDone = true;
				isGeoDone = true;
				mWay = 0;
			}
			super.handleMessage(msg);
		}
	}

	class CBackgroundHandler extends Handler {
		public void handleMessage(Message msg) {
			// Frees the cell and layout backgrounds and the frame images only while another screen
			// holds the page marker. onResume and showPhotos load them again.
			if (Utils.getPage() != SERIAL_NUM) {

				for (int i = 0; i < photoPerPage; i++) {
					if (grid[i].getBackground() != null) {
						grid[i].getBackground().setCallback(null);
						grid[i].setBackgroundDrawable(null);
					}
				}
				if (al.getBackground() != null) {
					al.getBackground().setCallback(null);
					al.setBackgroundDrawable(null);
				}
				show.setImageBitmap(null);
				black.setImageBitmap(null);

				// icons are hidden, not destroyed
				for (int i = 0; i < photoPerPage; i++) {
					if (geoIcon.containsKey(i)) {
						geoIcon.get(i).setVisibility(View.INVISIBLE);
					}
				}
				Utils.runGarbageCollector();
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Detaches both grid listeners while the selection animates; the worker attaches them again
	 * after starting ImageViewer. A slot beyond the page's photos only clears the selection.
	 * Otherwise the frame appears at base size with an image of 1.2 × gridSize. The worker then
	 * waits until the slot is unlocked and the geo pass is done, sends three SHOW steps 30 ms
	 * apart and opens ImageViewer at the absolute index.
	 */
	public void showSelectedPhoto(int position) {
		mGridView.setOnItemSelectedListener(null);
		mGridView.setOnItemClickListener(null);
		if (nowPosition != -1) {
			if (nowPosition >= mImagePages[mCurrentPage].size()) {
				nowPosition = -1;
			} else {
				showPercent = 0;

				Bitmap bm = getScaledImage(position, (int) (gridSize * 1.2),
						(int) (gridSize * 1.2));

				show.setImageBitmap(bm);
				show.setVisibility(View.VISIBLE);
				black.setVisibility(View.VISIBLE);
				int x = getNowX(nowPosition, showPercent);
				int y = getNowY(nowPosition, showPercent);
				int width = getPercent(showPercent, fadeSize);
				int height = getPercent(showPercent, fadeSize);

				// Keeps the frame on screen: left at least 0, top at least startY, and the right
				// and bottom edges, plus an 8 px margin, within the screen size.
				if (x < 0) {
					x = 0;
				}
				if (y < startY) {
					y = startY;
				}
				if ((x + width + 8) > emulatorWidth) {
					x = emulatorWidth - width;
				}
				if ((y + height + 8) > emulatorHeight) {
					y = emulatorHeight - height;
				}
				show.setLayoutParams(new AbsoluteLayout.LayoutParams(width,
						height, x, y));
				// Here the black frame is shifted 2 px further left and 1 px lower than the layout
				// that MyHandler uses.
				black.setLayoutParams(new AbsoluteLayout.LayoutParams(
						width + 16, height + 16, x - 8 - 2, y - 8 + 1));

				Handler handler = new MyHandler();
				new Thread() {
					public void run() {
						while ((nowCanResizePosition < nowPosition)
								|| (isGeoDone != true)) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}
						showPercent = 0;
						handler.post(new Runnable() {
							public void run() {
								black.bringToFront();
								show.bringToFront();
							}
						});
						for (int i = 0; i < 3; i++) {
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message m = new Message();
							m.what = SHOW;
							handler.sendMessage(m);
							showPercent++;
						}

						try {
							Intent i = new Intent(ac, ImageViewer.class);
							i.putExtra("imagepath", mImageFiles);
							i.putExtra("position", mCurrentPage * photoPerPage
									+ nowPosition);
							startActivityForResult(i, 0);

							mGridView
									.setOnItemSelectedListener(new AdapterViewOnItemSelectedListener());
							mGridView
									.setOnItemClickListener(new AdapterViewOnItemClickListener());
						} catch (Exception e) {
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Each SHOW message first puts the previous selection's geo icon back at its cell corner at
	 * base size. It then sizes and positions show and black for the current showPercent, with the
	 * same clamping as showSelectedPhoto, and moves the selected slot's icon to the enlarged
	 * frame's corner.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW:
				if ((prePosition != -1)
						&& (prePosition != nowPosition)
						&& (geoIcon.containsKey(prePosition) == true)) {
					int x = getNowX(prePosition, 0);
					int y = getNowY(prePosition, 0);
					geoIcon.get(prePosition).setLayoutParams(
							new AbsoluteLayout.LayoutParams(NemoNumber.GEO_ICON_EDGE, NemoNumber.GEO_ICON_EDGE, x
									+ getPercent(0, fadeSize) - NemoNumber.GEO_ICON_X_Y, y
									+ getPercent(0, fadeSize) - NemoNumber.GEO_ICON_X_Y));
				}
				prePosition = nowPosition;

				int x = getNowX(nowPosition, showPercent);
				int y = getNowY(nowPosition, showPercent);
				int width = getPercent(showPercent, fadeSize);
				int height = getPercent(showPercent, fadeSize);
				if (x < 0) {
					x = 0;
				}
				if (y < startY) {
					y = startY;
				}
				if ((x + width + 8) > emulatorWidth) {
					x = emulatorWidth - width;
				}
				if ((y + height + 8) > emulatorHeight) {
					y = emulatorHeight - height;
				}
				show.setLayoutParams(new AbsoluteLayout.LayoutParams(width,
						height, x, y));
				black.setLayoutParams(new AbsoluteLayout.LayoutParams(
						width + 16, height + 16, x - 8, y - 8));
				if (geoIcon.get(nowPosition) != null) {
					geoIcon.get(nowPosition).setLayoutParams(
							new AbsoluteLayout.LayoutParams(NemoNumber.GEO_ICON_EDGE, NemoNumber.GEO_ICON_EDGE, x + width
									- NemoNumber.GEO_ICON_X_Y, y + height - NemoNumber.GEO_ICON_X_Y));
					geoIcon.get(nowPosition).bringToFront();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Column times cell pitch plus the step offset; any step other than 0 to 3 yields 0. In
	 * landscape, slot 9 at step 0 gives (9 % 7) * 77 + 1 = 155.
	 */
	public int getNowX(int position, int percent) {
		int i = 0; // position means the position in the recyling page
		switch (percent) {
		case 0:
			i = (position % perColumn) * fadeSize + photoX[0];
			break;
		case 1:
			i = (position % perColumn) * fadeSize + photoX[1];
			break;
		case 2:
			i = (position % perColumn) * fadeSize + photoX[2];
			break;
		case 3:
			i = (position % perColumn) * fadeSize + photoX[3];
			break;
		}
		return i;
	}

	/**
	 * Row times cell pitch plus the step offset. In landscape, slot 9 at step 0 gives (9 / 7) * 77
	 * + 14 = 91.
	 */
	public int getNowY(int position, int percent) {
		int i = 0;
		switch (percent) {
		case 0:
			i = (position / perColumn) * fadeSize + photoY[0];
			break;
		case 1:
			i = (position / perColumn) * fadeSize + photoY[1];
			break;
		case 2:
			i = (position / perColumn) * fadeSize + photoY[2];
			break;
		case 3:
			i = (position / perColumn) * fadeSize + photoY[3];
			break;
		}
		return i;
	}

	/**
	 * Scales size by 1, 1.1, 1.25 or 1.4 for steps 0 to 3, truncated. fadeSize 77 gives 77, 84, 96
	 * and 107; any other step returns 0.
	 */
	public int getPercent(int percent, int size) {
		int i = 0;
		switch (percent) {
		case 0:
			i = size;
			break;
		case 1:
			i = (int) (size * 1.1);
			break;
		case 2:
			i = (int) (size * 1.25);
			break;
		case 3:
			i = (int) (size * 1.4);
			break;
		}
		return i;
	}

	/**
	 * Runs on the UI thread once the delay started in onCreate ends, installing the first adapter
	 * for the current page.
	 */
	class SetAdapterHandler extends Handler {
		public void handleMessage(Message msg) {
			clearMap();
			mGridView.setAdapter(new ImageAdapter(getApplicationContext()));
			super.handleMessage(msg);
		}
	}

	/**
	 * Turns off the highlight that matches the button code, or restores the released image of the
	 * return button.
	 */
	class ClickHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case isBack:
				pre_light.setVisibility(View.INVISIBLE);
				break;
			case isNext:
				next_light.setVisibility(View.INVISIBLE);
				break;
			case isPlay:
				play_light.setVisibility(View.INVISIBLE);
				break;
			case isReturn:
				return_formerpage
						.setImageResource(orien == 0 ? R.drawable.return_drawable
								: R.drawable.video_play_return_close);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Binds the play and return buttons and the grid listeners each time the activity starts;
	 * onResume relies on playSelectedPhoto being set here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playSelectedPhoto = (ImageView) findViewById(R.id.play);
		playSelectedPhoto.setOnTouchListener(playListener);
		return_formerpage = (ImageView) findViewById(R.id.upperlayer);
		return_formerpage.setOnTouchListener(returnListener);
		mGridView
				.setOnItemSelectedListener(new AdapterViewOnItemSelectedListener());
		mGridView
				.setOnItemClickListener(new AdapterViewOnItemClickListener());
	}

	class AdapterViewOnItemSelectedListener implements
			OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView parentView, View childView,
				int position, long id) {
			// Ignores re-selecting the current slot, and ignores the first event after a page
			// change. A new slot is enlarged only while the previous selection is within the
			// unlocked range.
			if (position != nowPosition && isChangePage == false) {
				if ((nowPosition <= nowCanResizePosition)) {
					// disable clicking before shrink
					nowPosition = position;
					showSelectedPhoto(nowPosition);
				}
			}
			isChangePage = false;
		}

		public void onNothingSelected(AdapterView parentView) {
		}
	}

	class AdapterViewOnItemClickListener implements OnItemClickListener {
		public void onItemClick(AdapterView parentView, View childView,
				int position, long id) {
			// Acts only after a tap that was not a swipe, on a new slot or after the viewer
			// reported a change. The cell must already have a thumbnail. An image that cannot be
			// decoded shows the corrupt-file toast instead of enlarging.
			if ((mIsClick == true)
					&& ((ImageViewer.getChange()) || (position != nowPosition))) {
				if ((grid[position].getBackground() != null)
						&& (nowPosition <= nowCanResizePosition)) {
					// disable clicking before shrink
					nowPosition = position;

					Bitmap bm = getScaledImage(position,
							(int) (gridSize * 1.2), (int) (gridSize * 1.2));
					if (bm != null)
						showSelectedPhoto(nowPosition);
					else {
						Toast.makeText(act, R.string.corrupt_file,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Blanks and forgets every geo icon of the page and resets prePosition, so the next page
	 * builds its icons anew.
	 */
	public void clearMap() {
		for (int i = 0; i < photoPerPage; i++) {
			if (geoIcon.get(Integer.valueOf(i)) != null)
				geoIcon.get(Integer.valueOf(i)).setImageDrawable(null);
		}
		geoIcon.clear();
		prePosition = -1;
	}

	/**
	 * Reads the file's orientation first, so Utils.getThumb can return the image turned upright,
	 * scaled toward the target size.
	 */
	private Bitmap getScaledImage(int position, int targetWidth,
			int targetHeight) {

		String imagePath = mImagePages[mCurrentPage].get(position);
		int orientation = Utils
				.getOrientation(getContentResolver(), imagePath);

		return Utils.getThumb(getContentResolver(), 0,
				mImagePages[mCurrentPage].get(position), targetWidth,
				targetHeight, orientation);
	}

	/**
	 * Starts a 500 ms horizontal slide for each photo cell of the page, from the offset for this
	 * orientation back to rest. The direction follows mAniDir.
	 */
	public void translateAnimation() {
		for (int i = 0; i < mImagePages[mCurrentPage].size(); i++) {
			Animation an;
			int distance = 0;
			if (orien == 1)
				distance = NemoNumber.PHOTO_WALL_ANIMATION_OFFSET_LAND;
			else
				distance = NemoNumber.PHOTO_WALL_ANIMATION_OFFSET_PORT;

			if (mAniDir == 1)
				an = new TranslateAnimation(-distance, 0, 0, 0);
			else
				an = new TranslateAnimation(distance, 0, 0, 0);
			an.setDuration(500);
			an.setAnimationListener(new anListener());
			grid[i].startAnimation(an);
		}
	}

	public void getByTimeOtherData(long s, long f) {
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		String proj[] = { Media._ID, Media.DATA, Media.LONGITUDE,
				Media.LATITUDE };

		// DATE_MODIFIED is stored in seconds, so the millisecond bounds are divided by 1000. Both
		// ends are exclusive, so an image modified exactly at s / 1000 is left out.
		String selection = Media.DATE_MODIFIED + ">" + (s / 1000)
				+ " and " + Media.DATE_MODIFIED + "<" + (f / 1000);
		Cursor cur = managedQuery(imageUri, proj, selection, null,
				Media.DATE_MODIFIED + " DESC");
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					File fn = new File(cur.getString(cur
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
					// Rows whose file no longer exists are skipped in all three lists, which keeps
					// the lists the same length.
					if (fn.exists()) {
						mImageIds.add(cur.getInt(0));
						mImageFiles.add(cur.getString(1));

						// check geo-data
						double longitude = cur.getDouble(2);
						double latitude = cur.getDouble(3);
						if ((longitude != -999.0) && (latitude != -999.0)
								&& (longitude != 0.0) && (latitude != 0.0)
								&& (longitude != 404.0) && (latitude != 404.0))
							mGeoFlags.add(1);
						else
							mGeoFlags.add(0);
					}
				} while (cur.moveToNext());
			}
		}
		stopManagingCursor(cur);
		if (cur != null)
			cur.close();
		return;
	}

	/**
	 * Loads one bucket, newest taken first, and replaces all three lists with new ones. Only files
	 * that still exist are kept, and each gets a geo flag from the same rule as in onCreate.
	 */
	private void getImageInformation(String id) {
		ArrayList<String> imageList = new ArrayList<String>();
		ArrayList<Integer> imageIds = new ArrayList<Integer>();
		ArrayList<Integer> geoFlags = new ArrayList<Integer>();
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { Media._ID, Media.DATA, Media.LONGITUDE,
				Media.LATITUDE, Media.BUCKET_DISPLAY_NAME };
		String selection = Media.BUCKET_ID + "=?";
		Cursor c = managedQuery(imageUri, projection, selection,
				new String[] { String.valueOf(id) },
				Media.DATE_TAKEN + " DESC");

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// Overwritten on every row, so mTitle ends up holding the last row's bucket
					// name, or stays unchanged when the query returns no rows.
					mTitle = c.getString(4);
					// check geo-data
					double longitude = c.getDouble(2);
					double latitude = c.getDouble(3);

					File f = new File(c.getString(1));
					if (f.exists()) {
						imageList.add(f.getPath());
						imageIds.add(c.getInt(0));

						if ((longitude != -999.0) && (latitude != -999.0)
								&& (longitude != 0.0) && (latitude != 0.0)
								&& (longitude != 404.0) && (latitude != 404.0))
							geoFlags.add(1);
						else
							geoFlags.add(0);
					}
				} while (c.moveToNext());
			}
		}
		stopManagingCursor(c);
		if (c != null)
			c.close();
		mImageFiles = imageList;
		mImageIds = imageIds;
		mGeoFlags = geoFlags;
	}

	class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			this.mContext = c;
		}

		/**
		 * Clamps mCurrentPage to the last page as a side effect. A page list left null, as happens
		 * with no images, counts as 0 items.
		 */
		public int getCount() {
			if ((mImagePages != null) && (mImagePages.length > 0)) {
				if ((mImagePages.length - 1) <= mCurrentPage) {
					mCurrentPage = mImagePages.length - 1;
				}
				if (mImagePages[mCurrentPage] != null) {
					return mImagePages[mCurrentPage].size();
				}
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Returns an empty square view of side gridSize; the pictures themselves are drawn on the
		 * grid cells underneath.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) { // if it's not recycled, initialize

				imageView = new ImageView(mContext);

				imageView.setLayoutParams(new AbsListView.LayoutParams(
						gridSize, gridSize));
				imageView.setPadding(0, 0, 0, 0);

			} else {
				imageView = (ImageView) convertView;
			}
			return imageView;
		}
	}

	/**
	 * Paints each slot of the page from its thumbnail file as a cell background. It then sets
	 * isBitmapDone, which releases showGeoViews, and starts the slide-in whose end unlocks
	 * selection.
	 */
	class setGridBitmapsHandler extends Handler {
		public void handleMessage(Message msg) {
			int page = msg.arg1;
			for (int position = 0; position < mImagePages[page].size(); position++) {
				try {
					String thumbPath = thumbFiles[photoPerPage * page
							+ position];
					File f = new File(thumbPath);
					// An empty path or a missing thumbnail leaves that cell blank.
					if (f.isFile()) {
						Drawable b = Drawable.createFromPath(thumbPath);
						grid[position].setBackgroundDrawable(b);
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
			isBitmapDone = true;
			translateAnimation();
			super.handleMessage(msg);
		}
	}

	/**
	 * Flags shared between the UI thread and the polling workers; showPhotos resets the first two
	 * at the start of each render.
	 */
	boolean isBitmapDone;
	boolean isGeoDone;
	boolean isShowDone;

	/**
	 * Paints one cell per message, with the page in arg1 and the slot in arg2. It then reads that
	 * image's location by id and shows or adds the geo icon in the same way as
	 * ShowGeoViewsHandler.
	 */
	class ShowPhotosHandler extends Handler {

		public void handleMessage(Message msg) {
			// A message for a page that is no longer current is dropped.
			if (msg.arg1 == mCurrentPage) { // check page index
				try {
					Bitmap b = Utils.getThumb(getContentResolver(),
							mImageIds.get(photoPerPage * msg.arg1 + msg.arg2),
							mImagePages[msg.arg1].get(msg.arg2), gridSize,
							gridSize, 0);
					grid[msg.arg2].setBackgroundDrawable(new BitmapDrawable(b));

					Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					String proj[] = { Media._ID, Media.LONGITUDE,
							Media.LATITUDE };
					String where = Media._ID
							+ "="
							+ mImageIds.get(photoPerPage * msg.arg1 + msg.arg2);
					Cursor cur = managedQuery(imageUri, proj, where, null, null);
					// -999.0 is the starting value, so an image with no row in the query is
					// treated as untagged.
					double longitude = -999.0;
					double latitude = -999.0;
					if (cur != null)
						if (cur.moveToFirst()) {
							longitude = cur.getDouble(cur
									.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
							latitude = cur.getDouble(cur
									.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
						}
					cur.close();

					if ((longitude != -999.0) && (latitude != -999.0)
							&& (longitude != 0.0) && (latitude != 0.0)
							&& (longitude != 404.0) && (latitude != 404.0)) {
						if (geoIcon.containsKey(msg.arg2)) {
							geoIcon.get(msg.arg2).setVisibility(
									View.VISIBLE);
						} else {
							int x = getNowX(msg.arg2, 0);
							int y = getNowY(msg.arg2, 0);
							geoIcon.put(msg.arg2, new ImageView(getApplication()));
							geoIcon.get(msg.arg2).setImageResource(
									R.drawable.geo_tag);

							al.addView(
									geoIcon.get(msg.arg2),
									new AbsoluteLayout.LayoutParams(
											NemoNumber.GEO_ICON_EDGE,
											NemoNumber.GEO_ICON_EDGE,
											x + getPercent(0, fadeSize) - NemoNumber.GEO_ICON_X_Y,
											y + getPercent(0, fadeSize) - NemoNumber.GEO_ICON_X_Y));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
			super.handleMessage(msg);
		}
	}

}
