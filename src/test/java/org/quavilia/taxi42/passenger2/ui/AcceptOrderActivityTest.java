/*
 * Drives the order offer screen through OrderActivityTest.order, which logs a driver in, puts them
 * on shift and has the desk offer a call built from the given fields. Each test then taps the
 * offer's buttons and checks two things: the texts on screen and the messages that sent finds in
 * the stubs log since that order began. One test accepts for ten minutes and later backs out of
 * the taken order. The other checks that a refusal is sent only after Yes in the confirmation
 * dialog. The RealTabHost shadows are configured as in OrderActivityTest.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quavilia.taxi42.passenger2.ui.OrderActivityTest.order;
import static org.quavilia.taxi42.passenger2.ui.OrderActivityTest.sent;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.host.RealTabHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class AcceptOrderActivityTest {

	@Test
	public void lightOfferShowsDetailsAndIsTakenInTenMinutes() throws Exception {
		Host host = new Host();
		// false leaves the offer on screen instead of accepting it, so the fields of this call
		// string can be read back from its texts.
		Activity offer = order(host, "1217", "house=5; to=ул. Весенняя; tohouse=12; price=300; bonuses=50; remark=Домофон 12", false);
		String texts = host.texts();
		// host.texts() joins the screen's texts with newlines, so this checks house, destination,
		// remark, price, bonuses and both button labels in that order with nothing between them.
		assertTrue(texts, texts.contains(", 5\nКуда:\nул. Весенняя, 12\n\nДомофон 12\n300р\nЗаказ с бонусами (50)\nПринять (10 мин)\nОтказаться"));
		offer.findViewById(R.id.button_10min).performClick();
		OrderActivity order = host.await(OrderActivity.class, 15000);
		// The accept must reach the server with the ten minutes chosen, as atime=10.
		sent(host, "{d=1217, c=ao, atime=10}");
		assertEquals(4, Host.app().state().getState());
		assertEquals("До подъезда осталось (мин):", ((TextView) order.findViewById(R.id.text_timer_label)).getText().toString());
		// Back on a taken order asks first; Yes sends the refusal c=ro and returns to the main
		// screen.
		order.onBackPressed();
		assertTrue(host.texts().contains("Отказаться от заказа?"));
		Host.dialog().findViewById(R.id.yes_button).performClick();
		host.await(MainActivity.class, 15000);
		sent(host, "{d=1217, c=ro, rid=1}");
	}

	@Test
	public void rejectIsSentOnlyAfterConfirmation() throws Exception {
		Host host = new Host();
		Activity offer = order(host, "1218", "house=18", false);
		offer.findViewById(R.id.button_reject).performClick();
		assertTrue(host.texts().contains("Отказ от заказа\nОтказаться от заказа?"));
		Host.dialog().findViewById(R.id.no_button).performClick();
		host.run(1000, null);
		// After No and a second of run time, the offer must still be current and no refusal for
		// this call may be in the log, so a late send would also fail here.
		assertTrue(host.current() == offer && !OrderActivityTest.log().contains("{d=1218, c=ro"));
		offer.findViewById(R.id.button_reject).performClick();
		Host.dialog().findViewById(R.id.yes_button).performClick();
		host.await(MainActivity.class, 15000);
		sent(host, "{d=1218, c=ro, rid=1}");
		assertTrue(Host.app().state().isFree());
	}
}
