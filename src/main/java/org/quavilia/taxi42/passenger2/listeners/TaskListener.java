/*
 * Callback pair marking the start and finish of a task.
 */
package org.quavilia.taxi42.passenger2.listeners;

public interface TaskListener {

	public void taskStarted();
	
	public void taskFinished();
	
}
