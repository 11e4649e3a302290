/*
 * Runs whole rides through the Robolectric host using OrderActivityTest's helpers: order opens an
 * order, actions picks a menu entry and returns the menu listing, until waits for a condition, and
 * sent checks a command's text. Positions are fed as NMEA GGA sentences. The tests read the timer,
 * price, distance and stand fields of the order screen to check how the taximeter bills distance,
 * short stops, price addons, fixed prices and a manual stand.
 */
package org.quavilia.taxi42.passenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quavilia.taxi42.passenger2.ui.OrderActivityTest.actions;
import static org.quavilia.taxi42.passenger2.ui.OrderActivityTest.order;
import static org.quavilia.taxi42.passenger2.ui.OrderActivityTest.sent;
import static org.quavilia.taxi42.passenger2.ui.OrderActivityTest.until;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.host.RealTabHost;
import org.quavilia.taxi42.passenger2.ui.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class TaximeterTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void seatedRideBillsDistanceByPerKmPricesAndAddonButNotShortStop() throws Exception {
		Host host = new Host();
		Activity order = order(host, "1223", "house=23", true);
		host.run(1500, null);
		// After 1.5 s the wait timer shows just under ten minutes, so anything from 09:50 to 10:00
		// passes.
		assertTrue(text(order, R.id.text_timer_text), text(order, R.id.text_timer_text).matches("09:5\\d|10:00"));
		actions(host, "Посадка", true);
		until(host, false, () -> Host.app().state().isSit());
		// a stop of 1.5 s, then 4 steps of 1.75 km: 7 km, 4 of them paid (20 + 18 + 16 + 15)
		for (String lat : new String[] {"5620.0000", "5620.0000", "", "5620.9443", "5621.8886", "5622.8329", "5623.7772"}) {
			if (lat.isEmpty()) {
				host.run(1500, null);
			} else {
				host.nmea("$GPGGA,101500," + lat + ",N,08705.0000,E,1,08,0.9,100.0,M,0.0,M,,*47");
			}
		}
		// 169 is the base of 100 plus the 69 from the paid kilometres.
		until(host, false, () -> text(order, R.id.taximeter_price_text).equals("169"));
		assertEquals("7", text(order, R.id.distance_text));
		// The 1.5 s stop is too short to count as stand time.
		assertEquals("00:00", text(order, R.id.stand_text));
		actions(host, "Дополнительные услуги", false);
		Dialog addons = Host.dialog();
		ListView list = addons.findViewById(R.id.opad_items_list);
		host.run(300, null);
		// Picks the second addon; the request carries its id 2, and the price rises by 30 to 199.
		list.getChildAt(1).findViewById(R.id.opa_name).performClick();
		addons.findViewById(R.id.opad_button_apply).performClick();
		sent(host, "{d=1223, c=set-price-addons, price-addons=2}");
		until(host, false, () -> text(order, R.id.taximeter_price_text).equals("199"));
		actions(host, "Приехали", false);
		// Arrival is chosen twice, and only then does MainActivity come back.
		actions(host, "Приехали", false);
		host.await(MainActivity.class, 15000);
		// The end-order command must carry the final price of 199.
		sent(host, "{d=1223, c=eo, stid=2, pr=199, ");
	}

	@Test
	public void nextRideStartsWithTaximeterRunning() throws Exception {
		Host host = new Host();
		// Two rides run back to back, so the second ride checks that the taximeter runs again
		// after the first one has ended.
		for (int ride = 0; ride < 2; ride++) {
			order(host, "1228", "house=28", true);
			actions(host, "Посадка", true);
			until(host, false, () -> Host.app().state().isSit());
			// A listing that starts with the pause entry shows the taximeter is running once the
			// client is seated.
			assertTrue(actions(host, "Приехали", false).startsWith("Приостановить таксометр|Приехали|"));
			actions(host, "Приехали", false);
			host.await(MainActivity.class, 15000);
			sent(host, "{d=1228, c=eo, stid=2, pr=100, ");
		}
	}

	@Test
	public void fixedPriceStaysThroughManualStandWhoseStopReachesServer() throws Exception {
		Host host = new Host();
		// price=300 fixes the price and time=-2 puts the order two minutes late, hence the late
		// label.
		Activity order = order(host, "1220", "house=20; price=300; time=-2", true);
		assertEquals("Вы опаздываете на (мин):", text(order, R.id.text_timer_label));
		actions(host, "Посадка", true);
		until(host, false, () -> Host.app().state().isSit());
		host.run(1500, null);
		// With a fixed price, 300 stays in place after 1.5 s of riding.
		assertEquals("300", text(order, R.id.taximeter_price_text));
		// The listing at this point must match exactly, including the order of the entries.
		assertEquals("Начать простой|Завершить заказ|Переключиться на таксометр|Дополнительные услуги|Соединить с клиентом|Связь с оператором|Запрос в диспетчерскую|",
				actions(host, "Начать простой", false));
		host.run(1500, null);
		// Standing does not change the fixed price either.
		assertEquals("300", text(order, R.id.taximeter_price_text));
		assertTrue(actions(host, "Завершить простой", false).startsWith("Завершить простой|"));
		// Ending the stand sends a c=ms command to the server.
		sent(host, "{d=1220, c=ms, at=1");
		assertTrue(actions(host, "Завершить заказ", false).startsWith("Начать простой|"));
		host.await(MainActivity.class, 15000);
		sent(host, "{d=1220, c=eo, stid=2, pr=300, ");
	}
}
