package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void lightDriverReachesMainScreen() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("1201");
		assertEquals("1201", ((TextView) main.findViewById(R.id.call_name_text)).getText().toString());
		String texts = host.texts();
		assertTrue(texts, texts.contains("1,000.00") && texts.contains("Не на смене"));
		assertTrue(Host.app().state().isLight());
	}

	@Test
	public void wrongPasswordGetsToast() throws Exception {
		Host host = new Host();
		host.login("1202", "wrong");
		host.run(8000, () -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), host.current() instanceof LoginActivity);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("неверно"));
	}
}
