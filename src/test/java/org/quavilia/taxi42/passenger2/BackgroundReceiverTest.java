package org.quavilia.taxi42.passenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.host.RealTabHost;
import org.quavilia.taxi42.passenger2.ui.AcceptOrderActivity;
import org.quavilia.taxi42.passenger2.ui.MainActivity;
import org.quavilia.taxi42.passenger2.ui.OrderActivity;
import org.quavilia.taxi42.passenger2.ui.PlacesActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class BackgroundReceiverTest {

	/** Fires the poll alarm once a new poll may run (4.5 s after the last) and waits for the next booking. */
	private static ShadowAlarmManager poll(Host host) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
		// Waits 100 ms beyond the 4.5 s spacing. Afterwards, 400 ms more gives the app time to act
		// on the reply before the caller checks.
		host.run(4600, null);
		assertTrue(host.fireAlarm());
		// A time-out here does not fail; the callers' own checks do.
		host.run(15000, () -> alarms.getScheduledAlarms().size() == 1);
		host.run(400, null);
		return alarms;
	}

	@Test
	public void alarmPollSendsStateWithCountsBooksOneAlarmAndTellsScreenOff() throws Exception {
		Host host = new Host();
		host.loginMain("1213").findViewById(R.id.places_button).performClick();
		host.await(PlacesActivity.class, 15000);
		host.run(15000, () -> !Host.app().inUserTask());
		ShadowAlarmManager alarms = poll(host);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.getScheduledAlarms().get(0).getType());
		// (?s) lets .* cross lines. Group 1 takes the bracketed tag of the state exchange, and a
		// later line must carry the same tag for the counts exchange. The state request must hold
		// ap=1, aad=2.0 and screen=on, and its answer must begin with st=1|.
		assertTrue(Host.stubsLog().matches("(?s).*(\\[[-0-9]+\\]) \\{d=1213, c=state, ap=1, aad=2.0, screen=on, vol=\\d+, maxvol=\\d+\\} -> st=1\\|.*\n"
				+ "[^\n]*\\1 \\{d=1213, c=counts\\} -> 1=\\d+\\|2=.*"));
		// After the screen-off broadcast, the next poll reports screen=off and still leaves a
		// single alarm booked.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(1, poll(host).getScheduledAlarms().size());
		assertTrue(Host.stubsLog().contains("{d=1213, c=state, ap=1, aad=2.0, screen=off, "));
	}

	@Test
	public void pollAlertsNewCallsOfferAndHurriedClient() throws Exception {
		Host host = new Host();
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		ShadowVibrator vibrator = shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE));
		host.loginMain("1214").findViewById(R.id.state_column).performClick();
		Host.dialog().findViewById(R.id.state_on_row).performClick();
		host.run(15000, () -> !Host.app().inUserTask());
		// The time makes the street unique in the log, so lines from earlier runs cannot match.
		String street = "ул. Тревожная " + System.currentTimeMillis() % 100000;
		Host.desk("call street=" + street + "; place=6; at=87.0 56.0");
		// The desk's new call makes the poll play R.raw.dc and vibrate for 200 ms.
		poll(host);
		assertEquals(R.raw.dc, sounds.get(sounds.size() - 1).getSourceResId());
		assertEquals(200, vibrator.getMilliseconds());
		Matcher call = Pattern.compile("ok call street=" + street + ".* -> id=(\\d+)").matcher(Host.stubsLog());
		assertTrue(call.find());
		// The id read from the desk's answer offers that call to driver 1214. The poll then plays
		// R.raw.alert and after it R.raw.your_order, with 2000 ms of vibration.
		Host.desk("offer 1214 " + call.group(1));
		poll(host);
		assertEquals(R.raw.your_order, sounds.get(sounds.size() - 1).getSourceResId());
		assertTrue(sounds.get(sounds.size() - 2).getSourceResId() == R.raw.alert && vibrator.getMilliseconds() == 2000);
		host.await(AcceptOrderActivity.class, 15000).findViewById(R.id.button_10min).performClick();
		OrderActivity order = host.await(OrderActivity.class, 15000);
		// Once the driver has accepted with the 10-minute button, the desk's order line makes the
		// next poll play R.raw.potoropili. Leaving the order and confirming returns to
		// MainActivity.
		Host.desk("order 1214 12");
		poll(host);
		assertEquals(R.raw.potoropili, sounds.get(sounds.size() - 1).getSourceResId());
		order.onBackPressed();
		Host.dialog().findViewById(R.id.yes_button).performClick();
		host.await(MainActivity.class, 15000);
	}

	@Test
	public void startedServicePollsAndBooksNextUntilExit() throws Exception {
		Host host = new Host();
		host.loginMain("1215");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
		// This is the trigger time booked at login. Starting BackgroundService directly must poll
		// and book a later time, leaving one alarm rather than two.
		long booked = alarms.peekNextScheduledAlarm().triggerAtTime;
		host.run(100, null);
		Host.app().startService(new Intent(Host.app(), BackgroundService.class));
		host.run(15000, () -> alarms.peekNextScheduledAlarm().triggerAtTime > booked);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertTrue(Host.stubsLog().contains("{d=1215, c=state, ap=1, aad=2.0, screen=on, "));
		// Leaving the main screen and confirming leaves no alarm scheduled.
		host.current().onBackPressed();
		Host.dialog().findViewById(R.id.yes_button).performClick();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
