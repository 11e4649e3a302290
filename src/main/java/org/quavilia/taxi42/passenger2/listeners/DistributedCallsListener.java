/*
 * Callback that hands an implementer the updated list of distributed calls.
 */
package org.quavilia.taxi42.passenger2.listeners;

import java.util.List;

import org.quavilia.taxi42.common.DistributedCall;

public interface DistributedCallsListener {
	
	public void distributedCallsUpdated(List<DistributedCall> calls);
	
}
