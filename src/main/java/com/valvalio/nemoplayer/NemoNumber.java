/*
 * Gathers the program's shared compile-time constants in one place: sizes, offsets and coordinates
 * for the emulator screens, photo wall, main window marquee, A–Z letter strip, album, image and
 * video lists and the large cover view, plus timing values, two marker strings and a regex for
 * time tags. There is no state and there are no methods, so values are read directly as static
 * fields.
 */
package com.valvalio.nemoplayer;

public class NemoNumber {
	public static final int EMULATOR_SHORT = 325;

	public static final int EXTRACT_ALBUMART_REASONABLE_SIZE = 480;

	public static final int EMULATOR_LONG = 542;

	public static final int EMULATOR_SHORT_LOSS_UPPER = 245;

	// 通过摇摆+上下左右退出音乐播放活动时的判断条件,Y方向的判断值:由于两个模拟器屏幕分辨率的不同,
	// 因此数值和真机不同
	public static final int EMULATOR_LONG_LOSS_UPPER = 473;

	// ///////////////照片墙上的常用常量//////////////
	public static final int PHOTO_WALL_ANIMATION_OFFSET_PORT = 318;

	public static final int PHOTO_WALL_ANIMATION_OFFSET_LAND = 528;

	public static final int PHOTO_WALL_GRID_PORT = 79;

	public static final int PHOTO_WALL_GRID_LAND = 75;

	public static final int PHOTO_WALL_BLACK_EDGE = 8;

	public static final int TOUCH_FAULT_LIMIT = 30;

	// 灵击滚动条长度
	public static final int DRAG_LENGTH = 60;

	// 灵击滚动条宽度
	public static final int DRAG_LITTLE_LIMIT = 10;

	// onetouch里导航图标长和宽
	public static final int GEO_ICON_EDGE = 22;

	// 导航图标x和y坐标
	public static final int GEO_ICON_X_Y = 30;

	// ////////////////主窗口上的常用常量////////////////
	// 主窗口横屏和竖屏动图前景的长宽
	public static final int MAIN_MARQUEE_WID_AND_LEN_LAND = 185;

	public static final int MAIN_MARQUEE_WID_AND_LEN_PORT = 100;

	public static final int MAIN_MARQUEE_PORT_Y = 117;

	public static final int MAIN_MARQUEE_LAND_X = 12;


	/**
	 * Derived from the landscape marquee size instead of written out: -185 - 4 = -189, so changing
	 * MAIN_MARQUEE_WID_AND_LEN_LAND moves this value as well.
	 */
	public static final int MAIN_MARQUEE_FI_LAND = -MAIN_MARQUEE_WID_AND_LEN_LAND - 4;

	/**
	 * Written as a literal even though it equals -MAIN_MARQUEE_WID_AND_LEN_PORT - 4 (-100 - 4 =
	 * -104), so changing the portrait size does not update it; keep the two in step by hand.
	 */
	public static final int MAIN_MARQUEE_FI_PORT = -104;

	public static final int MAIN_MARQUEE_ARRAYSIZE = 6;

	// 摇滚条摇动一次需要的时间(50ms)
	public static final int MAIN_MARQUEE_RATE = 50;

	/**
	 * The same 4 appears as a literal in MAIN_MARQUEE_FI_LAND and in the gap between
	 * MAIN_MARQUEE_FI_PORT and the portrait size, but neither refers to this constant, so editing
	 * it alone leaves them unchanged.
	 */
	public static final int MAIN_MARQUEE_PHOTOGAP = 4;

	/**
	 * The only float constant in the class.
	 */
	public static final float MAIN_MARQUEE_SHIFT = 1;

	public static final int MAIN_PHOTO_WID_AND_LEN = 280;

	// MusicPlayActivity界面中专辑图片的宽和高
	public static final int MUSIC_PLAY_ALBUM_PHOTO_WIDTH = 361;

	public static final int MUSIC_PLAY_ALBUM_PHOTO_HEIGHT = 351;

	// ///////////主窗口上a-z字母上的常量//////////////
	public static final int TANGENT_15 = 30;

	public static final int ATOZ_STARTX = 6;

	public static final int ATOZ_LENGTH_PER_UNIT = 18;

	// /////////歌手窗口上的常量/////////////////////
	public static final int ALBUM_PORT_PLAY_ALL_ALBUM_KEY_X = 74;

	public static final int ALBUM_LAND_PHOTO_WIDTH = 233;

	public static final int ALBUM_LAND_PHOTO_HEIGHT = 217;

	public static final int ALBUM_PORT_PHOTO_WIDTH = 66;

	public static final int ALBUM_PORT_PHOTO_HEIGHT = 64;

	// ////////////ImageListener上的常用常量/////////
	public static final int IMAGE_LIST_WIDTH = 61;

	public static final int IMAGE_LIST_HEIGHT = 54;

	// ImageViewList中imageView放录像的ImageView的长和宽
	public static final int VIDEO_LIST_HEIGHT = 60;

	public static final int VIDEO_LIST_WIDTH = 61;

	// ImageViewList中imageView的自动换图时间
	public static final int IMAGEVIEW_PLAY_PER = 5000;

	// 视频播发活动热区消失时间
	public static final int VIDEO_HIDE_TIME = 5000;

	// 音乐节目单中进度条的长度
	public static final int MUSIC_PLAY_DRAG_LENGTH = 250;

	// ////////////////仿FL界面上的常用常量/////////////
	public static final int BIG_COVER_HEIGHT = 334;

	// 黑胶唱片预览界面上的
	public static final int BIG_COVER_WIDTH = 324;

	public static final int BIG_LABEL_HEIGHT = 71;

	public static final int BIG_LABEL_WIDTH = 54;

	public static final int BIG_LABEL_LIGHT_LEN_AND_WID = 118;

	public static final int BIG_LABEL_LIGHT_Y = 218;

	public static final int BIG_LABEL_Y = 195;

	public static final int BIG_LABEL_CHANGER = -11;

	public static final int BIG_LABEL_LIGHT_CHANGER = -45;

	/**
	 * Each of these two marker strings has the same text as its field name.
	 */
	public static final String NoKeyFrame = "NoKeyFrame";

	public static final String NoAlbumArt = "NoAlbumArt";
	//parse the time string from getText
	// matches time tags of the form _<?0005?>
	public static final String parseRegex = "_<[?][0-9]*?[?]>";
}
