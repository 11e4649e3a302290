/*
 * Checks what the main methods of Location and of both BufferUtils classes print.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainsTest {

	private interface Main {
		void run() throws Exception;
	}

	/**
	 * Catches System.out as UTF-8 while main runs, puts the old stream back even when main throws,
	 * and returns the text trimmed.
	 */
	private static String out(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8").trim();
	}

	@Test
	public void mainsPrintDistanceAndFormattedZero() throws Exception {
		String distance = out(() -> Location.main(new String[0]));
		assertTrue(distance, distance.startsWith("Distance: "));
		// The first 10 characters are "Distance: "; the rest must parse as about 111.19.
		assertEquals(111.19, Double.parseDouble(distance.substring(10)), 0.01);
		assertEquals("0", out(() -> BufferUtils.main(new String[0])));
		assertEquals("0", out(() -> org.quavilia.taxi42.passenger2.utils.BufferUtils.main(new String[0])));
	}
}
