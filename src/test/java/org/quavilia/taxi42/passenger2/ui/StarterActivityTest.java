/*
 * Covers app start. restart() logs a driver in and can turn the greeting off in settings. It then
 * exits through Back and a confirmation, launches again, and returns the log written from launch
 * until the main screen appears. Created media players are collected so that played() can tell
 * whether a sound resource was loaded. A first start, which ends on the login screen, is compared
 * with starts of stored light and cargo drivers, which send the stored push id and load different
 * lists.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

	/**
	 * restart() clears this just before launch, so only players created by the new start are
	 * searched.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

	/** Logs the driver in, exits from the main screen and starts the app again; returns the stand-ins' log of the start. */
	private String restart(Host host, String callName, boolean greeting) throws Exception {
		host.loginMain(callName);
		// Clicking toggles the greeting checkbox, so this relies on the greeting being on after
		// login.
		if (!greeting) {
			host.current().findViewById(R.id.settings_button).performClick();
			SettingsActivity settings = host.await(SettingsActivity.class, 15000);
			settings.findViewById(R.id.greeting_checkbox).performClick();
			settings.findViewById(R.id.apply_button).performClick();
			host.await(MainActivity.class, 15000);
		}
		host.current().onBackPressed();
		Host.dialog().findViewById(R.id.yes_button).performClick();
		// host.run reports whether the condition held, and it must: no activity may remain current
		// after the exit.
		assertTrue(host.run(15000, () -> host.current() == null));
		int from = Host.stubsLog().length();
		sounds.clear();
		host.launch();
		// The start screen's text must include 1.0 before the main screen is awaited.
		assertTrue(host.texts(), host.texts().contains("1.0"));
		host.await(MainActivity.class, 20000);
		return Host.stubsLog().substring(from);
	}

	private boolean played(int sound) {
		return sounds.stream().anyMatch(s -> s.getSourceResId() == sound);
	}

	@Test
	public void unhandledExceptionIsLoggedThenHandedToTheSystem() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> system = new ArrayList<>();
		// Host.app().onCreate() installs its own handler over this collecting one, and the test
		// expects the crash to be passed on to the one it replaced.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> system.add(e));
		try {
			Host.app().onCreate();
			RuntimeException crash = new RuntimeException("crash");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Arrays.asList(crash), system);
		} finally {
			// Restoring the earlier handler keeps the collecting one from outliving this test.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void withoutStoredDriverRegistersAndEndsOnLogin() throws Exception {
		Host host = new Host();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		host.launch();
		assertTrue(host.texts(), host.texts().contains("1.0"));
		host.await(LoginActivity.class, 10000);
		assertTrue(host.texts().contains("Войти"));
		assertTrue(played(R.raw.startup));
		// The empty default makes a missing preference fail the prefix check.
		assertTrue(Host.app().prefs().getString(StarterActivity.PREF_PUSH_REG_ID, "").startsWith("stand-in:"));
	}

	@Test
	public void storedLightDriverSendsPushIdAndLoadsLightLists() throws Exception {
		Host host = new Host();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		String log = restart(host, "1203", true);
		String pushId = Host.app().prefs().getString(StarterActivity.PREF_PUSH_REG_ID, "");
		// The push id in the tax-params request must equal the one kept in preferences.
		assertTrue(log, log.contains("{d=1203, pushid=" + pushId + ", c=tax-params}"));
		// The light driver's lists load in this order: price addons, places, reqs.
		assertTrue(log, log.matches("(?s).*d=1203, c=price-addons.*d=1203, c=places.*d=1203, c=reqs.*"));
		assertTrue(played(R.raw.startup));
		assertNotNull(Host.app().getRequests());
	}

	@Test
	public void storedCargoDriverWaitsWithoutGreetingAndLoadsCargoLists() throws Exception {
		Host host = new Host();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		String log = restart(host, "101", false);
		assertTrue(log, log.contains("{d=101, pushid=stand-in:"));
		// The cargo driver's lists load in this order: car types, places, cargo types, car
		// classes.
		assertTrue(log, log.matches("(?s).*d=101, c=cartypes.*d=101, c=places.*d=101, c=cargotypes.*d=101, c=carclasses.*"));
		// With the greeting turned off, no player is created for the startup sound.
		assertFalse(played(R.raw.startup));
		assertNotNull(Host.app().getCarClasses());
	}
}
