/*
 * Checks DistributedCall's copy constructor, which fields its equals compares, and the checks it
 * derives from its fields.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.junit.Test;

public class DistributedCallTest {

	@Test
	public void copyKeepsEveryField() throws Exception {
		DistributedCall call = new DistributedCall();
		Field[] fields = DistributedCall.class.getDeclaredFields();
		int n = 1;
		for (Field f : fields) {
			f.setAccessible(true);
			Class<?> t = f.getType();
			f.set(call, t == String.class ? "s" + n : t == boolean.class ? Boolean.TRUE : t == CreditMode.class ? CreditMode.TICKET
					: t == int.class ? (Object) n : t == long.class ? (Object) (long) n : (Object) (double) n);
			n++;
		}
		DistributedCall copy = new DistributedCall(call);
		for (Field f : fields) {
			assertEquals(f.getName(), f.get(call), f.get(copy));
		}
		assertEquals(call, copy);
	}

	private static DistributedCall changed(Consumer<DistributedCall> change) {
		DistributedCall c = new DistributedCall();
		c.setId(5);
		c.setStreet("Весенняя");
		c.setRemark("r");
		change.accept(c);
		return c;
	}

	@Test
	public void equalityLooksAtAddressAndTermsOnly() {
		DistributedCall base = changed(c -> { });
		assertEquals(base, changed(c -> { c.setPrice(300); c.setLat(55.1); c.setDestStreet("Мира"); c.setState(4); c.setDistance(2); }));
		assertNotEquals(base, changed(c -> c.setId(6)));
		assertNotEquals(base, changed(c -> c.setTown("")));
		assertNotEquals(base, changed(c -> c.setHouse("1")));
		assertNotEquals(base, changed(c -> c.setRemark(null)));
		assertNotEquals(base, changed(c -> c.setCreditMode(CreditMode.NO_TICKET)));
		assertNotEquals(base, changed(c -> c.setTax(true)));
		assertNotEquals(base, changed(c -> c.setDt(1)));
		assertNotEquals(base, changed(c -> c.setPlaceId(2)));
		assertNotEquals(base, changed(c -> c.setAutoAccept(true)));
		assertFalse(base.equals(null));
		assertFalse(base.equals("5"));
	}

	@Test
	public void derivedChecks() {
		DistributedCall c = new DistributedCall();
		assertFalse(c.isForeign() || c.hasValidCoordinates() || c.isOnDateTime() || c.hasOverPrice());
		c.addRemark("");
		c.addRemark("a");
		c.addRemark("b");
		assertEquals("ab", c.getRemark());
		c.setTown("Юрга");
		c.setLat(55.1);
		assertTrue(c.isForeign());
		assertFalse(c.hasValidCoordinates());
		c.setLon(86.1);
		c.setDt(1);
		c.setOverprice(1);
		assertTrue(c.hasValidCoordinates() && c.isOnDateTime() && c.hasOverPrice());
	}
}
