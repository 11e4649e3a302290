/*
 * Opens a call from the all-orders list and checks the take-order screen. open() logs in, starts
 * the shift, waits for the list, finds the first row whose pickup text starts with the street, and
 * clicks that position. The light test posts its own call with every field filled and takes it.
 * The cargo test opens a call at ул. Терешковой, д.22 that it does not post, and checks the cargo
 * and car type lines.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.host.RealTabHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class TakeOrderActivityTest {

	/** Logs the driver in, starts the shift and taps the row of the call at the street in "Все". */
	private static TakeOrderActivity open(Host host, String callName, String street) {
		host.loginMain(callName);
		StatusableActivityTest.pick(host, R.id.state_on_row);
		host.current().findViewById(R.id.orders_button).performClick();
		ListView all = host.await(OrdersActivity.class, 15000).findViewById(R.id.all_orders_list);
		host.run(15000, () -> all.getCount() > 0);
		// Splitting the text from OrdersActivityTest.rows gives one entry per adapter position, so
		// an index here is a list position.
		List<String> rows = Arrays.asList(OrdersActivityTest.rows(all).split("\n"));
		// get() throws if no row starts with the street, which fails the test.
		all.performItemClick(null, rows.indexOf(rows.stream().filter(r -> r.startsWith(street)).findFirst().get()), 0);
		return host.await(TakeOrderActivity.class, 15000);
	}

	@Test
	public void lightDriverSeesCallAndTakesIt() throws Exception {
		Host host = new Host();
		String street = "ул. Взятая " + System.currentTimeMillis() % 100000;
		// The asserted text expects flat and entry to add кв.3 and п.2 to the address, and
		// credit=1 to show the non-cash line.
		Host.desk("call street=" + street + "; house=5; flat=3; entry=2; place=6; at=87.0 56.0; to=ул. Конечная; tohouse=7; "
				+ "price=350; bonuses=50; credit=1; time=+30; remark=Домофон");
		TakeOrderActivity take = open(host, "1212", street);
		String texts = host.texts();
		assertTrue(texts, texts.contains(street + ", д.5, кв.3, п.2\n") && texts.contains("ул. Конечная, д.7\nНА ВРЕМЯ: ")
				&& texts.contains("\n\nБЕЗНАЛИЧНЫЙ РАСЧЕТ (ТРЕБУЕТСЯ ТАЛОН)\n\nДомофон\n350р\nЗаказ с бонусами (50)\n"));
		// Neither the cargo group nor the car group is shown for this call.
		assertFalse(take.findViewById(R.id.cargo_group).isShown() || take.findViewById(R.id.car_group).isShown());
		take.findViewById(R.id.button_take_order).performClick();
		OrderActivity order = host.await(OrderActivity.class, 15000);
		// The reply to the taking request holds st=4 and the pickup written as street, house,
		// подъезд and кв.
		assertTrue(Host.stubsLog().contains("atime=10} -> st=4|pl=" + street + ", 5, подъезд 2, кв. 3|"));
		order.onBackPressed();
		// Leaving an open order asks for confirmation; yes returns to the orders list.
		Host.dialog().findViewById(R.id.yes_button).performClick();
		host.await(OrdersActivity.class, 15000);
	}

	@Test
	public void cargoDriverSeesCargoAndCarType() throws Exception {
		Host host = new Host();
		open(host, "105", "ул. Терешковой, д.22");
		String texts = host.texts();
		assertTrue(texts, texts.contains("Груз:\nКирпич 2 т (Стройматериалы)\n") && texts.contains("Бычок\n"));
		host.current().onBackPressed();
		host.await(OrdersActivity.class, 15000);
		// This driver's orders screen has no Ближайшие tab.
		assertFalse(host.texts().contains("Ближайшие"));
	}
}
