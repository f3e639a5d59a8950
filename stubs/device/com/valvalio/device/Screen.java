// Stands in for the phone's screen, finger and keys, and for its activity manager: launches the app's LAUNCHER
// activity, brings up the activities the app starts and takes finished ones away (their results back to the one that asked), shows the front screen as
// text or as a PNG, taps views with real touches, presses BACK and picks options-menu items.
package com.valvalio.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class Screen {
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static Toast lastToast;
	/** The request code of each activity started for a result, for its result's way back. */
	private static final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();

	/** Starts the app as the launcher does and returns its front activity. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		stack.clear();
		requests.clear();
		lastToast = null;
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
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (Exception e) {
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
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		settle();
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
			canvas.translate((bm.getWidth() - d.getWidth()) / 2f, (bm.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
