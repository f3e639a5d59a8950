// Stands in for the phone's power button, its user and other apps: boots the device, launches the app, prints its
// screen and takes commands from standard input (see COMMANDS). stubs/start runs it.
package com.valvalio.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import com.valvalio.nemoplayer.IWatchdogService;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetManager.class)
public class Start {
	private static final String COMMANDS = "tap ID-or-TEXT, long ID-or-TEXT, type ID TEXT, swipe ID X,Y X,Y ..., rotate 0|1, "
			+ "menu ID, back, wait MS, scan, shot FILE, widget [ID], start CLASS [KEY=VALUE ...], view URI [TYPE], watchdog METHOD [ARG]";

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Device.boot();
		Screen.launch();
		System.out.print(Screen.text());
		Screen.shot(new File("target/screen.png"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] cmd = line.trim().split("\\s+", 2);
			String arg = cmd.length > 1 ? cmd[1] : "";
			if (cmd[0].isEmpty())
				continue;
			System.out.println("> " + line.trim());
			try {
				String[] args = arg.split("\\s+");
				boolean shown = true;
				if (cmd[0].equals("tap"))
					shown = Screen.tap(arg);
				else if (cmd[0].equals("long"))
					shown = Screen.longPress(arg);
				else if (cmd[0].equals("type"))
					shown = Screen.type(args[0], arg.substring(args[0].length()).trim());
				else if (cmd[0].equals("swipe"))
					shown = Screen.swipe(args[0], points(args));
				else if (cmd[0].equals("rotate"))
					Screen.rotate(Integer.parseInt(arg));
				else if (cmd[0].equals("widget"))
					System.out.print(Screen.widget(arg));
				else if (cmd[0].equals("start") || cmd[0].equals("view"))
					RuntimeEnvironment.getApplication().startActivity(intent(cmd[0], args).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				else if (cmd[0].equals("watchdog"))
					System.out.println("= " + watchdog(args[0], args.length > 1 ? args[1] : null));
				else if (cmd[0].equals("menu"))
					Screen.menu(arg);
				else if (cmd[0].equals("back"))
					Screen.back();
				else if (cmd[0].equals("wait"))
					Device.wait(Integer.parseInt(arg));
				else if (cmd[0].equals("scan"))
					Device.scan();
				else if (cmd[0].equals("shot"))
					Screen.shot(new File(arg));
				else
					System.out.println("(commands: " + COMMANDS + ")");
				if (!shown)
					System.out.println("(no view " + arg + " on the screen)");
				Screen.settle();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			System.out.print(Screen.text());
		}
	}

	/** The points X,Y that follow the view's id in a swipe. */
	private static float[][] points(String[] args) {
		float[][] points = new float[args.length - 1][];
		for (int i = 1; i < args.length; i++) {
			String[] xy = args[i].split(",");
			points[i - 1] = new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) };
		}
		return points;
	}

	/** Another app's intent: start CLASS with KEY=VALUE String extras, or view URI [TYPE]. */
	private static Intent intent(String cmd, String[] args) {
		if (cmd.equals("view"))
			return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(args[0]), args.length > 1 ? args[1] : null);
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), args[0]);
		for (int i = 1; i < args.length; i++)
			intent.putExtra(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		return intent;
	}

	/** Another app binding WatchdogService and calling that IWatchdogService method (its one argument, if any, from ARG). */
	private static Object watchdog(String method, String arg) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IBinder[] bound = new IBinder[1];
		app.bindService(new Intent().setClassName(app, "com.valvalio.nemoplayer.WatchdogService"), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		Screen.settle();
		// The binder here is the service's own local one, so asInterface returns the service
		// object directly, without the parcelling that a call from another app's process goes
		// through.
		IWatchdogService watchdog = IWatchdogService.Stub.asInterface(bound[0]);
		for (Method m : IWatchdogService.class.getMethods())
			if (m.getName().equals(method))
				return m.invoke(watchdog, m.getParameterCount() == 0 ? new Object[0]
						: new Object[] { m.getParameterTypes()[0] == int.class ? Integer.valueOf(arg) : arg });
		throw new NoSuchMethodException(method);
	}
}
