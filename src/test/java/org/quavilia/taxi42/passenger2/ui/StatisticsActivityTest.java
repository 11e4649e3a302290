/*
 * Drives the balance and bonus operations of the statistics screen. ops() logs a driver in unless
 * given null, opens statistics, polls the list until the row with the given header shows its
 * operations button, and taps it. Each test then works the dialogs through Host.dialog(). The
 * paths covered are transfers of money or bonuses to another call name, bonuses credited to the
 * balance, buying priority, refusal when bonuses are too few, and a card payment that opens
 * AcquiringActivity. Expected amounts are rebuilt with Locale.ROOT from state read before the
 * action, and each request is looked up in Host.stubsLog().
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.models.State;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StatisticsActivityTest {

	@Test
	public void moneyToAnotherDriver() throws Exception {
		Host host = new Host();
		ops(host, "1229", "Баланс");
		float balance = Host.app().state().getBalance();
		String texts = host.texts();
		// Locale.ROOT gives a dot separator, so a balance of 120.5 must appear as 120.50 руб.
		assertTrue(texts, texts.contains("Позывной\n1229\nБаланс\n" + String.format(Locale.ROOT, "%.2f руб.", balance)));
		Host.dialog().findViewById(R.id.bops_driver).performClick();
		Dialog form = Host.dialog();
		((TextView) form.findViewById(R.id.transf_call_name)).setText("1230");
		((TextView) form.findViewById(R.id.transf_sum)).setText(String.valueOf((int) balance + 1));
		// The sum is one more than the truncated balance, so it exceeds it; 120.5 gives 121.
		form.findViewById(R.id.trans_ok_button).performClick();
		// Here the limit is printed by float concatenation with no space before руб, so 120.5
		// appears as 120.5, not in the %.2f form.
		assertEquals("Сумма не может быть больше " + balance + "руб", ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.transf_sum)).setText("15");
		form.findViewById(R.id.trans_ok_button).performClick();
		// After 15 is sent, 120.50 would become 105.50 followed by the Операции header.
		String left = String.format(Locale.ROOT, "Баланс\n%.2f руб.\nОперации\n", balance - 15);
		host.run(15000, () -> host.texts().contains(left));
		texts = host.texts();
		// The new balance must also appear in Utils.formatMoney's form, and the list gains the
		// transfer line with -15 руб.
		assertTrue(texts, texts.contains(left) && texts.contains(Utils.formatMoney(balance - 15) + "\n") && texts.contains("Перевод позывному 1230\n-15 руб."));
		assertEquals("Переведено 15 руб. позывному 1230", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.stubsLog().contains("{d=1229, c=trnsfr, rcn=1230, sum=15}"));
	}

	@Test
	public void bonusesToBill() throws Exception {
		Host host = new Host();
		ops(host, "1231", "Бонусы");
		State before = Host.app().state();
		Host.dialog().findViewById(R.id.bops_bill).performClick();
		Dialog form = Host.dialog();
		((TextView) form.findViewById(R.id.btb_sum)).setText(String.valueOf(before.getBonusBalance() + 1));
		// One bonus more than held is refused by a toast that names the held count.
		form.findViewById(R.id.btb_ok_button).performClick();
		assertEquals("Количество бонусов не должно превышать " + before.getBonusBalance(), ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.btb_sum)).setText("10");
		form.findViewById(R.id.btb_ok_button).performClick();
		// Ten bonuses add 10 to the balance and take 10 from the bonuses: 50.00 and 30 become
		// 60.00 and 20.
		String now = String.format(Locale.ROOT, "Баланс\n%.2f руб.\nОперации\nБонусы\n%d\n", before.getBalance() + 10, before.getBonusBalance() - 10);
		host.run(15000, () -> host.texts().contains(now));
		assertTrue(host.texts(), host.texts().contains(now));
		assertEquals("10 бонусов зачислено на счёт", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.stubsLog().contains("{d=1231, c=btb, sum=10}"));
	}

	@Test
	public void buyPriority() throws Exception {
		Host host = new Host();
		ops(host, "1235", "Бонусы");
		int bonuses = Host.app().state().getBonusBalance();
		Host.dialog().findViewById(R.id.bops_priority).performClick();
		// The purchase first asks for confirmation, which states the priority, 7 days and a price
		// of 100 bonuses.
		host.run(15000, () -> host.texts().contains("Купить?"));
		String texts = host.texts();
		assertTrue(texts, texts.contains("Приоритет: Приоритет в очереди\nДлительность действия (дней): 7\nСтоимость (бонусов): 100\nНачало действия: "));
		Host.dialog().findViewById(R.id.yes_button).performClick();
		// Confirming takes 100 bonuses, and the screen then shows the priority's end date.
		host.run(15000, () -> host.texts().contains("Бонусы\n" + (bonuses - 100) + "\n"));
		texts = host.texts();
		assertTrue(texts, texts.contains("Бонусы\n" + (bonuses - 100) + "\n") && texts.contains("Приоритет\nдо "));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Приоритет куплен до "));
		assertTrue(Host.stubsLog().contains("{d=1235, c=pb}"));
	}

	@Test
	public void bonusesToCargoDriverThenTooFewForPriority() throws Exception {
		Host host = new Host();
		ops(host, "108", "Бонусы");
		int bonuses = Host.app().state().getBonusBalance();
		Host.dialog().findViewById(R.id.bops_driver).performClick();
		Dialog form = Host.dialog();
		((TextView) form.findViewById(R.id.transf_sum)).setText("1");
		// A sum without a recipient call name is refused by a toast.
		form.findViewById(R.id.trans_ok_button).performClick();
		assertEquals("Позывной получателя не указан", ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.transf_call_name)).setText("109");
		form.findViewById(R.id.trans_ok_button).performClick();
		host.run(15000, () -> host.texts().contains("Бонусы\n" + (bonuses - 1) + "\n"));
		assertTrue(host.texts(), host.texts().contains("Перевод бонусов позывному 109\n-1 бонусов"));
		assertTrue(Host.stubsLog().contains("{d=108, c=trnsfrb, rcn=109, sum=1}"));
		// null skips the login and reuses the statistics screen that is still current to reopen
		// the bonus row's operations.
		ops(host, null, "Бонусы");
		Host.dialog().findViewById(R.id.bops_priority).performClick();
		// Earlier toasts in this test keep the latest text non-null while polling waits for the
		// refusal.
		host.run(15000, () -> ShadowToast.getTextOfLatestToast().startsWith("На вашем"));
		assertEquals("На вашем счету недостаточно бонусов для покупки приоритета", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.dialog() == null);
	}

	@Test
	public void payBySavedCard() throws Exception {
		Host host = new Host();
		ops(host, "1201", "Баланс");
		Host.dialog().findViewById(R.id.bops_card).performClick();
		// The card form comes up after a request, so polling waits for a dialog that holds the
		// amount field.
		host.run(15000, () -> Host.dialog() != null && Host.dialog().findViewById(R.id.amount) != null);
		Dialog form = Host.dialog();
		String texts = host.texts();
		// Saved cards are listed masked after the Новая карта option.
		assertTrue(texts, texts.contains("Новая карта\n4111 11** **** 1111, 12/2027\n5555 55** **** 4444, 03/2026\n"));
		form.findViewById(R.id.acq_button_apply).performClick();
		// Applying with no amount is refused by a toast.
		assertEquals("Введена некорректная сумма", ShadowToast.getTextOfLatestToast());
		((RadioButton) ((RadioGroup) form.findViewById(R.id.cards_radioGroup)).getChildAt(2)).performClick();
		((TextView) form.findViewById(R.id.amount)).setText("250.5");
		// The third radio button is selected and a fractional sum is used, and the log check
		// expects card uid bind-1201-b with sum 250.5.
		form.findViewById(R.id.acq_button_apply).performClick();
		AcquiringActivity pay = host.await(AcquiringActivity.class, 15000);
		// The payment screen gets the URL returned for the stacqp request as its rurl extra.
		assertTrue(pay.getIntent().getStringExtra("rurl").endsWith("/acq/pay"));
		assertTrue(Host.stubsLog().contains("{d=1201, c=stacqp, uid=bind-1201-b, sum=250.5} -> rurl="));
	}

	/** Logs the driver in (unless null), opens statistics and taps the operations button of a row. */
	static void ops(Host host, String callName, String header) {
		if (callName != null) {
			host.loginMain(callName).findViewById(R.id.statistics_button).performClick();
		}
		ListView list = host.await(StatisticsActivity.class, 15000).findViewById(R.id.stats_list);
		// A one-element array lets the polling lambda keep the found button, since locals it
		// captures must be effectively final.
		View[] button = new View[1];
		host.run(15000, () -> {
			// Rows are searched only while the list is shown, and the last match wins.
			for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
				if (header.equals(((TextView) list.getChildAt(i).findViewById(R.id.header)).getText().toString())) {
					button[0] = list.getChildAt(i).findViewById(R.id.ops_button);
				}
			}
			// Polling ends only when a matching row's button is visible, so the click cannot hit a
			// hidden view.
			return button[0] != null && button[0].isShown();
		});
		button[0].performClick();
	}
}
