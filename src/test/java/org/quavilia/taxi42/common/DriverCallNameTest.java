/*
 * Checks the call-name classes: 1 and 1100 are cargo, 1101 and 1237 are light, and 0, -5, empty
 * text, null and "12a" are refused.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriverCallNameTest {

	@Test
	public void lightAbove1100CargoFrom1() {
		assertTrue(DriverCallName.isLight("1101") && DriverCallName.isLight("1237"));
		assertTrue(DriverCallName.isCargo("1100") && DriverCallName.isCargo("1"));
		assertFalse(DriverCallName.isLight("1100") || DriverCallName.isCargo("1101"));
		assertFalse(DriverCallName.isValid("0") || DriverCallName.isValid("-5") || DriverCallName.isValid("") || DriverCallName.isValid(null));
		assertFalse(DriverCallName.isLight(null) || DriverCallName.isCargo("0"));
		assertFalse(DriverCallName.isValid("12a") || DriverCallName.isLight("12a") || DriverCallName.isCargo("12a"));
	}
}
