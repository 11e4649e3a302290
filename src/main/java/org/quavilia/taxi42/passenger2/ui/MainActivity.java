/*
 * Main menu for a logged-in driver: onCreate wires buttons that open the orders, places,
 * statistics, settings and announcements screens and send SOS requests through UserTask, reading
 * state() and driver() at tap time. updateState refreshes the announcement badge and the SOS
 * buttons from state. routed sends the driver to the accept-order or order screen when base
 * routing has not already redirected. Back asks for confirmation before stopping the application.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class MainActivity extends StatusableActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class finished the activity during onCreate, the layout and listeners are
		// skipped.
		if (!isFinishing()) {
			setContentView(R.layout.ma_main);

			findViewById(R.id.orders_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							State state = state();
							// Offline drivers get a toast instead of the orders list; the check
							// uses the state at the moment of the tap.
							if (state.isOffline()) {
								Toast.makeText(
										MainActivity.this,
										"Для просмотра заказов необходимо выйти на линию",
										Toast.LENGTH_SHORT).show();
							} else {
								startActivity(new Intent(
										MainActivity.this,
										OrdersActivity.class
										));
							}
						}
					});

			findViewById(R.id.places_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(MainActivity.this,
									PlacesActivity.class));
						}
					});

			final View sos = findViewById(R.id.sos_button);
			final View otherSos = findViewById(R.id.other_sos_button);

			sos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					State state = state();

					// The action follows the state at tap time, so it can differ from a label set
					// at the last updateState.
					if (state.isMy99()) {
						new UserTask(MainActivity.this.application())
								.execute(Commander.cancelSos(driver()));

					} else {
						new UserTask(MainActivity.this.application())
								.execute(Commander.sos(driver()));

					}
				}
			});

			findViewById(R.id.statistics_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(MainActivity.this,
									StatisticsActivity.class));
						}
					});

			findViewById(R.id.settings_button).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(MainActivity.this,
									SettingsActivity.class));
						}
					});

			// One listener is shared by the button and both parts of the badge, so tapping any of
			// them opens the announcements screen.
			View.OnClickListener announcementsClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this,
							AnnouncementsActivity.class));
				}
			};

			findViewById(R.id.announcements_button).setOnClickListener(
					announcementsClickListener);
			findViewById(R.id.announcements_notification_image)
					.setOnClickListener(announcementsClickListener);
			findViewById(R.id.announcements_notification_text)
					.setOnClickListener(announcementsClickListener);

			otherSos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new UserTask(MainActivity.this.application())
							.execute(Commander.retrieveOtherSos(driver()));
				}
			});

			// Both SOS buttons start hidden; updateState shows them to light drivers.
			sos.setVisibility(View.GONE);
			otherSos.setVisibility(View.GONE);

		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs only after confirmation and after stop(false); the cancel
		// button just dismisses the dialog.
		final Dialog dialog = Utils.yesNo(MainActivity.this, "Выход",
				"Выйти из программы?", "Выйти", "Отмена");

		dialog.findViewById(R.id.yes_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						application().stop(false);
						MainActivity.super.onBackPressed();
					}
				});

		dialog.findViewById(R.id.no_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.show();

	}

	@Override
	protected boolean routed() {
		State state = state();
		// Base routing takes precedence; this class redirects only when the base returned false,
		// and then reports true if it started an order screen.
		boolean routed = super.routed();
		Logger.log("routed. state: " + state + ", routed: " + routed);
		if (!routed) {
			routed = state.isAcceptingOrder() || state.isOnOrder();

			// Accepting an order is checked first, so if both flags were set the accept screen is
			// the one started.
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

	@Override
	public void updateState() {
		// After the base update, badge counts above 9 show as "9+" (12 shows 9+, 3 shows 3), and
		// the whole badge hides when the count is 0.
		super.updateState();
		((TextView) findViewById(R.id.announcements_notification_text))
				.setText(state().getNewAnnouncementsCount() > 9 ? "9+"
						: ( String.valueOf(state().getNewAnnouncementsCount())));
		findViewById(R.id.announcements_notification).setVisibility(
				state().getNewAnnouncementsCount() > 0 ? View.VISIBLE
						: View.GONE);
		// The SOS buttons are shown to light drivers, as on the order screen, and the label tells
		// whether a tap sends or cancels the driver's own SOS.
		findViewById(R.id.sos_button).setVisibility(state().isLight() ? View.VISIBLE : View.GONE);
		findViewById(R.id.other_sos_button).setVisibility(state().isLight() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.sos_button)).setText(state().isMy99() ? "Отменить 99" : "99");

	}

}
