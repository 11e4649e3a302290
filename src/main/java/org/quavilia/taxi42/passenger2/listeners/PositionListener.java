/*
 * Callback pair signalling a position search started and a position was found.
 */
package org.quavilia.taxi42.passenger2.listeners;

public interface PositionListener {
	
	public void searchingPosition();

	public void positionFound();
	
}
