/*
 * Base activity that starts the application object, keeps the screen on while visible when the
 * application asks for it, and registers as the listener for the application's user tasks. While a
 * user task runs, a modal ProgressDialog is shown, and pressing back on it cancels that task.
 * onResume and onPause bracket the visible period: they send foreground and background notices,
 * register and remove the listener, and bring the waiter in line through taskStarted and
 * taskFinished.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.listeners.TaskListener;
import org.quavilia.taxi42.passenger2.models.DriverInfo;
import org.quavilia.taxi42.passenger2.tasks.CommonTask;

public class CommonActivity extends Activity implements TaskListener {
	private ProgressDialog waiter = null;
	private View container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.log("[CommonActivity] OnCreate");
		super.onCreate(savedInstanceState);

		// volume keys control the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		application().start();

		Logger.log("[CommonActivity] OnCreate completed");
	}

	public void showWaiter() {
		Logger.log("[CommonActivity] ShowWaiter");
		// Any earlier dialog is dismissed first, so at most one waiter is on screen.
		hideWaiter();
		waiter = new ProgressDialog(this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				CommonTask userTask = application().userTask();
				if (userTask != null) {
					userTask.cancel();
				}
			}
		};
		waiter.setCanceledOnTouchOutside(false);
		waiter.setMessage("Пожалуйста, подождите...");
		waiter.show();
		Logger.log("[CommonActivity] ShowWaiter comleted");
	}

	public void hideWaiter() {
		Logger.log("[CommonActivity] HideWaiter");
		if (waiter != null) {
			if (waiter.isShowing())
				waiter.dismiss();
			waiter = null;
		}
		Logger.log("[CommonActivity] HideWaiter completed");
	}

	protected TaxiDriver application() {
		return (TaxiDriver) getApplication();
	}

	@Override
	protected void onResume() {
		Logger.log("[CommonActivity] OnResume");
		super.onResume();
		// Looked up lazily and retried on each resume while null; layouts without R.id.container
		// skip the keep-screen-on setting.
		if(container == null) {
			container = findViewById(R.id.container);
		}
		if(container != null) {
			container.setKeepScreenOn(application().screenOn());
		}
		application().bringToForeground();
		application().setUserTaskListener(this);
		// Calling taskStarted here shows the waiter for a task that began while this activity was
		// not listening.
		taskStarted();
		Logger.log("[CommonActivity] OnResume completed");
	}

	@Override
	protected void onPause() {
		Logger.log("[CommonActivity] OnPause");
		super.onPause();
		if(container != null) {
			container.setKeepScreenOn(false);
		}
		application().sendToBackground();
		application().removeUserTaskListener();
		// After the listener is removed no task callbacks arrive, so the waiter is dismissed here
		// if a user task is still running.
		taskFinished();
		Logger.log("[CommonActivity] OnPause completed");
	}

	@Override
	public void taskStarted() {
		Logger.log("[CommonActivity] TaskStarted");
		if (application().inUserTask()) {
			showWaiter();
		}
		Logger.log("[CommonActivity] TaskStarted completed");
	}

	@Override
	public void taskFinished() {
		Logger.log("[CommonActivity] TaskFinished");
		// The dialog is dismissed only when application().inUserTask() still returns true at the
		// moment of this call.
		if (application().inUserTask()) {
			hideWaiter();
		}
		Logger.log("[CommonActivity] TaskFinished completed");
	}

	protected DriverInfo driver() {
		return application().driver();
	}

}
