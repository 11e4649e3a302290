/*
 * Runs the app's start from a plain command line: main hands this class to JUnit, and its one test
 * drives a Host through the launch, a bounded wait for StarterActivity to give way, and a report
 * of whatever screen is left on top.
 */
package org.quavilia.taxi42.passenger2.host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.quavilia.taxi42.passenger2.ui.StarterActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: launches StarterActivity as the launcher does, runs until the screen
 * that it reaches has settled, prints that screen's texts and saves its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class Start {

	// Exits with 0 only when the test passed; each failure's stack trace goes to standard error
	// first.
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch();
		// Stops within 20 s once StarterActivity is no longer on top or a dialog shows. A null
		// top, when every activity has finished, also counts.
		host.run(20000, () -> !(host.current() instanceof StarterActivity) || Host.dialog() != null);
		// One more second with no condition, so the screen reached can do its pending work before
		// its texts are read.
		host.run(1000, null);
		Activity screen = host.current();
		System.out.println("=== " + (screen == null ? "no screen" : screen.getClass().getSimpleName()));
		System.out.print(host.texts());
		if (screen != null) {
			// The system property screen.png chooses the file.
			File png = new File(System.getProperty("screen.png", "target/screen.png"));
			host.savePng(png);
			System.out.println("=== picture: " + png);
		}
	}
}
