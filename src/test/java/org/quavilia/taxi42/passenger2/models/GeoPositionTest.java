/*
 * Checks GeoPosition's distance in kilometres, its staleness by fix age, and its validity and
 * speed flags.
 */
package org.quavilia.taxi42.passenger2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoPositionTest {

	@Test
	public void distanceInKilometresStalenessAndValidity() {
		long now = System.currentTimeMillis();
		GeoPosition a = new GeoPosition(0, 0, 10, now, now - 3000);
		// One degree of longitude on the equator is about 111.19 km, and 0.001 degree of latitude
		// is about 0.1112 km. Identical points give exactly 0.
		assertEquals(111.19, a.getDistance(new GeoPosition(0, 1, 0, 0, 0)), 0.01);
		assertEquals(0.1112, new GeoPosition(55.355, 86.087, 0, 0, 0).getDistance(new GeoPosition(55.356, 86.087, 0, 0, 0)), 0.0001);
		assertEquals(0, new GeoPosition(55.92, 36.83, 0, 0, 0).getDistance(new GeoPosition(55.92, 36.83, 0, 0, 0)), 0);
		// A fix 3 s old is fresh and one 6 s old is stale; a default position counts as stale.
		assertFalse(a.isRotten());
		assertTrue(new GeoPosition(0, 0, 0, now, now - 6000).isRotten());
		assertTrue(new GeoPosition().isRotten());
		assertFalse(a.isInvalid());
		assertTrue(new GeoPosition(Double.NaN, 0, 0, 0, 0).isInvalid() && new GeoPosition(0, 0, Double.NaN, 0, 0).isInvalid());
		// A speed of 0 still counts as a speed; only a negative value marks none.
		assertTrue(a.hasSpeed() && new GeoPosition(0, 0, 0, 0, 0).hasSpeed());
		assertFalse(new GeoPosition(0, 0, -1, 0, 0).hasSpeed());
	}
}
