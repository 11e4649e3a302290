/*
 * Checks that announcements are listed with sender, date and message, and that they change colour
 * once read. colors waits for the announcements screen, finds the row whose message is ROAD and
 * reads the text colours of its three fields. The test compares these colours on the first opening
 * and again after going back to the main screen and reopening. It also checks that the stubs
 * logged the antfs request for this driver.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsActivityTest {

	private static final String ROAD = "На пр. Ленина ремонт дороги, объезжайте по ул. Красной.";

	@Test
	public void listedThenGreyedOnceRead() throws Exception {
		Host host = new Host();
		host.loginMain("1234").findViewById(R.id.announcements_button).performClick();
		// Colours on the first opening, before the announcements are marked read; compared as
		// literal ARGB values.
		assertArrayEquals(new int[] { 0xFFFEC417, 0xFFCCCCCC, 0xFFFFFFFF }, colors(host));
		String texts = host.texts();
		// (?s) lets .* cross newlines; each date must have the form dd.dd.dddd dd:dd.
		assertTrue(texts, texts.matches("(?s).*Диспетчер\n\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\n" + ROAD
				+ "\nАдминистрация\n.*\nНе забудьте пройти техосмотр до конца месяца.\nДиспетчер\n.*\nС понедельника новый тариф по аэропорту.\n.*"));
		host.current().onBackPressed();
		host.await(MainActivity.class, 15000).findViewById(R.id.announcements_button).performClick();
		assertArrayEquals(new int[] { 0xFF7D5E16, 0xFF999999, 0xFF999999 }, colors(host));
		assertTrue(Host.stubsLog().contains("{d=1234, c=antfs}"));
	}

	/** Waits for the road works row and gives the colours of its sender, date and message. */
	private static int[] colors(Host host) {
		ListView list = host.await(AnnouncementsActivity.class, 15000).findViewById(R.id.announcements_list);
		// The lambda cannot assign a local variable, so the found row is passed out in a
		// one-element array.
		View[] row = new View[1];
		host.run(15000, () -> {
			// isShown keeps the scan from reading rows before the list is on screen; if two rows
			// carry ROAD, the last one wins.
			for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
				if (ROAD.equals(((TextView) list.getChildAt(i).findViewById(R.id.ann_message)).getText().toString())) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		int[] colors = new int[3];
		// The order of ids fixes the order of the result: sender, date, message.
		int[] ids = { R.id.ann_sender, R.id.ann_date, R.id.ann_message };
		for (int i = 0; i < 3; i++) {
			colors[i] = ((TextView) row[0].findViewById(ids[i])).getCurrentTextColor();
		}
		return colors;
	}
}
