/*
 * Runs CommonTask against local sockets to check how it works through its list of server
 * addresses. closedPort gives addresses that refuse connections, a background thread acts as a
 * server that answers a single request, and execute records the task's result or failure. The
 * tests check the parsed State, the TaximeterParams stored on the app, the address index left
 * behind, and that a total failure comes back as ConnectException. The address list and index are
 * static and shared, so restore puts them back after each test.
 */
package org.quavilia.taxi42.passenger2.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.models.ServerAddress;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.models.TaximeterParams;
import org.quavilia.taxi42.passenger2.utils.BufferUtils;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTaskTest {

	/**
	 * Captured when the test instance is built, before any test replaces the list.
	 */
	private final ServerAddress[] saved = CommonTask.addresses;
	private Object[] result;
	private Exception failure;

	@After
	public void restore() {
		CommonTask.addresses = saved;
		CommonTask.addressIndex = 0;
	}

	/**
	 * Binds a free port and closes the socket on return, so nothing listens at the returned
	 * address and connections to it are refused.
	 */
	private static ServerAddress closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return new ServerAddress("127.0.0.1", s.getLocalPort());
		}
	}

	private void execute(String command) {
		new CommonTask(Host.app()) {
			@Override
			protected void success(Object[] r) {
				result = r;
			}

			@Override
			protected void failure(boolean cancelled, Exception error) {
				failure = error;
			}
		}.execute(command);
	}

	@Test
	public void refusedAddressGivesWayToTheNext() throws Exception {
		Host host = new Host();
		ServerSocket live = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread(() -> {
			try (Socket s = live.accept()) {
				InputStream in = s.getInputStream();
				ByteArrayOutputStream req = new ByteArrayOutputStream();
				int b, prev = 0;
				// Reads the request up to a pair of 0xFF bytes; the first 0xFF is written into
				// req, the second is not.
				while ((b = in.read()) >= 0 && !(b == 0xFF && prev == 0xFF)) {
					req.write(b);
					prev = b;
				}
				// Skips the first two bytes and drops the trailing 0xFF, leaving the command text.
				String text = new String(req.toByteArray(), 2, req.size() - 3, StandardCharsets.UTF_8);
				// The reply repeats the request text up to and including its first ']', then adds
				// the state and taximeter pairs.
				byte[] answer = BufferUtils.messageToBytes(text.substring(0, text.indexOf(']') + 1) + "st=2|balance=7.5|server-time=0"
						+ "|tax-start-value=90|tax-free-time=5|tax-stand-max-speed=4|tax-jam-max-speed=9|tax-stand-price-per-min=3"
						+ "|tax-jam-price-per-min=1|tax-move-price-per-km=14|tax-stand-buffer-time=50|tax-jam-buffer-time=6"
						+ "|tax-free-distance=2|per-km-prices=25,20");
				OutputStream out = s.getOutputStream();
				// The reply is sent in two writes, 7 bytes and then the rest, so the client must
				// read a message that arrives in parts.
				out.write(answer, 0, 7);
				out.flush();
				out.write(answer, 7, answer.length - 7);
				out.flush();
			} catch (Exception e) {
			}
		});
		server.start();
		// Two refused addresses come first, so the task must move past both to reach the live
		// server at index 2.
		CommonTask.addresses = new ServerAddress[] { closedPort(), closedPort(), new ServerAddress("127.0.0.1", live.getLocalPort()) };
		CommonTask.addressIndex = 0;
		execute("d=1237|p=p1237|v=1|c=tax-params");
		// Waits up to 20 s of host time for either callback.
		boolean done = host.run(20000, () -> result != null || failure != null);
		live.close();
		assertTrue(done);
		assertNull(failure);
		State state = (State) result[0];
		assertEquals("1237", state.getCallName());
		assertEquals(2, state.getState());
		assertEquals(7.5f, state.getBalance(), 0);
		// After the success, the index is expected back at 0.
		assertEquals(0, CommonTask.addressIndex);
		// The tax- pairs and per-km-prices from the reply end up in the app's TaximeterParams.
		TaximeterParams tax = Host.app().taximeterParams();
		assertEquals(90, tax.getStartValue());
		assertEquals(5, tax.getFreeWaitTime());
		assertEquals(2, tax.getFreeDistance());
		assertEquals(4f, tax.getStandSpeedBorder(), 0);
		assertEquals(9f, tax.getJamSpeedBorder(), 0);
		assertEquals(3f, tax.getStandPriceMin(), 0);
		assertEquals(1f, tax.getJamPriceMin(), 0);
		assertEquals(14f, tax.getKilometerPrice(), 0);
		assertEquals(50, tax.getStandBorderSec());
		assertEquals(6, tax.getJamBufferTimeSec());
		assertEquals("[25.0, 20.0]", tax.getPerKmPrices().toString());
	}

	@Test
	public void everyAddressRefusingFails() throws Exception {
		Host host = new Host();
		CommonTask.addresses = new ServerAddress[] { closedPort(), closedPort() };
		CommonTask.addressIndex = 1;
		execute("d=1237|p=p1237|v=1|c=state");
		assertTrue(host.run(20000, () -> result != null || failure != null));
		// The failure passed on is a ConnectException from the refused connections.
		assertTrue(String.valueOf(failure), failure instanceof ConnectException);
		assertNull(result);
		// After every address fails, the index is expected to stay at its starting value of 1, and
		// no connection info is stored.
		assertEquals(1, CommonTask.addressIndex);
		assertNull(Host.app().connectionInfo());
	}
}
