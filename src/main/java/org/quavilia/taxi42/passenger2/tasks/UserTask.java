/*
 * Runs a user-initiated CommonTask and keeps the application informed. It registers itself with
 * the application when constructed and fires started and finished events around the run. When
 * autoState is on, a State in the first result becomes the application's state, and any message in
 * it triggers a vibration and a toast. Failures other than cancellation trigger a connection-lost
 * notification.
 */
package org.quavilia.taxi42.passenger2.tasks;

import android.widget.Toast;

import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.models.State;

public class UserTask extends CommonTask {
		
	/**
	 * When false, success leaves the application's state unchanged; the one-argument constructor
	 * sets it to true.
	 */
	private boolean autoState = false;
	
	protected State state = null;	
	
	public UserTask(TaxiDriver application, boolean autoState) {
		super(application);
		this.application.userTask(this);
		this.autoState = autoState;
	}
	
	public UserTask(TaxiDriver application) {
		this(application, true);
	}	

	@Override
	protected void onPreExecute() {
		this.application.fireUserTaskStarted();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Object[] o) {		
		this.application.fireUserTaskFinished();
		super.onPostExecute(o);
	}

	@Override
	public void cancel() {
		this.application.fireUserTaskFinished();
		// Finished is fired here because onPostExecute does not run for a cancelled task;
		// cancel(true) interrupts the worker, so sendRequest's interrupt check ends its retries.
		super.cancel(true);
	}

	@Override
	protected void success(Object[] result) {
		super.success(result);
		
		// Only the first result is used, and only when it is a State.
		if (this.autoState && (result != null) && (result.length > 0) && (result[0] != null) && (result[0] instanceof State) ) {
			this.state = (State)result[0];
			if ((this.state.getMessage() != null) && !"".equals(this.state.getMessage())) {
				application.vibrate(new long[]{0, 100, 100, 100}, -1);				
				Toast.makeText(this.application, this.state.getMessage(), Toast.LENGTH_LONG).show();
			}
			this.application.setState(this.state);
		} 
	}
	

	@Override
	protected void failure(boolean cancelled, Exception error) {		
		super.failure(cancelled, error);
		
		// Cancelled tasks end silently, without the notification or toast.
		if (!cancelled) {
			this.application.connectionLostNotification();	
			Toast.makeText(this.application, "Не удалось выполнить операцию. Попробуйте позже...", Toast.LENGTH_LONG).show();
		}		
	}	
}
