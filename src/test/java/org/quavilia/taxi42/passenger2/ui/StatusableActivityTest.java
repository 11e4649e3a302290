/*
 * Drives the state dialog opened from a screen's state column. pick() opens it, taps a row and
 * waits until Host.app().inUserTask() turns false; other test classes use it to change the shift
 * state. The light driver test goes on, paused, on and off with a chosen radius. The cargo test
 * sees the auto-place checkbox instead of the radius, and its choice is kept between openings.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusableActivityTest {

	/** Taps the header's state column, then a row of the state dialog, and waits for its command. */
	static void pick(Host host, int row) {
		host.current().findViewById(R.id.state_column).performClick();
		Host.dialog().findViewById(row).performClick();
		// Waiting for the app's user task to end makes the new state's text ready for the caller's
		// next check.
		host.run(15000, () -> !Host.app().inUserTask());
	}

	@Test
	public void lightDriverStartsPausesFreesAndEndsShift() throws Exception {
		Host host = new Host();
		host.loginMain("1209");
		host.current().findViewById(R.id.state_column).performClick();
		String texts = host.texts();
		assertTrue(texts, texts.contains("Начать смену") && texts.contains("Радиус автоназначения (км):\n2\n"));
		Dialog dialog = Host.dialog();
		// This driver's dialog hides the auto-place checkbox.
		assertFalse(dialog.findViewById(R.id.autoPlaceCheckbox).isShown());
		((SeekBar) dialog.findViewById(R.id.dstate_radius)).setProgress(14);
		// The test expects progress 14 to show as 1.5км in the status.
		dialog.findViewById(R.id.state_on_row).performClick();
		host.run(15000, () -> host.texts().contains("Свободен (1.5км)"));
		pick(host, R.id.state_paused_row);
		assertTrue(host.texts().contains("Не назначать"));
		pick(host, R.id.state_on_row);
		assertTrue(host.texts().contains("Свободен (1.5км)"));
		pick(host, R.id.state_off_row);
		assertTrue(host.texts().contains("Не на смене"));
		String log = Host.stubsLog();
		// Each command must be logged with a reply that starts with st=; the loop checks that each
		// is present, not their order.
		for (String command : new String[] {"c=on, stid=0", "c=stt, stid=2", "c=stt, stid=0", "c=off"}) {
			assertTrue(command, log.contains("{d=1209, " + command + "} -> st="));
		}
	}

	@Test
	public void cargoDriverKeepsAutoPlaceChoice() throws Exception {
		Host host = new Host();
		host.loginMain("103");
		host.current().findViewById(R.id.state_column).performClick();
		CheckBox autoPlace = Host.dialog().findViewById(R.id.autoPlaceCheckbox);
		assertFalse(host.texts().contains("Радиус"));
		assertTrue(autoPlace.isShown() && autoPlace.isChecked());
		// Clicking unchecks the box before the paused row sends its command.
		autoPlace.performClick();
		Host.dialog().findViewById(R.id.state_paused_row).performClick();
		host.run(15000, () -> host.texts().contains("Не назначать"));
		host.current().findViewById(R.id.state_column).performClick();
		// Reopening the dialog must still show the box unchecked.
		assertFalse(((CheckBox) Host.dialog().findViewById(R.id.autoPlaceCheckbox)).isChecked());
		Host.dialog().findViewById(R.id.state_off_row).performClick();
		host.run(15000, () -> host.texts().contains("Не на смене"));
		assertTrue(Host.stubsLog().contains("{d=103, c=off} -> st=1|"));
	}
}
