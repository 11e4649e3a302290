/*
 * Fixed success and failure return addresses for card acquiring, shared as constants.
 */
package org.quavilia.taxi42.common;

public interface AcquiringConstants {

	public static final String SUCCESS_URL = "http://acquiring-host.example/driver-acquiring/success";
	public static final String FAILURE_URL = "http://acquiring-host.example/driver-acquiring/failure";
	
}
