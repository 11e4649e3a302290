package org.quavilia.taxi42.passenger2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.ui.LoginActivity;
import org.quavilia.taxi42.passenger2.ui.MainActivity;
import org.quavilia.taxi42.passenger2.ui.StarterActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does under Robolectric what the phone does for the app, and no more: grants the manifest's
 * permissions, gives the sounds their lengths, starts the activities that the app asks for (the
 * launcher's and the system's part), fires the alarm that the app set and delivers NMEA sentences.
 */
public class Host {

	public static final int SOUND_MS = 300;

	/** Where the stand-ins keep their desk FIFO and logs. */
	public static final File STUBS = new File(System.getProperty("taxi42.stubs", "target/stubs"));

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private long lastStep = 0;

	public Host() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		Application app = app();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
	}

	public static TaxiDriver app() {
		return (TaxiDriver) RuntimeEnvironment.getApplication();
	}

	/** Starts StarterActivity as the launcher does. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), StarterActivity.class);
		return start(intent);
	}

	/** Launches the app and types the call name and password on its login screen, as a user does. */
	public LoginActivity login(String callName, String password) {
		launch();
		LoginActivity login = await(LoginActivity.class, 10000);
		((TextView) login.findViewById(R.id.login_edit)).setText(callName);
		((TextView) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Logs a driver of the stand-in in (password "p" and the call name) and waits for the main screen. */
	public MainActivity loginMain(String callName) {
		login(callName, "p" + callName);
		MainActivity main = await(MainActivity.class, 15000);
		run(300, null);
		return main;
	}

	/** Starts the activity of an intent, pausing the one on top. */
	public Activity start(Intent intent) {
		Activity top = current();
		if (top != null) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		stack.add(controller);
		controller.setup();
		return controller.get();
	}

	/** The activity on top, or null when all have finished. */
	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the main looper and the app's threads for up to ms milliseconds, or until done holds,
	 * following the activities that the app starts and finishes.
	 */
	public boolean run(long ms, BooleanSupplier done) {
		long end = System.nanoTime() + ms * 1000000L;
		while (System.nanoTime() < end) {
			step();
			if (done != null && done.getAsBoolean()) {
				return true;
			}
		}
		return done == null;
	}

	/** Runs until the activity on top is of the given class, or fails after ms milliseconds. */
	public <T extends Activity> T await(Class<T> screen, long ms) {
		if (!run(ms, () -> screen.isInstance(current()))) {
			throw new AssertionError("Expected " + screen.getSimpleName() + ", on " + current());
		}
		return screen.cast(current());
	}

	/**
	 * Moves the main looper's clock on by 20 ms, or by the real time since the last step when that
	 * is longer, so that the clock never falls behind the app's threads on a busy machine.
	 */
	private void step() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(20000000L, lastStep == 0 ? 0 : now - lastStep)));
		lastStep = now;
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null) {
				start(next);
			}
		}
		while ((next = shadowOf(app()).getNextStartedService()) != null) {
			startService(next);
		}
		while (!stack.isEmpty() && current().isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			done.pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs a service that the app started: an IntentService handles its intent and ends. */
	private void startService(Intent intent) {
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				services.add(Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, services.size() + 1));
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers a push message as Google's push service does. */
	public void push(Bundle extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()).putExtras(extras);
		app().sendBroadcast(intent);
	}

	/** Fires the background poll alarm that the app set; false when none is set. */
	public boolean fireAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		alarms.fireAlarm(alarm);
		return true;
	}

	/**
	 * Types a line at the dispatch stand-in's desk (its FIFO, as stubs/server/background.sh starts
	 * it) and waits up to 10 s for the desk's answer, as a dispatcher waits to see it done.
	 */
	public static void desk(String line) throws IOException, InterruptedException {
		int answers = answers(line);
		try (FileOutputStream out = new FileOutputStream(new File(STUBS, "desk"), true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
		for (int i = 0; i < 200 && answers(line) == answers; i++) {
			Thread.sleep(50);
		}
	}

	private static int answers(String line) throws IOException {
		String log = stubsLog();
		int count = 0;
		for (int at = log.indexOf("desk: "); at >= 0; at = log.indexOf("desk: ", at + 1)) {
			if (log.startsWith("ok " + line, at + 6) || log.startsWith("error " + line, at + 6)) {
				count++;
			}
		}
		return count;
	}

	/** What the stand-ins have printed so far: each exchange, desk answer and record. */
	public static String stubsLog() throws IOException {
		return new String(Files.readAllBytes(new File(STUBS, "server.log").toPath()), StandardCharsets.UTF_8);
	}

	/** Delivers an NMEA sentence as the location service does. */
	public void nmea(String sentence) {
		app().onNmeaReceived(System.currentTimeMillis(), sentence);
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts shown on the screen, top activity and its dialog, a line each. */
	public String texts() {
		StringBuilder out = new StringBuilder();
		if (current() != null) {
			texts(current().getWindow().getDecorView(), out);
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("--- dialog\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (view instanceof EditText) {
				out.append("[").append(text).append("]\n");
			} else if (text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	/** Saves a picture of the top activity as PNG (needs Robolectric's native graphics). */
	public void savePng(File file) throws Exception {
		View root = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
