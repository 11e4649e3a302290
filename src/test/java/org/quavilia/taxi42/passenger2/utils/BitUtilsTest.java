/*
 * Pins BitUtils' numbering: bit 1 is the lowest and bit 64 is the sign bit of a long.
 */
package org.quavilia.taxi42.passenger2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitUtilsTest {

	@Test
	public void bitsCountFromOneAcrossTheWholeLong() {
		// 4 is binary 100, so only bit 3 is set; setting bit 1 gives 5, and setting a bit that is
		// already set changes nothing.
		assertTrue(BitUtils.isBitSet(4, 3));
		assertFalse(BitUtils.isBitSet(4, 2) || BitUtils.isBitSet(4, 4));
		assertEquals(5, BitUtils.setBit(4, 1));
		assertEquals(4, BitUtils.setBit(4, 3));
		assertEquals(1L << 39, BitUtils.setBit(0, 40));
		assertEquals(Long.MIN_VALUE, BitUtils.setBit(0, 64));
		assertTrue(BitUtils.isBitSet(Long.MIN_VALUE, 64));
		assertEquals(0, BitUtils.clearBit(1L << 39, 40));
		// 6 is binary 110, so clearing bit 2 gives 4, while clearing the unset bit 1 of 4 leaves
		// 4.
		assertEquals(4, BitUtils.clearBit(6, 2));
		assertEquals(4, BitUtils.clearBit(4, 1));
	}
}
