/*
 * Pins how State groups its numeric codes, how it formats them as text, and which fields take part
 * in equality. codes tries every value in CODES and lists the ones the predicate accepts, so any
 * change to a grouping shows up as a changed string.
 */
package org.quavilia.taxi42.passenger2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.Test;

public class StateTest {

	/**
	 * Includes codes that no group except canWork accepts, such as 103, so over-broad groupings
	 * also show up.
	 */
	private static final int[] CODES = { -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 100, 101, 102, 103, 999 };

	private static String codes(Predicate<State> p) {
		StringBuilder out = new StringBuilder();
		for (int code : CODES) {
			if (p.test(new State(code))) {
				// Codes are joined by single spaces, giving strings such as "2 7 14".
				out.append(out.length() > 0 ? " " : "").append(code);
			}
		}
		return out.toString();
	}

	@Test
	public void groupings() {
		assertEquals("2 7 14", codes(State::isFree));
		assertEquals("-1 0 1", codes(State::isOffline));
		assertEquals("4 5 6 11 12 13 15", codes(State::isOnOrder));
		// The two taximeter groupings split isOnOrder exactly: 4 and 5 run without the taximeter,
		// and 6, 11, 12, 13 and 15 run with it.
		assertEquals("6 11 12 13 15", codes(State::isOnOrderWithTaximeter));
		assertEquals("4 5", codes(State::isOnOrderWithoutTaximeter));
		assertEquals("6 11 12", codes(State::isStarted));
		// canExit and canWork overlap on -2, -1, 1, 9 and 10. Codes 0, 8 and 100 to 102 allow exit
		// but not work.
		assertEquals("-2 -1 0 1 8 9 10 100 101 102", codes(State::canExit));
		assertEquals("-2 -1 1 2 3 4 5 6 7 9 10 11 12 13 14 15 103 999", codes(State::canWork));
		assertEquals("8 101", codes(State::isBlocked));
		assertEquals("3", codes(State::isAcceptingOrder));
		assertEquals("15", codes(State::isSit));
		assertEquals("7", codes(State::isPaused));
		assertEquals("999", codes(State::isEmpty));
		assertEquals("-2", codes(State::isExecutingAction));
	}

	@Test
	public void textsLightnessAndEquality() {
		// INIT and NOT_CONNECTED give the same text, as do EMPTY and INTERRUPTED.
		assertEquals("Нет соединения", State.formatState(State.INIT));
		assertEquals("Нет соединения", State.formatState(State.NOT_CONNECTED));
		assertEquals("В пути", State.formatState(State.ON_ORDER_SIT));
		assertEquals("Клиент выходит", State.formatState(State.CLIENT_HURRIED));
		assertEquals("Неопознанное состояние", State.formatState(State.EMPTY));
		assertEquals("Неопознанное состояние", State.formatState(State.INTERRUPTED));
		State a = new State(2), b = new State(2);
		assertTrue(a.isCanEndOrder());
		a.setCallName("1237");
		// Setting a call name makes a state light; a bare state is not.
		assertTrue(a.isLight());
		assertFalse(new State(2).isLight());
		assertNotEquals(a, b);
		b.setCallName("1237");
		// Equal addon arrays held in different objects still compare equal, so equality compares
		// their contents.
		a.setPriceAddons(new int[] { 3 });
		b.setPriceAddons(new int[] { 3 });
		assertEquals(a, b);
		// The new announcements count and the remark each take part in equality.
		b.setNewAnnouncementsCount(1);
		assertNotEquals(a, b);
		b.setNewAnnouncementsCount(0);
		b.setRemark("r");
		assertNotEquals(a, b);
	}
}
