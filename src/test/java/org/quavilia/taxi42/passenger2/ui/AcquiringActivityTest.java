/*
 * Tops up the balance by card and checks what happens when the payment page is left unpaid.
 * StatisticsActivityTest.ops opens the balance operations, the card row opens the amount form, and
 * applying 100 starts AcquiringActivity. Browser.open then runs its web view's page against the
 * stubs' acquiring endpoints. The app falls back to statistics with the failure toast, and the
 * stubs log must show the payment start and the POST to /acq/pay.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Browser;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.Posting.class)
public class AcquiringActivityTest {

	@Test
	public void unpaidPageClosesWithFailureToast() throws Exception {
		Host host = new Host();
		StatisticsActivityTest.ops(host, "1233", "Баланс");
		Host.dialog().findViewById(R.id.bops_card).performClick();
		// The amount form comes up only after a load, so the wait is for a dialog that has the
		// amount field, not just any dialog.
		host.run(15000, () -> Host.dialog() != null && Host.dialog().findViewById(R.id.amount) != null);
		assertTrue(host.texts().endsWith("Карта:\nНовая карта\nОплатить\nОтмена\n"));
		((TextView) Host.dialog().findViewById(R.id.amount)).setText("100");
		Host.dialog().findViewById(R.id.acq_button_apply).performClick();
		AcquiringActivity pay = host.await(AcquiringActivity.class, 15000);
		assertTrue(host.texts().contains("Пожалуйста, подождите..."));
		Browser.open(pay.findViewById(R.id.acq_webView));
		host.await(StatisticsActivity.class, 15000);
		assertEquals("Выполнение операции прервано или завершено с ошибкой", ShadowToast.getTextOfLatestToast());
		String log = Host.stubsLog();
		// The typed 100 reaches the server as a decimal, sum=100.0.
		assertTrue(log.contains("{d=1233, c=stacqp, sum=100.0}"));
		// The MD value is matched as pay-, digits and the call name; the redirect status 302 is
		// part of the logged line.
		assertTrue(log, log.matches("(?s).*http POST /acq/pay MD=pay-\\d+-1233 PaReq=\\S+ TermUrl=http://127.0.0.1:8080/acq/term -> 302.*"));
	}
}
