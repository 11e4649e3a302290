package org.quavilia.taxi42.passenger2.models;

/**
 * The driver's credentials. The version is not stored (TaxiDriver.SERIALIZER leaves it out).
 */
public class DriverInfo {

	private String login;
	private String password;
	private String version;

	public DriverInfo(String login, String password, String version) {
		this.login = login;
		this.password = password;
		this.version = version;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
