/*
 * Base activity that re-checks the application state each time it becomes visible, and stays
 * registered as the application's state listener between onResume and onPause. stateUpdated sends
 * the user to login and finishes when the state is missing or cannot work; otherwise it calls the
 * updateState hook that subclasses override. A flag shared by onStart and onResume makes one
 * visible start run the check once, not twice.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.content.Intent;

import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.listeners.StateListener;
import org.quavilia.taxi42.passenger2.models.State;

public class StatefulActivity extends CommonActivity implements StateListener {
	
	/**
	 * Set in onStart so the onResume that follows skips a second check. Cleared on pause and stop,
	 * so a resume after only a pause checks again.
	 */
	private boolean stateUpdateWasProcessedInOnStart = false;
	
	/**
	 * Called only when the state is present and canWork.
	 */
	protected void updateState() {
	}
	
	@Override
	protected void onStart() {
		Logger.log("[StatefulActivity] onStart");
		super.onStart();
		stateUpdateWasProcessedInOnStart = true;
		stateUpdated();
		Logger.log("[StatefulActivity] onStart completed");
	}

	@Override
	protected void onResume() {
		Logger.log("[StatefulActivity] onResume");
		super.onResume();
		if(!stateUpdateWasProcessedInOnStart){
			stateUpdated();
		}
		application().setStateListener(this);
		Logger.log("[StatefulActivity] onResume completed");
	}

	@Override
	protected void onPause() {
		Logger.log("[StatefulActivity] onPause");		
		super.onPause();
		stateUpdateWasProcessedInOnStart = false;
		application().removeStateListener();
		Logger.log("[StatefulActivity] onPause completed");
	}

	@Override
	protected void onStop() {
		Logger.log("[StatefulActivity] onStop");
		super.onStop();
		stateUpdateWasProcessedInOnStart = false;
		Logger.log("[StatefulActivity] onStop completed");
	}

	public void stateUpdated() {
		Logger.log("[StatefulActivity] StateUpdated");
		if (!routed()) {
			updateState();
		}
		Logger.log("[StatefulActivity] StateUpdated completed");
	}

	/**
	 * Returns true after finishing this activity when the state is missing or cannot work. Login
	 * opens only when this activity is the task root; otherwise finishing leaves the activity
	 * beneath it showing.
	 */
	protected boolean routed() {
		Logger.log("[StatefulActivity] Routed");
		State state = application().state();
		if (state == null || !state.canWork()) {
			if (isTaskRoot()) {
				startActivity(new Intent(this, LoginActivity.class));
			}
			finish();
			Logger.log("[StatefulActivity] Routed completed (true)");
			return true;
		}
		Logger.log("[StatefulActivity] Routed completed (false)");
		return false;
	}
	
	protected State state() {
		return application().state();
	}
	

	
}
