/*
 * Single callback with no arguments, signalling that state has changed.
 */
package org.quavilia.taxi42.passenger2.listeners;

public interface StateListener {
	
	public void stateUpdated();

}
