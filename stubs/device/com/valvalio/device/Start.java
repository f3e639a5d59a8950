// Stands in for the phone's power button and user: boots the device, launches the app, prints its screen and
// takes commands from standard input (tap ID-or-TEXT, menu ID, back, wait MS, scan, shot FILE). stubs/start runs it.
package com.valvalio.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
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
				if (cmd[0].equals("tap")) {
					if (!Screen.tap(arg))
						System.out.println("(no view " + arg + " on the screen)");
				} else if (cmd[0].equals("menu"))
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
					System.out.println("(commands: tap ID-or-TEXT, menu ID, back, wait MS, scan, shot FILE)");
				Screen.settle();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			System.out.print(Screen.text());
		}
	}
}
