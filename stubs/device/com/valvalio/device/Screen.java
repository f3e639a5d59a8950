// Stands in for the phone's screen, finger, keys and keyboard, for its turning, its home screen's widget and for
// its activity manager: launches the app's LAUNCHER activity, brings up the activities the app or another app starts
// (an intent with no class resolved through the manifest) and takes finished ones away (their results back to the one
// that asked), shows the front screen as text or as a PNG, taps, long-presses and swipes views with real touches,
// types into fields, turns the phone, presses BACK, picks options-menu items, and places and presses the widget.
package com.valvalio.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class Screen {
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static Toast lastToast;
	/** The request code of each activity started for a result, for its result's way back. */
	private static final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();
	/** The app's widget on the home screen, once placed. */
	private static View widget;

	/** Starts the app as the launcher does and returns its front activity. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		stack.clear();
		requests.clear();
		lastToast = null;
		widget = null;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		open(intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name));
		settle();
		return front();
	}

	/** The activity in front, or null when the app has none left. */
	public static Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper's due work, brings up started activities and takes finished ones away, until all is still. */
	public static void settle() {
		for (boolean changed = true; changed;) {
			ShadowLooper.idleMainLooper();
			changed = false;
			Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				ShadowActivity.IntentForResult started = front() == null ? null : Shadows.shadowOf(front()).getNextStartedActivityForResult();
				int below = stack.size();
				open(next);
				if (started != null && started.requestCode >= 0 && stack.size() > below)
					requests.put(front(), started.requestCode);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0 && !changed; i--)
				if (stack.get(i).get().isFinishing()) {
					close(i);
					changed = true;
				}
		}
	}

	private static void open(Intent intent) {
		Class<? extends Activity> cls;
		try {
			if (intent.getComponent() == null) {
				Application app = RuntimeEnvironment.getApplication();
				ResolveInfo ri = app.getPackageManager().resolveActivity(new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app)),
						PackageManager.MATCH_DEFAULT_ONLY);
				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (Exception e) {
			// An intent that resolves to no activity is printed and dropped after the start was
			// already recorded, unlike Android, where startActivity throws
			// ActivityNotFoundException to the caller.
			System.out.println("(no such activity on this phone: " + intent + ")");
			return;
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null)
			below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		if (below != null)
			below.stop();
	}

	private static void close(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		if (i == stack.size()) {
			c.pause();
			Integer request = requests.remove(c.get());
			// The result reaches the activity below before its onRestart and onStart, whereas
			// Android delivers onActivityResult after onStart, just before onResume.
			if (i > 0 && request != null)
				Shadows.shadowOf(stack.get(i - 1).get()).callOnActivityResult(request,
						Shadows.shadowOf(c.get()).getResultCode(), Shadows.shadowOf(c.get()).getResultIntent());
			if (i > 0)
				stack.get(i - 1).restart().resume();
			c.stop();
		}
		c.destroy();
	}

	/** The views on the screen, front-most first: shown dialogs, then the front activity's window. */
	private static List<View> roots() {
		List<View> roots = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				roots.add(dialogs.get(i).getWindow().getDecorView());
		if (front() != null)
			roots.add(front().getWindow().getDecorView());
		return roots;
	}

	/** The screen as text: each shown view with its id name, class and text; a list's rows by their texts. */
	public static String text() {
		StringBuilder out = new StringBuilder();
		if (front() == null)
			out.append("(the app has no activity left)\n");
		else
			out.append("== ").append(front().getClass().getSimpleName()).append('\n');
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			if (i < roots.size() - 1)
				out.append("-- dialog\n");
			text(roots.get(i), "", out);
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast)
			out.append("-- toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		lastToast = toast;
		return out.toString();
	}

	private static void text(View v, String indent, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		boolean group = v instanceof ViewGroup && !(v instanceof AdapterView);
		if (!group || v.getId() != View.NO_ID) {
			out.append(indent).append(name(v)).append(' ').append(v.getClass().getSimpleName());
			if (v instanceof TextView)
				out.append(" \"").append(((TextView) v).getText()).append('"');
			out.append('\n');
			indent += "  ";
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++)
				out.append(indent).append("row ").append(list.getFirstVisiblePosition() + i).append(": ").append(texts(list.getChildAt(i))).append('\n');
			if (list.getCount() > list.getChildCount())
				out.append(indent).append("(").append(list.getCount()).append(" rows)\n");
		} else if (group)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				text(((ViewGroup) v).getChildAt(i), indent, out);
	}

	private static String name(View v) {
		if (v.getId() == View.NO_ID)
			return "-";
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "0x" + Integer.toHexString(v.getId());
		}
	}

	/** The shown texts inside a view, joined by " | ". */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0)
					s.append(s.length() > 0 ? " | " : "").append(t);
			}
		return s.toString();
	}

	/** The front-most shown view whose id name or text is the given one (a list row: one of its texts). */
	public static View find(String idOrText) {
		for (View root : roots()) {
			View v = find(root, idOrText);
			if (v != null)
				return v;
		}
		return null;
	}

	private static View find(View v, String idOrText) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (name(v).equals(idOrText) || v instanceof TextView && ((TextView) v).getText().toString().equals(idOrText))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View child = ((ViewGroup) v).getChildAt(i);
				View found = find(child, idOrText);
				if (found != null)
					return v instanceof AdapterView ? child : found;
			}
		return null;
	}

	/** A finger's down and up at the centre of the view with that id name or text; false when none is shown. */
	public static boolean tap(String idOrText) {
		View v = find(idOrText);
		if (v == null)
			return false;
		tap(v);
		return true;
	}

	public static void tap(View v) {
		View root = v.getRootView();
		float[] at = at(v, 0.5f, 0.5f);
		// A real finger cannot touch a view off the screen; here the view is first scrolled into
		// sight, so a tap always lands on it.
		if (at[0] < 0 || at[1] < 0 || at[0] >= root.getWidth() || at[1] >= root.getHeight()) {
			// outside the screen: the finger scrolls it into view first
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			at = at(v, 0.5f, 0.5f);
		}
		float x = at[0], y = at[1];
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		settle();
	}

	/** The point at those fractions of the view's width and height, in its window. */
	private static float[] at(View v, float fx, float fy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new float[] { at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight() };
	}

	/** A long press on the view with that id name or text (on a list row: the list's context menu); false when none is shown. */
	public static boolean longPress(String idOrText) {
		View v = find(idOrText);
		if (v == null)
			return false;
		// performLongClick sends no touch events, unlike a held finger, so touch listeners and
		// touch-driven feedback never see this press.
		v.performLongClick();
		settle();
		return true;
	}

	/** The text typed into the field with that id name in place of what it holds; false when none is shown. */
	public static boolean type(String id, String text) {
		View v = find(id);
		if (!(v instanceof TextView))
			return false;
		((TextView) v).setText(text);
		settle();
		return true;
	}

	/**
	 * A finger's quick drag through the points, given as fractions of the view's width and height: down at the
	 * first, ten moves 10 ms apart to each next, up at the last. False when no such view is shown.
	 */
	public static boolean swipe(String idOrText, float[][] points) {
		View v = find(idOrText);
		if (v == null)
			return false;
		View root = v.getRootView();
		long down = SystemClock.uptimeMillis();
		float[] from = at(v, points[0][0], points[0][1]);
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		for (int p = 1; p < points.length; p++) {
			float[] to = at(v, points[p][0], points[p][1]);
			for (int i = 1; i <= 10; i++) {
				ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
				root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
						from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10, 0));
			}
			from = to;
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, from[0], from[1], 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		settle();
		return true;
	}

	/** The phone turned to portrait (0) or landscape (1): the display's rotation, the resources, and the front activity told. */
	public static void rotate(int rotation) {
		RuntimeEnvironment.setQualifiers(rotation == 1 ? "+land" : "+port");
		Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
		if (front() != null)
			// the activity made anew, as the phone does for the code's activities, and shown
			stack.get(stack.size() - 1).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		settle();
	}

	/**
	 * The app's widget on the home screen, placed once as the launcher places it (its provider and layout from the
	 * manifest); with an id name, that view of it pressed first. Returns its shown views as text.
	 */
	public static String widget(String id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		if (widget == null) {
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
			ResolveInfo ri = app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0);
			XmlResourceParser info = app.getResources().getXml(ri.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
			while (info.getEventType() != XmlResourceParser.START_TAG)
				info.next();
			int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
			widget = widgets.getViewFor(widgets.createWidget(Class.forName(ri.activityInfo.name).asSubclass(AppWidgetProvider.class), layout));
			settle();
		}
		if (!id.isEmpty()) {
			View v = find(widget, id);
			if (v == null)
				return "(no view " + id + " on the widget)\n";
			v.performClick();
			settle();
		}
		StringBuilder out = new StringBuilder("== widget\n");
		text(widget, "", out);
		return out.toString();
	}

	/** The BACK key, down and up, to the front-most window. */
	public static void back() {
		if (front() == null)
			return;
		View root = roots().get(0);
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Picks the front activity's options-menu item with that id name. */
	public static void menu(String id) {
		Activity a = front();
		Shadows.shadowOf(a).clickMenuItem(a.getResources().getIdentifier(id, "id", a.getPackageName()));
		settle();
	}

	/** Writes the screen as a PNG file: the front activity's window with its shown dialogs over it. */
	public static void shot(File file) throws Exception {
		View decor = front().getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		decor.draw(canvas);
		List<View> roots = roots();
		for (int i = roots.size() - 2; i >= 0; i--) {
			View d = roots.get(i);
			canvas.drawColor(0x99000000);
			canvas.save();
			// Each dialog is drawn centred over a dimmed screen, unlike Android, which places a
			// dialog window by its own gravity and layout params.
			canvas.translate((bm.getWidth() - d.getWidth()) / 2f, (bm.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
