package org.quavilia.taxi42.passenger2.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

	@Test
	public void withoutStoredDriverEndsOnLogin() throws Exception {
		Host host = new Host();
		host.launch();
		host.await(LoginActivity.class, 10000);
		assertTrue(host.texts().contains("Войти"));
	}
}
