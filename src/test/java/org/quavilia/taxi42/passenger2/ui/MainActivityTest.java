/*
 * Tests the main screen. It covers the header's values and GPS status, navigation to each
 * secondary screen and the notification shown while the app is away. It also covers sending the
 * diagnostic log to the log server, either on request or when the app drops to offline
 * unexpectedly, and exiting with the shutdown sound. logServer reads the log server's file from a
 * byte offset taken just before the action, so only entries made during the test are examined.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.host.HomeKey;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The file the log server writes its received entries to.
	 */
	private static final File LOG_SERVER = new File(Host.STUBS, "logserver.log");

	/** Waits until the log server's file has, after byte from, an entry from the given source; returns what it got since. */
	private static String logServer(Host host, long from, String source) throws Exception {
		String[] got = {""};
		host.run(20000, () -> {
			try (RandomAccessFile file = new RandomAccessFile(LOG_SERVER, "r")) {
				// Reads everything written after byte from; a missing or partly written file
				// throws, which counts as not yet and lets the run poll again.
				byte[] bytes = new byte[(int) (file.length() - from)];
				file.seek(from);
				file.readFully(bytes);
				got[0] = new String(bytes, StandardCharsets.UTF_8);
			} catch (Exception e) {
				return false;
			}
			// The source is matched with the newlines around it, so "source: 1204" cannot match an
			// entry from "12045".
			return got[0].contains("\nsource: " + source + "\n");
		});
		return got[0];
	}

	@Test
	public void headerShowsCargoDriverWithPlaceAndButtonsOpenEveryScreen() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("102");
		assertTrue(host.texts(), host.texts().contains("GPS:\nПоиск спутников...\n"));
		main.findViewById(R.id.state_column).performClick();
		Host.dialog().findViewById(R.id.state_on_row).performClick();
		host.run(15000, () -> !Host.app().inUserTask());
		// The fix is stamped with the current UTC time as hhmmss, so the app takes it as a recent
		// fix.
		String now = LocalTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HHmmss"));
		host.nmea("$GPGGA," + now + ",5521.282,N,08605.220,E,1,08,0.9,100.0,M,0.0,M,,*47");
		assertTrue(host.texts(), host.texts().contains("GPS:\nПодключен\n"));
		// The alarm makes the app poll, which brings in the free state with the place shown in the
		// header.
		host.fireAlarm();
		host.run(15000, () -> host.texts().contains("Центр"));
		String texts = host.texts();
		// The header's texts in order: call name, balance, bonuses, state, the place with two
		// ordinal numbers, GPS and connection status.
		assertTrue(texts, texts.matches("(?s)102\nБаланс:\nRUB2,000.00\nБонусы:\n100\nСвободен\n"
				+ "\\(Центр, \\d+-й/\\d+-й\\)\nGPS:\n.*\nСвязь:\nПодключен\n.*"));
		int news = Host.app().state().getNewAnnouncementsCount();
		// The badge shows the count of new announcements capped at 9+, and no line at 0; e.g. 3
		// gives "Объявления\n3\nСтатистика\n" and 12 gives "Объявления\n9+\nСтатистика\n".
		assertTrue(texts, texts.contains("Объявления\n" + (news > 9 ? "9+\n" : news > 0 ? news + "\n" : "") + "Статистика\n"));
		int[] buttons = {R.id.places_button, R.id.announcements_button, R.id.statistics_button, R.id.settings_button};
		Class<?>[] screens = {PlacesActivity.class, AnnouncementsActivity.class, StatisticsActivity.class, SettingsActivity.class};
		// buttons and screens are paired by index; each screen is opened, its loading task is
		// allowed to finish, and Back returns to main before the next button is tapped.
		for (int i = 0; i < buttons.length; i++) {
			host.current().findViewById(buttons[i]).performClick();
			host.await(screens[i].asSubclass(CommonActivity.class), 15000);
			host.run(15000, () -> !Host.app().inUserTask());
			host.current().onBackPressed();
			host.await(MainActivity.class, 15000);
		}
		// Off shift the orders button refuses (on shift a cargo driver's orders screen needs tab views, which Robolectric's TabHost does not make).
		main.findViewById(R.id.state_column).performClick();
		Host.dialog().findViewById(R.id.state_off_row).performClick();
		host.run(15000, () -> host.texts().contains("Не на смене"));
		main.findViewById(R.id.orders_button).performClick();
		assertEquals("Для просмотра заказов необходимо выйти на линию", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationShownWhileAwayAndRemovedOnReturn() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("1205");
		ShadowNotificationManager notifications = shadowOf(Host.app().getSystemService(NotificationManager.class));
		// Leaving with the home key must post notification 1, and coming back must remove it.
		HomeKey.leave(main);
		assertTrue(host.run(5000, () -> notifications.getNotification(1) != null));
		Notification notification = notifications.getNotification(1);
		assertEquals("Водитель Taxi-42", notification.extras.getString(Notification.EXTRA_TITLE));
		HomeKey.back(main);
		host.run(1000, null);
		assertNull(notifications.getNotification(1));
	}

	@Test
	public void tapOnHeaderCaptionsOffersLogAndSendsItOnConsent() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("1204");
		long from = LOG_SERVER.length();
		// All three captions offer to send the log, but only the bonuses caption is answered Yes,
		// so exactly one upload is expected.
		for (int caption : new int[] {R.id.call_name_text, R.id.balance_caption, R.id.bonuses_caption}) {
			main.findViewById(caption).performClick();
			assertTrue(host.texts(), host.texts().contains("Отослать диагностическую информацию"));
			Host.dialog().findViewById(caption == R.id.bonuses_caption ? R.id.yes_button : R.id.no_button).performClick();
		}
		String got = logServer(host, from, "1204");
		assertTrue(got, got.contains("\ntext:\nmanual\n"));
		// The lines are stamped to the millisecond, not with the seconds twice.
		assertTrue(got, Pattern.compile("\\.\\d{4} \\d\\d:\\d\\d:(\\d\\d)\\.(?!0\\1)\\d{3} ").matcher(got).find());
		host.run(1000, null);
		// After another second, splitting on the source line gives one more part than the number
		// of entries, so this checks that exactly one was sent.
		assertEquals(got, 1, logServer(host, from, "1204").split("\nsource: 1204\n").length - 1);
	}

	@Test
	public void unexpectedDropToOfflineSendsLog() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("1208");
		main.findViewById(R.id.state_column).performClick();
		Host.dialog().findViewById(R.id.state_on_row).performClick();
		host.run(15000, () -> !Host.app().inUserTask());
		// The call name is changed in Settings to a driver off shift while the app holds a free state.
		main.findViewById(R.id.settings_button).performClick();
		SettingsActivity settings = host.await(SettingsActivity.class, 15000);
		((TextView) settings.findViewById(R.id.callname_text)).setText("1207");
		((TextView) settings.findViewById(R.id.password_text)).setText("p1207");
		settings.findViewById(R.id.apply_button).performClick();
		host.await(MainActivity.class, 15000);
		// The app still holds the free state although the new call name belongs to a driver off
		// shift, so the next poll meets a state it did not expect.
		assertTrue(Host.app().state().isFree());
		long from = LOG_SERVER.length();
		host.fireAlarm();
		String got = logServer(host, from, "1207");
		assertTrue(got, got.contains("\ntext:\nPOSSIBLE_BUG\n"));
		// That poll both sends a POSSIBLE_BUG log under the new call name and turns the state
		// offline.
		assertTrue(Host.app().state().isOffline());
	}

	@Test
	public void backAsksThenStopsWithShutdownSound() throws Exception {
		Host host = new Host();
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Every media player created from here on is collected, so the shutdown sound can be found
		// after the app has stopped.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		host.loginMain("1206").onBackPressed();
		assertTrue(host.texts(), host.texts().contains("Выйти из программы?"));
		Host.dialog().findViewById(R.id.no_button).performClick();
		host.run(300, null);
		assertTrue(host.current() instanceof MainActivity && Host.app().active());
		host.current().onBackPressed();
		Host.dialog().findViewById(R.id.yes_button).performClick();
		// Yes stops the app; the wait ends once no activity is current.
		assertTrue(host.run(15000, () -> host.current() == null));
		assertTrue(sounds.stream().anyMatch(s -> s.getSourceResId() == R.raw.shutdown));
		assertFalse(Host.app().active());
		// After exit the state is cleared and the saved places are removed, but the driver's login
		// is kept.
		assertNull(Host.app().state());
		assertFalse(Host.app().prefs().contains(TaxiDriver.PREF_PLACES));
		assertEquals("1206", Host.app().driver().getLogin());
	}
}
