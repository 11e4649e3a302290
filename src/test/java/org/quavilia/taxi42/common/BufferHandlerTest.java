/*
 * Checks BufferHandler's frames. stringToBytes puts the UTF-8 text after two leading bytes and
 * before two 0xFF bytes, four bytes more than the text. extractParamsFromBuffer takes whole frames
 * out of a read buffer, one per call, and returns null while no frame is complete.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BufferHandlerTest {

	/**
	 * Copies the parts end to end into a zeroed 64-byte buffer; the unused tail stays zero, and
	 * more than 64 bytes in all would throw.
	 */
	private static byte[] join(byte[]... parts) {
		byte[] all = new byte[64];
		int n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	@Test
	public void framesAndUnframesText() {
		byte[] frame = BufferHandler.stringToBytes("Сумма=5");
		byte[] text = "Сумма=5".getBytes(StandardCharsets.UTF_8);
		assertEquals(text.length + 4, frame.length);
		assertArrayEquals(new byte[] { 0, 0, text[0] }, new byte[] { frame[0], frame[1], frame[2] });
		assertEquals((byte) 0xFF, frame[frame.length - 2]);
		assertEquals((byte) 0xFF, frame[frame.length - 1]);
		assertArrayEquals(text, BufferHandler.extractParamsFromBuffer(frame, frame.length));
	}

	@Test
	public void twoFramesInOneReadComeOutInOrder() {
		// The buffer holds a stray 'x', the 5-byte frame of "a" and the 6-byte frame of "bc", 12
		// bytes in all; the leading 'x' is passed over. Calling again on the same buffer, with 7,
		// yields "bc" rather than "a" again, so each call consumes the frame it returns.
		byte[] buf = join(new byte[] { 'x' }, BufferHandler.stringToBytes("a"), BufferHandler.stringToBytes("bc"));
		assertEquals("a", new String(BufferHandler.extractParamsFromBuffer(buf, 12)));
		assertEquals("bc", new String(BufferHandler.extractParamsFromBuffer(buf, 7)));
	}

	@Test
	public void frameSplitAcrossReadsWaitsForItsEnd() {
		byte[] frame = BufferHandler.stringToBytes("AB");
		byte[] buf = new byte[16];
		System.arraycopy(frame, 0, buf, 0, 4);
		// Four of the frame's six bytes give null, and once its last two arrive the text comes
		// out; text ending in 0xFF 0xFF without the leading bytes is no frame either.
		assertNull(BufferHandler.extractParamsFromBuffer(buf, 4));
		System.arraycopy(frame, 4, buf, 4, 2);
		assertEquals("AB", new String(BufferHandler.extractParamsFromBuffer(buf, 6)));
		assertNull(BufferHandler.extractParamsFromBuffer(new byte[] { 'a', (byte) 0xFF, (byte) 0xFF }, 3));
	}
}
