/*
 * Checks how Location reads a "longitude latitude" string, measures metres between two points, and
 * which sources it refuses.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationTest {

	@Test
	public void parsesLongitudeFirstAndMeasuresMetres() {
		// The string gives longitude first, while the two-number constructor takes latitude first.
		Location a = new Location("86.0870 55.3550", "gps");
		assertEquals(55.3550, a.getLat(), 0);
		assertEquals(86.0870, a.getLon(), 0);
		assertEquals("gps", a.getFrom());
		assertFalse(a.isEmpty());
		assertEquals(111.19, a.getDistance(new Location(55.3560, 86.0870)), 0.01);
		// 0.001° of longitude at latitude 55.355 is 111.19 m times cos 55.355°, about 0.5685, so
		// about 63.2 m.
		assertEquals(63.2, a.getDistance(new Location(55.3550, 86.0880)), 0.05);
		assertEquals(0, a.getDistance(null), 0);
		assertEquals(0, new Location(55.92, 36.83).getDistance(new Location(55.92, 36.83)), 0);
	}

	@Test
	public void badSourcesAreRefusedOrLeftEmpty() {
		// A non-numeric part leaves an empty location with no source, while a double space, a
		// single number, an empty string or null throw instead.
		Location bad = new Location("x 55.1", "gps");
		assertTrue(bad.isEmpty());
		assertNull(bad.getFrom());
		assertTrue(new Location(-1, 0).isEmpty());
		assertFalse(new Location(0, 1).isEmpty());
		assertThrows(IllegalArgumentException.class, () -> new Location("86.0  55.3", "gps"));
		assertThrows(IllegalArgumentException.class, () -> new Location("86.0", "gps"));
		assertThrows(IllegalArgumentException.class, () -> new Location("", "gps"));
		assertThrows(IllegalArgumentException.class, () -> new Location(null, "gps"));
	}
}
