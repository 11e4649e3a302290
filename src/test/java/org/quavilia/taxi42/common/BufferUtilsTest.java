/*
 * Checks BufferUtils' frames: extractMessage puts the text of the first whole frame in a buffer
 * into a StringBuffer and returns the bytes it took, or 0 with an emptied StringBuffer when no
 * frame is complete.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferUtilsTest {

	@Test
	public void messageRoundTrips() {
		StringBuffer command = new StringBuffer();
		byte[] frame = BufferUtils.messageToBytes("Привет");
		assertEquals(frame.length, BufferUtils.extractMessage(frame, command));
		assertEquals("Привет", command.toString());
	}

	@Test
	public void twoFramesInOneReadThenAnIncompleteOne() {
		byte[] a = BufferUtils.messageToBytes("a"), bc = BufferUtils.messageToBytes("bc");
		byte[] buf = new byte[32];
		System.arraycopy(a, 0, buf, 0, 5);
		System.arraycopy(bc, 0, buf, 5, 6);
		System.arraycopy(a, 0, buf, 11, 3);
		StringBuffer command = new StringBuffer();
		assertEquals(5, BufferUtils.extractMessage(buf, command));
		assertEquals("a", command.toString());
		assertEquals(6, BufferUtils.extractMessage(buf, command));
		assertEquals("bc", command.toString());
		assertEquals(0, BufferUtils.extractMessage(buf, command));
		assertEquals("", command.toString());
		// The three bytes of the partial "a" frame now lie at the start of buf, so its last two
		// bytes, both 0xFF, belong at 3 and 4. One alone still gives 0; both give the 5-byte
		// frame.
		buf[3] = (byte) 0xFF;
		assertEquals(0, BufferUtils.extractMessage(buf, command));
		buf[4] = (byte) 0xFF;
		assertEquals(5, BufferUtils.extractMessage(buf, command));
		assertEquals("a", command.toString());
	}
}
