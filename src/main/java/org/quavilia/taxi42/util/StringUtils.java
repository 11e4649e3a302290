package org.quavilia.taxi42.util;

public class StringUtils {

	/**
	 * Null-safe equality: two nulls are equal, a null and a string are not.
	 */
	public static boolean stringsIdent(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
