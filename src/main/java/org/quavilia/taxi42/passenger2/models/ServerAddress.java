package org.quavilia.taxi42.passenger2.models;

public class ServerAddress {

	private String host;
	private int port;

	/**
	 * The JVM setting "taxi42.host", when set, replaces the host; the port is kept.
	 */
	public ServerAddress(String host, int port) {
		this.host = System.getProperty("taxi42.host", host);
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
