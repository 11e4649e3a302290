/*
 * Drives the orders screen end to end through Host. A driver who is off shift is refused with a
 * toast. Calls posted with Host.desk then appear in the all-orders list, and only the one with a
 * time shows in the third tab. A call posted later reaches that tab after host.fireAlarm(). Each
 * street carries a number taken from the clock so that rows of other calls at the same desk cannot
 * match, and rows() renders a list as text that TakeOrderActivityTest also parses.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.host.RealTabHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * RealTabHost and its Spec are installed as shadows for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class OrdersActivityTest {

	/** The pickup line of each row of an orders list, as the list's adapter draws it. */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		// A null adapter yields an empty string. getView is asked for each position with no view
		// to reuse, so every row is read, not only those on screen. Each text ends with a newline,
		// so a check for ", д.1" plus newline cannot also match "д.10".
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.order_from_text)).getText()).append('\n');
		}
		return out.toString();
	}

	@Test
	public void lightDriverSeesTabsAndTimedCallsRefreshedByPoll() throws Exception {
		Host host = new Host();
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		MainActivity main = host.loginMain("1211");
		StatusableActivityTest.pick(host, R.id.state_off_row);
		main.findViewById(R.id.orders_button).performClick();
		// Off shift, the orders button only shows the toast and the main screen stays current.
		host.run(300, null);
		assertSame(main, host.current());
		assertEquals("Для просмотра заказов необходимо выйти на линию", ShadowToast.getTextOfLatestToast());
		String street = "ул. Заказная " + System.currentTimeMillis() % 100000;
		// The first call has a time and the second has none, so the third tab must list only house
		// 1.
		Host.desk("call street=" + street + "; house=1; place=6; at=87.0 56.0; time=+2");
		Host.desk("call street=" + street + "; house=9; place=6; at=87.0 56.0");
		StatusableActivityTest.pick(host, R.id.state_on_row);
		main.findViewById(R.id.orders_button).performClick();
		OrdersActivity orders = host.await(OrdersActivity.class, 15000);
		ListView all = orders.findViewById(R.id.all_orders_list), timed = orders.findViewById(R.id.adv_orders_list);
		host.run(15000, () -> all.getCount() > 0);
		assertTrue(host.texts().contains("Все\nБлижайшие\nНа время\n"));
		assertTrue(rows(all), rows(all).contains(street + ", д.1\n") && rows(all).contains(street + ", д.9\n"));
		((TabHost) orders.findViewById(R.id.tabhost_orders)).setCurrentTab(2);
		// After switching to index 2, the third tab labelled На время, the wait is for its own
		// list to fill.
		host.run(15000, () -> timed.getCount() > 0);
		assertTrue(rows(timed), rows(timed).contains(street + ", д.1\n") && !rows(timed).contains(street + ", д.9"));
		Host.desk("call street=" + street + "; house=2; place=6; at=87.0 56.0; time=+3");
		// Any exception from stubsLog counts as not yet logged, so polling goes on until the desk
		// has accepted the call.
		host.run(15000, () -> { try { return Host.stubsLog().contains("ok call street=" + street + "; house=2"); } catch (Exception e) { return false; } });
		// The count taken before the alarm lets the next wait detect the new row, and fireAlarm
		// must report true.
		int shown = timed.getCount();
		assertTrue(host.fireAlarm());
		host.run(15000, () -> timed.getCount() > shown);
		assertTrue(rows(timed), rows(timed).contains(street + ", д.2\n"));
		// A short extra run comes before the created players are searched for that sound resource.
		host.run(300, null);
		assertTrue(sounds.stream().anyMatch(s -> s.getSourceResId() == R.raw.dc));
	}
}
