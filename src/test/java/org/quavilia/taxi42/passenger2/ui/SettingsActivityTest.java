/*
 * Exercises the settings screen. settings() opens it from the main screen and can type
 * credentials, and apply() presses apply and waits for a toast or for the screen to finish. Saving
 * the same call name sends nothing for that driver. New credentials are verified and reload that
 * driver's lists, while wrong or blocked ones keep the screen and the stored password. Offsets
 * taken from Host.stubsLog() before an action restrict checks to the entries that action produced.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Opens Settings from the main screen and types the credentials; apply() taps the button. */
	private static SettingsActivity settings(Host host, String callName, String password) {
		host.current().findViewById(R.id.settings_button).performClick();
		SettingsActivity settings = host.await(SettingsActivity.class, 15000);
		// With a null call name nothing is typed and the password argument is ignored.
		if (callName != null) {
			((TextView) settings.findViewById(R.id.callname_text)).setText(callName);
			((TextView) settings.findViewById(R.id.password_text)).setText(password);
		}
		return settings;
	}

	private static String apply(Host host, SettingsActivity settings) {
		// Toasts are reset so the returned text belongs to this press; null means the screen
		// finished without showing one.
		ShadowToast.reset();
		settings.findViewById(R.id.apply_button).performClick();
		host.run(15000, () -> ShadowToast.getLatestToast() != null || settings.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void showsCurrentValuesAndSavesThemWithoutServerForSameCredentials() throws Exception {
		Host host = new Host();
		host.loginMain("1206");
		SettingsActivity settings = settings(host, null, null);
		String texts = host.texts();
		// The call name and password appear in brackets, and the radius reads 2.
		assertTrue(texts, texts.contains("[1206]\n") && texts.contains("[p1206]\n") && texts.contains("Радиус автоназначения (км):\n2\n"));
		SeekBar volume = settings.findViewById(R.id.volume_bar);
		assertEquals(10, volume.getProgress());
		assertTrue(((CheckBox) settings.findViewById(R.id.greeting_checkbox)).isChecked());
		((TextView) settings.findViewById(R.id.callname_text)).setText("");
		// An empty call name is refused by a toast and the screen stays open.
		assertEquals("Необходимо задать позывной!", apply(host, settings));
		((TextView) settings.findViewById(R.id.callname_text)).setText("1206");
		volume.setProgress(4);
		((CheckBox) settings.findViewById(R.id.vibrate_checkBox)).setChecked(false);
		int from = Host.stubsLog().length();
		apply(host, settings);
		host.await(MainActivity.class, 15000);
		// With unchanged credentials no entry for d=1206 follows the offset, so the settings are
		// stored without a request.
		assertFalse(Host.stubsLog().substring(from).contains("d=1206"));
		// Reopening must show volume 4 and vibration off, so both values outlived the return to
		// the main screen.
		settings = settings(host, null, null);
		assertEquals(4, ((SeekBar) settings.findViewById(R.id.volume_bar)).getProgress());
		assertFalse(((CheckBox) settings.findViewById(R.id.vibrate_checkBox)).isChecked());
	}

	@Test
	public void changedCredentialsAreVerifiedAndListsOfTheirModeReloaded() throws Exception {
		Host host = new Host();
		host.loginMain("1207");
		int from = Host.stubsLog().length();
		assertEquals(null, apply(host, settings(host, "102", "p102")));
		MainActivity main = host.await(MainActivity.class, 15000);
		String log = Host.stubsLog().substring(from);
		// The requests must come in this order: state, car types, places, cargo types, car
		// classes.
		assertTrue(log, log.matches("(?s).*d=102, c=state}.*d=102, c=cartypes.*d=102, c=places.*d=102, c=cargotypes.*d=102, c=carclasses.*"));
		assertEquals("102", Host.app().driver().getLogin());
		assertNotNull(Host.app().getCarClasses());
		assertEquals("102", ((TextView) main.findViewById(R.id.call_name_text)).getText().toString());
	}

	@Test
	public void wrongAndBlockedCredentialsGetTheirToasts() throws Exception {
		Host host = new Host();
		host.loginMain("1208");
		SettingsActivity settings = settings(host, "1208", "wrong");
		assertTrue(apply(host, settings).contains("неверно"));
		((TextView) settings.findViewById(R.id.callname_text)).setText("1250");
		((TextView) settings.findViewById(R.id.password_text)).setText("p1250");
		// Both refusals keep the settings screen current and leave the old password p1208 stored.
		assertTrue(apply(host, settings).contains("заблокирован"));
		assertEquals(settings, host.current());
		assertEquals("p1208", Host.app().driver().getPassword());
	}
}
