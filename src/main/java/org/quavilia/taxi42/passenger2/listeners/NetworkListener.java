/*
 * Callback pair for network connection attempts beginning and completing.
 */
package org.quavilia.taxi42.passenger2.listeners;

public interface NetworkListener {
	
	public void networkConnecting();

	public void networkConnected();
	
}
