/*
 * Callback receiving updated place counts as a string-to-string map.
 */
package org.quavilia.taxi42.passenger2.listeners;

import java.util.Map;

public interface PlacesListener {

	public void placesCountsUpdated(Map<String, String> placesCounts);
	
}
