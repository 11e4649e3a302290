/*
 * Shows the driver's announcements, fetched from the server each time the screen resumes.
 * showAnnouncements hides the list behind an inline progress message and runs a UserTask. Its
 * processResponse turns the first response into Notification objects, and its success builds a
 * SimpleAdapter that colours read and unread rows differently. Both success and failure restore
 * the list. The task is kept in a field so back can cancel it and so taskStarted and taskFinished
 * can skip the shared waiter dialog for it. routed opens AcceptOrderActivity or OrderActivity when
 * the state calls for it.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.Notification;
import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class AnnouncementsActivity extends StatusableActivity {
	private ListView list = null;
	private UserTask announcementsTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initial settings
		super.onCreate(savedInstanceState);

		if (isFinishing())
			return;
		// view
		setContentView(R.layout.announcements_activity);

		list = (ListView) findViewById(R.id.announcements_list);
	}

	@Override
	public void onBackPressed() {
		// cancel task before back
		if (announcementsTask != null) {
			// Stops an unfinished load so its callbacks do not arrive after the screen is left.
			announcementsTask.cancel();
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFinishing())
			return;

		// show announcements
		showAnnouncements();

	}


	@Override
	public void taskStarted() {
		// When the application's current user task is this screen's own load, the parent's
		// blocking waiter is skipped and the inline progress is used instead. With no task running
		// and the field null, both are null, so the parent is skipped then too.
		if (application().userTask() != announcementsTask)
			super.taskStarted();
	}

	@Override
	public void taskFinished() {
		if (application().userTask() != announcementsTask)
			super.taskFinished();
	}

	@Override
	protected boolean routed() {
		State state = state();
		boolean routed = super.routed();
		Logger.log("routed. state: " + state + ", routed: " + routed);
		if (!routed) {
			// Routing counts as done when an offer is pending or the driver is on an order; this
			// screen is not finished, so it stays beneath the opened one.
			routed = state.isAcceptingOrder() || state.isOnOrder();
			if (state.isAcceptingOrder()) {
				Logger.log("ACCEPTING ORDER. NEED TO SHOW ACCEPT ORDER ACTIVITY");
				startActivity(new Intent(this, AcceptOrderActivity.class));
			} else if (state.isOnOrder()) {
				Logger.log("ON ORDER. NEED TO SHOW ORDER ACTIVITY");
				startActivity(new Intent(this, OrderActivity.class));
			}
		}
		return routed;
	}

	private void showAnnouncements() {
		list.setVisibility(View.GONE);
		showInnerProgress("Загрузка объявлений...");
		announcementsTask = new UserTask(application()) {

			@Override
			protected Object processResponse(int position, String request,
					String response) {
				Object result = null;
				// Only the first request's response is parsed; other positions and null or empty
				// responses give null. A response that Parser.isState recognises gives an empty
				// list instead of parsed items.
				if (position == 0) {
					if (response != null && !"".equals(response)) {
						ArrayList<Notification> announcements = new ArrayList<Notification>();
						if (!Parser.isState(response)) {
							Parser.parseAnnouncements(response, announcements);
						} 
						result = announcements;
					}
				}
				return result;
			}

			@Override
			protected void success(Object[] result) {
				// The field is cleared first, so a later back press does not cancel a task that
				// has already completed.
				AnnouncementsActivity.this.announcementsTask = null;
				State state = AnnouncementsActivity.this.application().state();
				// The list is rebuilt only when the state allows work and result[0] is a List;
				// otherwise the progress is still hidden and the old list shown.
				if (state != null && state.canWork()) {
					if (result != null && result.length > 0
							&& result[0] instanceof List) {
						@SuppressWarnings("unchecked")
						List<Notification> announcements = (List<Notification>) result[0];
						ListView list = (ListView) findViewById(R.id.announcements_list);

						// create list items
						List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
						for (Notification item : announcements) {
							Map<String, String> row = new HashMap<String, String>();
							row.put("sender", item.getFrom());
							row.put("date", Utils.timeToStringDDMMYYYYHHMM(item
									.getCreationDate()));
							row.put("message", item.getMessage());
							// Stored as "1" or "0" because SimpleAdapter rows are string maps; not
							// bound to any view, it is read only in getView to pick colours.
							row.put("read", (item.isProcessed()) ? "1" : "0");
							rows.add(row);
						}

						// set adapter to list
						ListAdapter adapter = new SimpleAdapter(
								AnnouncementsActivity.this, rows,
								R.layout.announcement_list_item, new String[] {
										"sender", "date", "message" },
								new int[] { R.id.ann_sender, R.id.ann_date,
										R.id.ann_message }) {
							@SuppressWarnings("unchecked")
							@Override
							public View getView(int position, View convertView,
									ViewGroup parent) {
								// super.getView binds the three texts; colours are then set on
								// every call because recycled rows keep the colours of their
								// previous item.
								View v = super.getView(position, convertView,
										parent);
								if (v == null)
									return v;
								Map<String, String> props = (Map<String, String>) getItem(position);
								if (props == null || props.isEmpty())
									return v;
								TextView message = (TextView) v.findViewById(R.id.ann_message);
								TextView sender = (TextView) v.findViewById(R.id.ann_sender);
								TextView date = (TextView) v.findViewById(R.id.ann_date);
								if (message != null) {
									message.setTextColor("1".equals(props
											.get("read")) ? Color.parseColor("#999999") : Color.WHITE);
								}
								if (sender != null) {
									sender.setTextColor("1".equals(props
											.get("read")) ? Color.parseColor("#7D5E16") : Color.parseColor("#FEC417"));
								}
								if (date != null) {
									date.setTextColor("1".equals(props
											.get("read")) ? Color.parseColor("#999999") : Color.parseColor("#CCCCCC"));
								}
								return v;
							}
						};
						list.setAdapter(adapter);
					}
				}
				AnnouncementsActivity.this.hideInnerProgress();
				AnnouncementsActivity.this.list.setVisibility(View.VISIBLE);
			}

			@Override
			protected void failure(boolean cancel, Exception e) {
				super.failure(cancel, e);
				// Cancelled and failed loads also clear the field and show the list again, so the
				// list is not left hidden.
				AnnouncementsActivity.this.announcementsTask = null;
				AnnouncementsActivity.this.hideInnerProgress();
				AnnouncementsActivity.this.list.setVisibility(View.VISIBLE);
			}

		};
		announcementsTask.execute(Commander
				.retrieveAnnouncements(application().driver()));
	}

}
