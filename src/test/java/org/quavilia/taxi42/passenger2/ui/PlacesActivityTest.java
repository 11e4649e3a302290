/*
 * Checks the places screen for the cargo driver 104. The list shows ЦЕНТР with a non-zero count,
 * followed by ЛЕНИНСКИЙ. Tapping a place is refused off shift and again while automatic placement
 * is on. Once placement is turned off, a confirmation leads back to the main screen, and the plc
 * command for place id 1 is logged.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacesActivityTest {

	/** Taps the first place (Центр) and returns the toast it shows, or null. */
	private static String tapCentre(Host host) {
		// Clearing toasts first makes a null result mean that this tap showed none.
		ShadowToast.reset();
		ListView list = host.current().findViewById(R.id.places_list);
		list.performItemClick(null, 0, 0);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void cargoDriverChoosesPlaceOnlyOnShiftWithoutAutoPlace() throws Exception {
		Host host = new Host();
		host.loginMain("104");
		StatusableActivityTest.pick(host, R.id.state_off_row);
		host.current().findViewById(R.id.places_button).performClick();
		PlacesActivity places = host.await(PlacesActivity.class, 15000);
		host.run(15000, () -> places.findViewById(R.id.places_list).isShown());
		String texts = host.texts();
		// The regex needs ЦЕНТР's count to start with a digit from 1 to 9, so zero fails, while
		// ЛЕНИНСКИЙ may show any count.
		assertTrue(texts, texts.matches("(?s).*\nЦЕНТР\n[1-9]\\d*\nЛЕНИНСКИЙ\n\\d+\n.*"));
		assertTrue(tapCentre(host).contains("необходимо выйти на линию"));
		StatusableActivityTest.pick(host, R.id.state_on_row);
		assertTrue(tapCentre(host).contains("отключить его автоматическую простановку"));
		// The state dialog is opened from the places screen itself, and clicking its checkbox
		// turns automatic placement off.
		places.findViewById(R.id.state_column).performClick();
		((CheckBox) Host.dialog().findViewById(R.id.autoPlaceCheckbox)).performClick();
		Host.dialog().dismiss();
		// With automatic placement off, the tap shows no toast and asks for confirmation instead.
		assertTrue(tapCentre(host) == null && host.texts().contains("Выбрать район 'ЦЕНТР'?"));
		Host.dialog().findViewById(R.id.yes_button).performClick();
		host.await(MainActivity.class, 15000);
		assertTrue(host.texts(), host.texts().contains("Свободен\n(Центр, "));
		assertTrue(Host.stubsLog().contains("{d=104, c=plc, plid=1} -> st=2|pl=1|"));
	}
}
