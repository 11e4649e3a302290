package org.quavilia.taxi42.passenger2.host;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * Plays the home key and the return to the app, as the system does: the activity on screen leaves
 * it (paused and stopped) and later comes back (restarted and resumed).
 */
public class HomeKey {

	public static void leave(Activity activity) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
	}

	public static void back(Activity activity) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
	}
}
