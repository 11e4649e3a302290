/*
 * Checks how OrderPriceAddonsHelper finds the priority addon (id 9) and the foreign-car addon (id
 * 8) in a list or in an id array.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderPriceAddonsHelperTest {

	@Test
	public void findsPriorityAndForeignCar() {
		// The null entry is passed over, and with two id-9 addons the price of the first one, 50,
		// is returned, not 70.
		List<OrderPriceAddon> addons = Arrays.asList(null, new OrderPriceAddon(8, "Иномарка", 20, false, false),
				new OrderPriceAddon(9, "Приоритет", 50, true, false), new OrderPriceAddon(9, "Второй", 70, true, false));
		assertTrue(OrderPriceAddonsHelper.priorityCarIncluded(addons));
		assertTrue(OrderPriceAddonsHelper.foreignCarIncluded(addons));
		assertEquals(50, OrderPriceAddonsHelper.getPriorityCarAddonPrice(addons));
		List<OrderPriceAddon> other = Arrays.asList(new OrderPriceAddon(100, "Иномарка", 20, false, false),
				new OrderPriceAddon(1, "Далеко", 30, false, false));
		// An addon named like the foreign car but with id 100 is not found, so the ids decide and
		// the names do not.
		assertFalse(OrderPriceAddonsHelper.foreignCarIncluded(other) || OrderPriceAddonsHelper.priorityCarIncluded(other));
		assertEquals(0, OrderPriceAddonsHelper.getPriorityCarAddonPrice(other));
		// A null list or null array gives false and a price of 0 rather than throwing.
		assertFalse(OrderPriceAddonsHelper.priorityCarIncluded((List<OrderPriceAddon>) null));
		assertEquals(0, OrderPriceAddonsHelper.getPriorityCarAddonPrice(null));
		assertTrue(OrderPriceAddonsHelper.priorityCarIncluded(new int[] { 1, 9 }));
		assertFalse(OrderPriceAddonsHelper.priorityCarIncluded(new int[] { 1, 8 }) || OrderPriceAddonsHelper.priorityCarIncluded(new int[0])
				|| OrderPriceAddonsHelper.priorityCarIncluded((int[]) null));
	}
}
