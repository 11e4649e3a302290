/*
 * Classifies driver call names as positive integers: above 1100 is light, 1 to 1100 is cargo, and
 * anything else is invalid.
 */
package org.quavilia.taxi42.common;

public class DriverCallName {

	/**
	 * Non-numeric text is not a valid call name.
	 */
	public static boolean isValid(String callName) {
		try {
			return callName != null && !callName.isEmpty() && Integer.parseInt(callName) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isLight(String callName) {
		// 1100 itself is not light, so it counts as cargo.
		return isValid(callName) && Integer.parseInt(callName) > 1100;
	}

	public static boolean isCargo(String callName) {
		return isValid(callName)&& !isLight(callName);
	}
	
	
}
