/*
 * Tests the login screen against the server stubs. It logs in a light driver (1204) and a cargo
 * driver (101) and checks what the app loads for each. It also checks the toasts for an empty call
 * name or password and for wrong or blocked credentials, and the message box shown when no server
 * answers. toast types the credentials, taps login and waits for the toast that answers them. The
 * no-server test swaps CommonTask's static addresses by reflection for the login only.
 */
package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.models.ServerAddress;
import org.quavilia.taxi42.passenger2.tasks.CommonTask;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** Types the credentials on the login screen and waits for the toast that answers them. */
	private String toast(Host host, String callName, String password) {
		LoginActivity login = host.await(LoginActivity.class, 10000);
		// Clearing first means the wait below can only be ended by the toast that this tap causes,
		// not by one from an earlier attempt.
		ShadowToast.reset();
		((TextView) login.findViewById(R.id.login_edit)).setText(callName);
		((TextView) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		host.run(10000, () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void lightDriverReachesMainScreen() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("1204");
		assertEquals("1204", ((TextView) main.findViewById(R.id.call_name_text)).getText().toString());
		String texts = host.texts();
		// The balance is shown with grouping and two decimals, so 1000 appears as 1,000.00.
		assertTrue(texts, texts.contains("1,000.00") && texts.contains("Не на смене"));
		assertTrue(Host.app().state().isLight());
		assertEquals("1204", Host.app().driver().getLogin());
		assertNotNull(Host.app().getOrderPriceAddons());
		assertNotNull(Host.app().getPlaces());
		assertNotNull(Host.app().getRequests());
	}

	@Test
	public void cargoDriverLoadsCargoLists() throws Exception {
		Host host = new Host();
		host.loginMain("101");
		assertTrue(host.texts(), host.texts().contains("2,000.00"));
		assertNotNull(Host.app().getCarTypes());
		assertNotNull(Host.app().getPlaces());
		assertNotNull(Host.app().getCargoTypes());
		assertNotNull(Host.app().getCarClasses());
		// Unlike the light driver, the cargo driver gets car types, cargo types and car classes,
		// and no request list.
		assertNull(Host.app().getRequests());
	}

	@Test
	public void emptyCallNameOrPasswordIsRefused() throws Exception {
		Host host = new Host();
		host.launch();
		assertEquals("Необходимо задать позывной!", toast(host, "", "p1204"));
		assertEquals("Необходимо задать пароль!", toast(host, "1204", ""));
	}

	@Test
	public void wrongAndBlockedCredentialsGetTheirToasts() throws Exception {
		Host host = new Host();
		host.launch();
		// Wrong password and blocked driver each get their own toast, and neither leaves the login
		// screen or sets a driver.
		assertTrue(toast(host, "1202", "wrong").contains("неверно"));
		assertTrue(toast(host, "1250", "p1250").contains("заблокирован"));
		assertTrue(host.current() instanceof LoginActivity);
		assertNull(Host.app().driver());
	}

	@Test
	public void noServerGetsConnectionMessageBox() throws Exception {
		Host host = new Host();
		// The addresses are made once a sandbox, so they are made anew here for an address that no server answers.
		Field field = CommonTask.class.getDeclaredField("addresses");
		field.setAccessible(true);
		Object addresses = field.get(null);
		// setProperty returns the previous value, which is put back as soon as the unanswered
		// ServerAddress is built.
		String host0 = System.setProperty("taxi42.host", "255.255.255.255");
		ServerAddress none = new ServerAddress("none", 55560);
		System.setProperty("taxi42.host", host0);
		// All three entries are the same address, so every address the login tries goes
		// unanswered.
		field.set(null, new ServerAddress[] {none, none, none});
		try {
			host.launch();
			toast(host, "1204", "p1204");
		} finally {
			// The field is static, so it is restored in finally, even if the login throws;
			// otherwise later tests in the same run would keep the unreachable addresses.
			field.set(null, addresses);
		}
		assertTrue(host.texts(), host.texts().contains("Не удалось подключиться к серверу"));
		assertNull(Host.app().driver());
	}
}
