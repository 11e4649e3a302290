/*
 * Checks the SOS buttons on the main screen. A light driver sends SOS, lists who else has SOS on
 * and then cancels it, with each tap followed by a wait until no user task is running. A cargo
 * driver's screen shows neither button. The stubs log must record SOS on and SOS off for the light
 * driver.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySosTest {

	@Test
	public void lightDriverSendsListsAndCancelsSos() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("1216");
		Button sos = main.findViewById(R.id.sos_button), others = main.findViewById(R.id.other_sos_button);
		assertTrue(sos.isShown() && others.isShown() && "99".equals(sos.getText().toString()));
		sos.performClick();
		host.run(15000, () -> !Host.app().inUserTask());
		// The label is read while SOS is on; it must be "Отменить 99", and it goes back to "99"
		// after the cancel.
		String sent = sos.getText().toString();
		others.performClick();
		host.run(15000, () -> !Host.app().inUserTask());
		String list = ShadowToast.getTextOfLatestToast();
		sos.performClick();
		host.run(15000, () -> !Host.app().inUserTask());
		assertEquals("Отменить 99", sent);
		// The toast lists call names separated by commas and must include 1216, e.g. "SOS: 1216"
		// or "SOS: 1203, 1216".
		assertTrue(list, list.matches("SOS: (.*, )?1216(, .*)?"));
		assertEquals("99", sos.getText().toString());
		String log = Host.stubsLog();
		assertTrue(log.contains("record: 1216 SOS on") && log.contains("record: 1216 SOS off"));
	}

	@Test
	public void cargoDriverHasNoSos() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("103");
		assertFalse(main.findViewById(R.id.sos_button).isShown() || main.findViewById(R.id.other_sos_button).isShown());
	}
}
