/*
 * Tests the order screen after acceptance and holds the helpers that the other screen tests share.
 * order logs in, goes on shift and has the desk create a call with a unique street and offer it,
 * and can also accept it. The static from, the stubs log length when the order began, is shared by
 * log, sent and every wait, so each order call moves that window. until runs the app in 5 s slices
 * up to six times, firing the poll alarm if asked, and fails if the condition never holds. The
 * tests take light, fixed-price and cargo rides through arrival, waiting, seating, the taximeter
 * and the end of the order.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.host.RealTabHost;
import org.quavilia.taxi42.passenger2.models.State;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class OrderActivityTest {

	// Offset into the stubs log at the start of the latest order; being static, it holds for one
	// order at a time.
	private static int from;

	/**
	 * Logs cn in (unless on the main screen) on shift, has the desk add and offer a call; accept: takes it in 10 min.
	 * Returns the order screen.
	 */
	public static Activity order(Host host, String cn, String call, boolean accept) throws Exception {
		// Taken before anything is sent, so log() sees only what this order causes.
		from = Host.stubsLog().length();
		if (!(host.current() instanceof MainActivity)) {
			host.login(cn, "p" + cn);
			// Login can land on the main screen or on a screen for an order already held; both are
			// StatusableActivity.
			until(host, false, () -> host.current() instanceof StatusableActivity);
			host.run(500, null);
			if (!(host.current() instanceof MainActivity)) { // an order left by a failed run
				host.current().onBackPressed();
				// Yes on the back dialog refuses the leftover order, so a fresh offer can be made.
				Host.dialog().findViewById(R.id.yes_button).performClick();
			}
		}
		MainActivity main = host.await(MainActivity.class, 15000);
		// An offline driver is put on shift and waited for until free before the call is made.
		if (state().isOffline()) {
			main.findViewById(R.id.state_column).performClick();
			Host.dialog().findViewById(R.id.state_on_row).performClick();
			until(host, false, () -> state().isFree());
		}
		// nanoTime makes the street unique, so the desk's reply for this call can be found; e.g. a
		// log line "t3 123 ... -> id=42" gives call id 42.
		String tag = "t3 " + System.nanoTime();
		Host.desk("call street=" + tag + "; at=86.5 55.9; " + call);
		Matcher m = Pattern.compile(tag + ".* -> id=(\\d+)").matcher("");
		// The matcher is reset onto the current log on each check, so the id is read once the
		// desk's reply appears.
		until(host, false, () -> m.reset(log()).find());
		Host.desk("offer " + cn + " " + m.group(1));
		sent(host, "desk: ok offer " + cn + " " + m.group(1) + " ");
		// Polling is on here because the offer is only checked for when the poll alarm fires.
		until(host, true, () -> host.current() instanceof AcceptOrderActivity);
		if (accept) {
			host.current().findViewById(R.id.button_10min).performClick();
			host.await(OrderActivity.class, 15000);
			sent(host, "{d=" + cn + ", c=ao, atime=10}");
		}
		// This is the offer screen when accept is false and the order screen when it is true.
		return host.current();
	}

	/** The labels of the order's actions; taps the one labelled tap, and Yes on its dialog when yes. */
	public static String actions(Host host, String tap, boolean yes) {
		ViewGroup g = host.current().findViewById(R.id.action_buttons);
		String all = "";
		// Labels are joined with a | after each one, e.g. "Подъехал|Посадка|"; every button whose
		// label equals tap is clicked, and an empty tap clicks nothing.
		for (int i = 0; i < g.getChildCount(); i++) {
			Button b = (Button) g.getChildAt(i);
			all += b.getText() + "|";
			if (b.getText().toString().equals(tap)) {
				b.performClick();
			}
		}
		// Yes is pressed on the dialog that the tap opened.
		if (yes) {
			Host.dialog().findViewById(R.id.yes_button).performClick();
		}
		return all;
	}

	/** Runs the app until done holds, firing the poll alarm every 5 s when poll is set. */
	public static void until(Host host, boolean poll, BooleanSupplier done) {
		// At most six slices, so about 30 s in all; the loop ends early once done holds, and the
		// alarm fires before each slice.
		for (int i = 0; i < 6 && !done.getAsBoolean(); i++) {
			if (poll) {
				host.fireAlarm();
			}
			host.run(5000, done);
		}
		// A timeout fails the test here, not in the caller.
		assertTrue(done.getAsBoolean());
	}

	/** Waits until the stand-ins have printed s since the order began. */
	public static void sent(Host host, String s) {
		// Only text after from counts, so a matching line from an earlier order cannot satisfy the
		// wait.
		until(host, false, () -> log().contains(s));
	}

	static String log() {
		try {
			return Host.stubsLog().substring(from);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static State state() {
		return Host.app().state();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void lightRideArrivesWaitsSeatsPausesAndEndsThroughTaximeterLessBonuses() throws Exception {
		Host host = new Host();
		Activity order = order(host, "1219", "house=9; bonuses=50", true);
		assertTrue(host.texts(), host.texts().contains("Заказ с бонусами (50)"));
		assertEquals("Подъехал|Посадка|Соединить с клиентом|Связь с оператором|Запрос в диспетчерскую|", actions(host, "Подъехал", true));
		sent(host, "{d=1219, c=ostt, stid=1}");
		// Arrival is confirmed by a poll, so the alarm is fired until the state code becomes 6.
		until(host, true, () -> state().getState() == 6);
		TextView stand = order.findViewById(R.id.stand_text);
		host.run(1500, null);
		// After arrival the stand timer shows a value starting with -09:, and after the reset
		// below it shows 00:00.
		assertTrue(stand.getText().toString(), stand.getText().toString().startsWith("-09:"));
		assertEquals("Сбросить таксометр|Посадка|Связь с оператором|Запрос в диспетчерскую|", actions(host, "Сбросить таксометр", true));
		host.run(1500, null);
		assertEquals("00:00", stand.getText().toString());
		actions(host, "Посадка", true);
		sent(host, "{d=1219, c=ostt, stid=7}");
		until(host, false, () -> state().isSit());
		assertEquals("Приостановить таксометр|Приехали|Дополнительные услуги|Соединить с клиентом|Связь с оператором|Запрос в диспетчерскую|",
				actions(host, "Приостановить таксометр", false));
		// Pause and resume each answer with a toast, and the pause button's label becomes
		// "Продолжить поездку".
		assertTrue(toast().startsWith("Таксометр приостановлен. "));
		assertTrue(actions(host, "Продолжить поездку", false).startsWith("Продолжить поездку|"));
		assertEquals("Работа таксометра возобновлена.", toast());
		actions(host, "Приехали", false);
		assertEquals("Таксометр приостановлен для осуществления расчета с клиентом", toast());
		host.run(1500, null);
		// Worked total: the taximeter's 100 less 50 bonuses leaves 50 to pay, which the end of the
		// order sends as pr=50.
		assertTrue(host.texts(), host.texts().contains("По таксометру (руб):\n100\nБонусы:\n50\nК оплате (руб):\n50\n"));
		actions(host, "Приехали", false);
		host.await(MainActivity.class, 15000);
		sent(host, "{d=1219, c=eo, stid=2, pr=50, ");
	}

	@Test
	public void clientComingOutGetsConnectAndRemovalOnly30sAfterTheCall() throws Exception {
		Host host = new Host();
		order(host, "1221", "house=12", true);
		Host.desk("order 1221 12");
		until(host, true, () -> state().getState() == 12);
		assertEquals("Сбросить таксометр|Посадка|Повторный отзвон клиенту|Соединить с клиентом|Связь с оператором|Запрос в диспетчерскую|",
				actions(host, "Соединить с клиентом", true));
		sent(host, "record: 1221 call-client");
		until(host, false, () -> "Запрос на соединение с клиентом отправлен".equals(toast()));
		// idleFor moves the main looper's clock; at 29 s after the call the last action is still
		// the desk request, and at 30 s removal appears last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		// An empty tap label only reads the labels, without clicking anything.
		assertTrue(actions(host, "", false).endsWith("диспетчерскую|"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(actions(host, "Снять заказ", true).endsWith("|Снять заказ|"));
		host.await(MainActivity.class, 15000);
		sent(host, "record: 1221 removed call");
	}

	@Test
	public void clientNotReachableSendsRequestOperatorCallSosAndEnds() throws Exception {
		Host host = new Host();
		Activity order = order(host, "1222", "house=13", true);
		Host.desk("order 1222 13");
		until(host, true, () -> state().getState() == 13);
		assertEquals("Сбросить таксометр|Посадка|Приехали|Связь с оператором|Запрос в диспетчерскую|", actions(host, "Запрос в диспетчерскую", false));
		Dialog d = Host.dialog();
		d.findViewById(R.id.dreq_button_apply).performClick();
		// Applying with no option chosen is refused and the dialog stays open; the second option
		// and a remark are then set, and the confirmation quotes both.
		assertEquals("Необходимо выбрать один из вариантов запроса", toast());
		((RadioGroup) d.findViewById(R.id.dreq_rg)).getChildAt(1).performClick();
		((EditText) d.findViewById(R.id.dreq_remark)).setText("у подъезда");
		d.findViewById(R.id.dreq_button_apply).performClick();
		assertTrue(host.texts(), host.texts().contains("Отправить запрос \"Клиент не выходит (у подъезда)\" в диспетчерскую?"));
		Host.dialog().findViewById(R.id.yes_button).performClick();
		sent(host, "record: 1222 request id=2 (Клиент не выходит) remark=у подъезда");
		actions(host, "Связь с оператором", false);
		sent(host, "record: 1222 call-me");
		TextView sos = order.findViewById(R.id.sos_button);
		sos.performClick();
		// After two clicks 600 ms apart no user task is running; the SOS on record is awaited only
		// after the third click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		sos.performClick();
		assertTrue(!Host.app().inUserTask());
		sos.performClick();
		sent(host, "record: 1222 SOS on");
		until(host, false, () -> "Отменить 99".equals(sos.getText().toString()));
		sos.performClick();
		sent(host, "record: 1222 SOS off");
		// The first "Приехали" pauses the taximeter for payment and the second ends the order,
		// here with pr=100.
		actions(host, "Приехали", false);
		actions(host, "Приехали", false);
		host.await(MainActivity.class, 15000);
		sent(host, "{d=1222, c=eo, stid=2, pr=100, ");
	}

	@Test
	public void fixedPriceSwitchesToTaximeterAfterConfirmation() throws Exception {
		Host host = new Host();
		order(host, "1224", "house=24; price=250", true);
		assertTrue(host.texts(), host.texts().contains("250р"));
		actions(host, "Посадка", true);
		until(host, false, () -> state().isSit());
		actions(host, "Переключиться на таксометр", false);
		assertTrue(host.texts(), host.texts().contains("Подтвердите переход на расчет стоимости по таксометру"));
		Host.dialog().findViewById(R.id.yes_button).performClick();
		sent(host, "{d=1224, c=rfp}");
		// The recommended price dropping to 0 shows that the state has left the fixed price.
		until(host, false, () -> state().getRecommendedPrice() == 0);
		assertEquals("Приостановить таксометр|Приехали|Дополнительные услуги|Соединить с клиентом|Связь с оператором|Запрос в диспетчерскую|",
				actions(host, "Приехали", false));
		actions(host, "Приехали", false);
		host.await(MainActivity.class, 15000);
		sent(host, "{d=1224, c=eo, stid=2, pr=100, ");
	}

	@Test
	public void cargoOrderShowsCargoRecallsClientAndEndsOnlyWithPrice() throws Exception {
		Host host = new Host();
		// The cargo ids in the call are shown as the cargo, type and car type names checked below.
		Activity offer = order(host, "106", "house=6; cargo=Диван; ctid=1; ctpid=2; cclid=1", false);
		assertTrue(host.texts(), host.texts().contains("Груз:\nДиван (Мебель)\nТип машины:\nБычок"));
		offer.findViewById(R.id.button_10min).performClick();
		host.await(OrderActivity.class, 15000);
		assertTrue(host.texts(), host.texts().contains("Диван (Мебель)\nТип машины:\nБычок"));
		assertEquals("Подъехал|Посадка|Связь с оператором|", actions(host, "Подъехал", true));
		until(host, true, () -> state().getState() == 6);
		// Recalling the client is confirmed with Yes, and the state must then reach code 11 before
		// seating.
		assertEquals("Посадка|Повторный отзвон клиенту|Соединить с клиентом|Связь с оператором|", actions(host, "Повторный отзвон клиенту", true));
		until(host, false, () -> state().getState() == 11);
		assertEquals("Посадка|Соединить с клиентом|Связь с оператором|", actions(host, "Посадка", true));
		sent(host, "{d=106, c=ostt, stid=5}");
		until(host, false, () -> state().isSit());
		actions(host, "Завершить заказ", false);
		Dialog d = Host.dialog();
		View end = d.findViewById(R.id.confirm_end_order_button);
		end.performClick();
		// Ending without a price is refused with a toast and the dialog stays open; the 1500 typed
		// next is sent as pr=1500.
		assertEquals("Укажите стоимость заказа", toast());
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.price_edit)).setText("1500");
		end.performClick();
		host.await(MainActivity.class, 15000);
		sent(host, "{d=106, c=eo, stid=2, pr=1500, ");
	}
}
