/*
 * Single no-argument callback signalling that taximeter data has been updated.
 */
package org.quavilia.taxi42.passenger2.listeners;

public interface TaximeterListener {

	public void taximeterUpdated();

}
