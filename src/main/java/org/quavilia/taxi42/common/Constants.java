/*
 * Separators for the name=value text format, nested one level through the sub-parameter pair, plus
 * login, password and version keys.
 */
package org.quavilia.taxi42.common;

public interface Constants {

	/**
	 * EMPTY is a single dot, not an empty string.
	 */
	public static final String EMPTY = ".";

	public static final String PARAM_SEPARATOR = "|";
	public static final String PARAM_NAME_VALUE_SEPARATOR = "=";
	public static final String SUB_PARAM_SEPARATOR = "#";
	public static final String SUB_PARAM_NAME_VALUE_SEPARATOR = "$";

	public static final String PARAM_LOGIN = "d";
	public static final String PARAM_PASSWORD = "p";
	public static final String PARAM_VERSION = "v";

	
}
