/*
 * Checks TaximeterParams.calculatePrice against a tariff with a base of 100 and 3 free kilometres.
 * Paid kilometres take the per-kilometre list, then 15 per kilometre past it, and standing costs 4
 * per minute. Addon values are added on top.
 */
package org.quavilia.taxi42.passenger2.models;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.quavilia.taxi42.common.OrderPriceAddon;

public class TaximeterParamsTest {

	private static TaximeterParams tariff(String kmPrices) {
		return new TaximeterParams(0, 100, 10, 3, 5, 10, 4, 2, 15, 60, 40, 5, kmPrices);
	}

	@Test
	public void priceFromDistanceStandAndAddons() {
		TaximeterParams p = tariff("20,18");
		// 6.5 km: 3 km are free, then 20 and 18 come from the list and 1.5 km go at 15, so 100 +
		// 38 + 22.5 = 160.5.
		assertEquals(160.5, p.calculatePrice(6.5, 0, null), 1e-6);
		// 90 s of standing adds 6 at 4 per minute, and the two addons add 50 + 30.
		assertEquals(160.5 + 6 + 80, p.calculatePrice(6.5, 90000, Arrays.asList(new OrderPriceAddon(9, "Приоритет", 50, true, false),
				new OrderPriceAddon(1, "Далеко", 30, false, false))), 1e-4);
	}

	@Test
	public void freeKilometresPerKmListAndStandPrice() {
		TaximeterParams p = tariff("20, x,18");
		// An entry that does not parse, here x, takes the fallback price of 15, and spaces around
		// entries are allowed.
		assertEquals(Arrays.asList(20f, 15f, 18f), p.getPerKmPrices());
		assertEquals(100, p.calculatePrice(3, 0, null), 0);
		// Distances at or below the free kilometres, negative ones included, give just the base.
		assertEquals(100, p.calculatePrice(-1, 0, null), 0);
		assertEquals(120, p.calculatePrice(4, 0, null), 1e-6);
		assertEquals(127.5, p.calculatePrice(4.5, 0, null), 1e-6);
		assertEquals(100 + 20 + 15 + 18 * 0.5, p.calculatePrice(5.5, 0, null), 1e-4);
		// 8 km: the list covers km 4 to 6 for 53, and the last 2 km go at 15.
		assertEquals(100 + 53 + 2 * 15, p.calculatePrice(8, 0, null), 1e-4);
		// With no list, every paid kilometre goes at 15, so 5 km gives 100 + 2 × 15.
		assertEquals(130, tariff(null).calculatePrice(5, 0, null), 1e-6);
		TaximeterParams defaults = new TaximeterParams();
		defaults.setPerKmPrices(null);
		assertEquals(130, defaults.calculatePrice(5, 0, null), 1e-6);
		assertEquals(6f, p.getStandPrice(90000), 1e-6);
		assertEquals(4f, new TaximeterParams().getStandPrice(60000), 1e-6);
		// Standing is billed from the first second: 18 s at 4 per minute adds 1.2.
		assertEquals(1.2f, tariff("").calculatePrice(0, 18000, null) - 100, 1e-4);
	}
}
