/*
 * Checks BufferUtils' framing, which puts two zero bytes before the text and two 0xFF bytes after
 * it. extractMessage on a ByteBuffer in put mode returns one whole frame and moves the rest to the
 * front. It returns null while a frame is incomplete, and after consuming an empty frame it throws
 * IllegalStateException. The byte-array form returns the frame's length, writes the text into the
 * given builder, and shifts the remaining bytes forward.
 */
package org.quavilia.taxi42.passenger2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BufferUtilsTest {

	@Test
	public void framesAndUnframesText() throws Exception {
		byte[] frame = BufferUtils.messageToBytes("A");
		assertArrayEquals(new byte[] { 0, 0, 0x41, (byte) 0xFF, (byte) 0xFF }, frame);
		ByteBuffer buffer = ByteBuffer.allocate(64);
		buffer.put(BufferUtils.messageToBytes("[1-2]st=2|pl=Центр"));
		assertEquals("[1-2]st=2|pl=Центр", BufferUtils.extractMessage(buffer));
		// Position 0 shows that the whole frame was consumed and the buffer stays ready for
		// further puts.
		assertEquals(0, buffer.position());
	}

	@Test
	public void frameSplitAcrossReads() throws Exception {
		byte[] frame = BufferUtils.messageToBytes("Привет");
		ByteBuffer buffer = ByteBuffer.allocate(64);
		buffer.put(frame, 0, 3);
		// Three bytes are not a whole frame, and neither is everything but the last byte; the
		// partial bytes stay, leaving position at length minus 1.
		assertNull(BufferUtils.extractMessage(buffer));
		buffer.put(frame, 3, frame.length - 4);
		assertNull(BufferUtils.extractMessage(buffer));
		assertEquals(frame.length - 1, buffer.position());
		buffer.put(frame, frame.length - 1, 1);
		assertEquals("Привет", BufferUtils.extractMessage(buffer));
	}

	@Test
	public void twoFramesInOneReadAndAnEmptyOne() throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(64);
		buffer.put(BufferUtils.messageToBytes("a")).put(new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF }).put(BufferUtils.messageToBytes("bc"));
		assertEquals("a", BufferUtils.extractMessage(buffer));
		// The empty frame throws, yet the next call returns bc, so that frame was dropped before
		// the exception.
		assertThrows(IllegalStateException.class, () -> BufferUtils.extractMessage(buffer));
		assertEquals("bc", BufferUtils.extractMessage(buffer));
		assertNull(BufferUtils.extractMessage(buffer));
		assertEquals(0, buffer.position());
	}

	@Test
	public void byteArrayFormConsumesFrameAndShiftsTheRest() {
		byte[] a = BufferUtils.messageToBytes("a"), bc = BufferUtils.messageToBytes("bc");
		// 11 bytes hold the 5-byte a frame followed by the 6-byte bc frame.
		byte[] buf = new byte[11];
		System.arraycopy(a, 0, buf, 0, 5);
		System.arraycopy(bc, 0, buf, 5, 6);
		StringBuilder command = new StringBuilder();
		assertEquals(5, BufferUtils.extractMessage(buf, command));
		assertEquals("a", command.toString());
		// command then holds bc, not abc, so each call replaces its contents.
		assertEquals(6, BufferUtils.extractMessage(buf, command));
		assertEquals("bc", command.toString());
		// Once both frames are taken the array is all zeros, so the bytes freed by shifting are
		// cleared.
		assertArrayEquals(new byte[11], buf);
		// With no frame left, the call returns 0 and leaves command empty.
		assertEquals(0, BufferUtils.extractMessage(buf, command));
		assertEquals("", command.toString());
	}
}
