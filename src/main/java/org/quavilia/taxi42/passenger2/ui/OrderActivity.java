/*
 * Shows one taxi order to the driver across four tabs (order details, arrival timer, taximeter,
 * actions) and turns driver taps into Commander commands run through UserTask. Each state update
 * rebuilds the action buttons from the current State. Which buttons appear, and what they send,
 * depends on the order state, isLight(), the recommended price and the taximeter's paused and
 * manual-standing flags. While the activity is resumed and the order isLight(), the taximeter view
 * is refreshed both from taximeter callbacks and from a one-second Runnable that reposts itself. A
 * thirty-second wait gates the extra end-order button in the CLIENT_HURRIED state, and its start
 * time survives recreation through the saved instance state.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.listeners.TaximeterListener;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class OrderActivity extends StatusableActivity implements
		TaximeterListener {

	private static final int MASKABLE_COMMAND_PROBLEM = 1;

	private static final int MASKABLE_COMMAND_NEED_RUSH = 2;

	private static final int MASKABLE_COMMAND_REJECT_ORDER = 4;

	/**
	 * Tab positions are fixed by the addTab order in onCreate: index 0 is order info, 1 the timer,
	 * 2 the taximeter and 3 the actions. The string tags "1", "4", "2", "3" are not these indices,
	 * and setCurrentTab and getChildTabViewAt both use positions.
	 */
	private TabHost host;

	/**
	 * Emptied and refilled on every internalUpdateState. A view added here from elsewhere, such as
	 * the delayed end-order button, lasts only until the next rebuild unless that method adds it
	 * again.
	 */
	private LinearLayout actions;

	/**
	 * Shown alternately: showBonusedTaximeter and hideBonusedTaximeter always set one GONE and the
	 * other VISIBLE, and onSaveInstanceState records which one is visible.
	 */
	private View taximeterLayout;
	private View taximeterBonusLayout;

	/**
	 * All three show the price floored to a whole number. The third subtracts the order's bonuses
	 * first, so a price of 253.7 with 50 bonuses shows 203.
	 */
	private TextView taximeterPrice;
	private TextView taximeterPrice2;
	private TextView taximeterPrice3;

	private TextView timerText, timerTextLabel;

	private TextView bonuses;

	private TextView speedText;
	private TextView standText;

	private TextView distanceText;

	private TextView orderFromText;

	private TextView orderToText;

	private TextView remark;

	/**
	 * Reset to null at the start of every internalUpdateState and assigned again only in the
	 * CLIENT_NOT_AVAILABLE and ON_ORDER_SIT branches.
	 */
	private Button endOrderButton = null;

	/**
	 * Null until the thirty-second wait after a client-call request has passed. Once set it stays
	 * set, and each rebuild in the CLIENT_HURRIED state adds it for isLight() orders.
	 */
	private Button endOrderProblemButton = null;

	/**
	 * Built in onCreate with the pattern "#.##" and a comma separator, so a distance of 3.456
	 * shows as "3,46" and 5.0 shows as "5".
	 */
	private NumberFormat nf;

	private TextView orderPriceText;

	private TextView stateText;

	private View addrToGroup;

	/**
	 * Tab index kept across onPause and onResume and through saved state; onResume reselects it.
	 */
	private int currentTab = 0;

	private Button sos;

	private TextView cargo;
	private TextView car;

	private View cargoGroup;
	private View carGroup;

	private TextView bonusesMark;

	/**
	 * Used by the one-second updater and by the problem-button delay in callClientButton. Inside
	 * onCreate a local Handler of the same name shadows it, so the SOS taps and the restored
	 * problem-button delay are posted on that other Handler.
	 */
	private Handler handler = new Handler();

	/**
	 * Wall-clock milliseconds at which the thirty-second problem-button wait began. A value of 0
	 * means the wait has not started; both the start condition in callClientButton and the restore
	 * in onCreate test for this.
	 */
	private long problemButtonTime = 0;

	/**
	 * Runs when the wait ends. It creates and adds the button only if none exists yet and the
	 * order is still CLIENT_HURRIED, so a state change during the wait leaves nothing behind.
	 */
	private Runnable problemEndButtonEnabler = new Runnable() {

		@Override
		public void run() {
			if (endOrderProblemButton == null) {
				State state = state();
				if (state.getState() == State.CLIENT_HURRIED) {
					endOrderProblemButton = endOrderProblemButton();
					actions.addView(endOrderProblemButton);
				}
			}
		}
	};

	/**
	 * Reposts itself every 1000 ms so the taximeter and timer text keep moving without a taximeter
	 * callback. onResume removes any queued copy before posting, and onPause removes it, so at
	 * most one copy is queued.
	 */
	private Runnable secondUpdater = new Runnable() {

		@Override
		public void run() {
			taximeterUpdated();
			handler.postDelayed(this, 1000);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ma_order);
		// Forces a comma as the decimal separator whatever the device locale is; nf is used only
		// for the distance.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		nf = new DecimalFormat("#.##", dfs);
		hideHeader();
		showFooter();

		actions = (LinearLayout) findViewById(R.id.action_buttons);

		host = (TabHost) findViewById(R.id.tabhost_order);
		host.setup();
		host.addTab(host.newTabSpec("1")
				.setIndicator(Utils.makeTab(this, "Заказ"))
				.setContent(R.id.order_info_tab));
		host.addTab(host.newTabSpec("4")
				.setIndicator(Utils.makeTab(this, "Таймер"))
				.setContent(R.id.timer_tab));
		host.addTab(host.newTabSpec("2")
				.setIndicator(Utils.makeTab(this, "Таксометр"))
				.setContent(R.id.taximeter_tab));
		host.addTab(host.newTabSpec("3")
				.setIndicator(Utils.makeTab(this, "Действия"))
				.setContent(R.id.actions_tab));

		taximeterPrice = (TextView) findViewById(R.id.taximeter_price_text);
		taximeterPrice2 = (TextView) findViewById(R.id.taximeter_price_text2);
		taximeterPrice3 = (TextView) findViewById(R.id.taximeter_price_text3);
		bonuses = (TextView) findViewById(R.id.bonuses_text);
		timerText = (TextView) findViewById(R.id.text_timer_text);
		timerTextLabel = (TextView) findViewById(R.id.text_timer_label);
		standText = (TextView) findViewById(R.id.stand_text);
		distanceText = (TextView) findViewById(R.id.distance_text);
		speedText = (TextView) findViewById(R.id.speed_text);

		// A long press on the price starts the switch from fixed price to taximeter pricing. That
		// switch asks for confirmation only when there is a recommended price and the client is
		// seated.
		taximeterPrice.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				switchToTaximeter();
				return true;
			}
		});

		State state = state();

		// For isLight() orders a short tap on the price opens the price add-on dialog; other
		// orders get no tap handler here.
		if (state.isLight()) {
			taximeterPrice.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showPriceAddons();
				}
			});
		}

		taximeterLayout = findViewById(R.id.taximeter_layout);
		taximeterBonusLayout = findViewById(R.id.taximeter_bonus_layout);
		orderFromText = (TextView) findViewById(R.id.order_from_text);
		orderToText = (TextView) findViewById(R.id.order_to_text);
		addrToGroup = findViewById(R.id.addr_to_group);
		remark = (TextView) findViewById(R.id.order_comment_text);
		orderPriceText = (TextView) findViewById(R.id.order_price_text);
		bonusesMark = (TextView) findViewById(R.id.bonus_mark);

		stateText = (TextView) findViewById(R.id.order_state_text);
		sos = (Button) findViewById(R.id.sos_button);
		// Holds one marker per recent tap, and clicksCleaner empties it 500 ms after the latest
		// tap. Taps at 0 ms and 300 ms reach size two and send; taps at 0 ms and 600 ms do not,
		// because the list was cleared at 500 ms.
		final List<Object> clicks = new ArrayList<Object>();
		final Runnable clicksCleaner = new Runnable() {
			@Override
			public void run() {
				clicks.clear();
			}
		};
		final Handler handler = new Handler();
		findViewById(R.id.sos_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						State state = state();
						// When isMy99() is already true, a single tap sends the cancel command
						// with no double-tap check.
						if (!state.isMy99()) {
							// SOS is sent only after two taps within 500 ms
							clicks.add(new Object());
							handler.removeCallbacks(clicksCleaner);
							handler.postDelayed(clicksCleaner, 500);
							if (clicks.size() >= 2) {
								// Cancels the pending clear and empties the list, so a third quick
								// tap counts from one again instead of sending a second SOS.
								handler.removeCallbacks(clicksCleaner); 
								clicks.clear();
								new UserTask(application())
										.execute(Commander.sos(application()
												.driver()));
							}
						} else {
							new UserTask(application()).execute(Commander
									.cancelSos(application().driver()));
						}

					}
				});

		// The order info block opens MapActivity only for isLight() orders.
		if (state.isLight()) {
			findViewById(R.id.o_order_info).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(OrderActivity.this,
											MapActivity.class));
						}
					});
		}

		// Restores the tab index, which taximeter layout was visible, and the state of the
		// problem-button wait.
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt("current_tab", 0);
			if (savedInstanceState.getBoolean("tb_visible", false)) {
				showBonusedTaximeter();
			} else {
				hideBonusedTaximeter();
			}
			problemButtonTime = savedInstanceState.getLong("problemtime", 0);
			// If under 30 s has passed, the enabler is scheduled for the rest of the wait: 12000
			// ms elapsed gives an 18000 ms delay. Otherwise the button is created at once but not
			// added; internalUpdateState adds it in the CLIENT_HURRIED case.
			if (problemButtonTime > 0) {
				long delta = System.currentTimeMillis() - problemButtonTime;
				if (delta < 30000) {
					handler.removeCallbacks(problemEndButtonEnabler);
					handler.postDelayed(problemEndButtonEnabler, 30000 - delta);
				} else {
					endOrderProblemButton = endOrderProblemButton();
				}
			}
		}

		cargoGroup = findViewById(R.id.cargo_group);
		cargo = (TextView) findViewById(R.id.cargo_text);
		carGroup = findViewById(R.id.car_group);
		car = (TextView) findViewById(R.id.car_text);
		// The cargo and car rows are filled only when isLight() is false, so they are hidden for
		// isLight() orders.
		cargoGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);
		carGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);

		// The timer tab, the taximeter tab and the SOS button are shown only for isLight() orders.
		// internalUpdateState later narrows the two tabs to one according to the order state.
		host.getTabWidget().getChildTabViewAt(1)
				.setVisibility(state.isLight() ? View.VISIBLE : View.GONE);
		host.getTabWidget().getChildTabViewAt(2)
				.setVisibility(state.isLight() ? View.VISIBLE : View.GONE);
		sos.setVisibility(state.isLight() ? View.VISIBLE : View.GONE);

	}

	/**
	 * Acts only when there is a recommended price and the client is seated; otherwise nothing is
	 * shown or sent. After confirmation it sends resetFixedPrice, and on success it shows the
	 * taximeter tab at index 2.
	 */
	private void switchToTaximeter() {
		application().taximeter();
		State state = state();
		if (state.getRecommendedPrice() > 0 && state.isSit()) {
			final Dialog dialog = Utils.yesNo(
					this,
					"Сброс фиксированной стоимости",
					"Подтвердите переход на расчет стоимости по таксометру (клиенту будет отправлено SMS-уведомление)",
					"Подтверждаю", "Отмена");
			dialog.findViewById(R.id.yes_button).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							new UserTask(application()) {
								@Override
								protected void success(Object[] result) {
									super.success(result);
									host.setCurrentTab(2);
								};
							}.execute(Commander.resetFixedPrice(application()
									.driver()));
						}
					});
			dialog.findViewById(R.id.no_button).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

	/**
	 * Every action button in this class shares the same background, full-width layout, 2/16
	 * margins and text size 16, and differs only in label and click handler.
	 */
	private Button callClientButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Соединить с клиентом");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = Utils.yesNo(
						OrderActivity.this,
						"Звонок клиенту",
						"Подтвердите запрос на соединение с клиентом",
						"Да", "Нет");
				dialog.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								State state = state();
								new UserTask(application())
										.execute(Commander
												.addDriverClientRequest(application()
														.driver()));
								// Starts the thirty-second wait only once. It is skipped when the
								// problem button already exists or problemButtonTime is already
								// set, so repeated call requests do not push the deadline back.
								if (state.isLight()
										&& state.getState() == State.CLIENT_HURRIED
										&& endOrderProblemButton == null
										&& problemButtonTime == 0) {
									problemButtonTime = System
											.currentTimeMillis();
									handler.removeCallbacks(problemEndButtonEnabler);
									handler.postDelayed(
											problemEndButtonEnabler, 30000);
								}
							}
						});
				dialog.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
		return result;
	}

	/**
	 * Confirms arrival and sends setOrderState(1, ...). On success it returns to the order tab
	 * when the State read at confirmation reports ON_ORDER_READY.
	 */
	private Button readyButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Подъехал");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = Utils.yesNo(
						OrderActivity.this,
						"Прибытие",
						"Подтвердите прибытие на место",
						"Да", "Нет");
				dialog.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								final State state = state();
								new UserTask(application()) {
									@Override
									protected void success(Object[] result) {
										super.success(result);
										if (state.getState() == State.ON_ORDER_READY) {
											host.setCurrentTab(0);
										}
									}
								}.execute(Commander.setOrderState(1,
										application().driver()));
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
		return result;
	}

	/**
	 * Seating confirmation: isLight() orders send state code 7 and others send 5. After success,
	 * isLight() orders whose State reports seated switch to the taximeter tab.
	 */
	private Button sitButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Посадка");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = Utils.yesNo(
						OrderActivity.this,
						"Посадка",
						"Подтвердите посадку",
						"Да", "Нет");
				dialog.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								final State state = state();
								new UserTask(application()) {
									@Override
									protected void success(Object[] result) {
										super.success(result);
										if (state.isSit() && state.isLight()) {
											host.setCurrentTab(2);
										}
									}
								}.execute(
										state().isLight() ?
										Commander.setOrderState(7,
										application().driver()) :
										Commander.setOrderState(5,
										application().driver()));
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
		return result;
	}

	/**
	 * After confirmation it calls reset() on the application's taximeter directly, sending no
	 * command, and then shows the taximeter tab.
	 */
	private Button resetTaximeterButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Сбросить таксометр");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = Utils.yesNo(
						OrderActivity.this,
						"Сброс таксометра",
						"Сбросить таксометр?",
						"Да", "Нет");
				dialog.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								application().taximeter().reset();
								host.setCurrentTab(2);
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
		return result;
	}

	/**
	 * The label reflects manualStanding() when the button is built, so a rebuild always shows the
	 * current mode.
	 */
	private Button manualStandButton() {
		final TaxiDriver.Taximeter taximeter = taximeter();
		final Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText(taximeter.manualStanding() ? "Завершить простой"
				: "Начать простой");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TaxiDriver.Taximeter taximeter = taximeter();
				// Label and manual standing are switched together; the stand is reported when it
				// stops.
				if (!taximeter.manualStanding()) {
					result.setText("Завершить простой");
					taximeter.startManualStanding();
				} else {
					result.setText("Начать простой");
					taximeter.stopManualStanding();
					// The stand is sent with getManualStandTime() read after stopManualStanding(),
					// together with the current wall-clock time.
					new UserTask(application()).execute(Commander.sendManualStand(
							taximeter.getManualStandTime(), System.currentTimeMillis(),
							application().driver()));
				}
			}
		});
		return result;
	}

	/**
	 * The label is chosen once at build time. A fixed price or a paused taximeter gives the
	 * end-order label; otherwise isLight() orders get the arrival label. The click handler never
	 * relabels it.
	 */
	private Button endOrderButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		TaxiDriver.Taximeter taximeter = taximeter();
		State state = state();
		if (taximeter.paused() || state.getRecommendedPrice() != 0) {
			result.setText("Завершить заказ");
		} else {
			result.setText(state.isLight() ? "Приехали" : "Завершить заказ");
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// For isLight() orders, ending can take two taps; manual standing is stopped
				// first. With a recommended price, one tap ends the order with that price. With a
				// paused taximeter it ends with floor(price minus bonuses): 412.9 and 100 bonuses
				// give 312. Otherwise the first tap only pauses the taximeter, shows the bonused
				// layout when there are bonuses, and opens the taximeter tab.
				final State st = state();
				if (st.isLight()) {
					TaxiDriver.Taximeter taximeter = taximeter();
					if (taximeter.manualStanding()) {
						taximeter.stopManualStanding();
					}
					if (st.getRecommendedPrice() > 0) {
						new UserTask(application())
								.execute(Commander.endOrder(2,
										st.getRecommendedPrice(), 0, 0l, 0.0,
										driver()));
					} else if (taximeter.paused()) {
						new UserTask(application()).execute(Commander
								.endOrder(
										2,
										(int) Math.floor(taximeter.getPrice()
												- st.getBonuses()),
										0, 0l, 0.0, driver()));
					} else {
						taximeter.pause();
						if (st.getBonuses() > 0) {
							showBonusedTaximeter();
						}
						host.setCurrentTab(2);
						Toast.makeText(
								OrderActivity.this,
								"Таксометр приостановлен для осуществления расчета с клиентом",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					// Other orders take the price from the driver in a dialog. An empty field only
					// shows a toast and leaves the dialog open.
					final Dialog dialog = new Dialog(OrderActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.end_order_dialog);

					dialog.findViewById(R.id.confirm_end_order_button)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									EditText priceEdit = (EditText) dialog
											.findViewById(R.id.price_edit);
									String price = priceEdit.getText() != null ? priceEdit
											.getText().toString() : "";
									if (price == null || "".equals(price)) {
										Toast.makeText(OrderActivity.this,
												"Укажите стоимость заказа",
												Toast.LENGTH_SHORT).show();
									} else {
										dialog.dismiss();
										// The text goes through Integer.parseInt, so it must be a
										// plain whole number such as 350.
										int enteredPrice = Integer.parseInt(price);
										new UserTask(application())
												.execute(Commander.endOrder(2,
														enteredPrice, 0, 0l,
														0.0, driver()));
									}

								}
							});

					dialog.findViewById(R.id.cancel_button)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

					dialog.show();
				}
			}
		});
		return result;
	}

	/**
	 * Ends the order with code 9 and a zero price after confirmation. This button is created by
	 * problemEndButtonEnabler or by the restore in onCreate, never by internalUpdateState.
	 */
	private Button endOrderProblemButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Снять заказ");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = Utils.yesNo(
						OrderActivity.this,
						"Снятие заказа",
						"Снять заказ?",
						"Да", "Нет");
				dialog.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								new UserTask(application())
										.execute(Commander.endOrder(9, 0, 0,
												0l, 0.0, driver()));
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
		return result;
	}

	/**
	 * Returns null when the application has no request types; internalUpdateState checks for that
	 * before adding.
	 */
	private Button driverRequestButton() {
		final Map<String, String> requests = application().getRequests();
		
		if (requests == null || requests.size() == 0) {
			return null;
		}
		
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
			result.setText("Запрос в диспетчерскую");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(OrderActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.driver_requests_dialog);

				Button ok = (Button) dialog
						.findViewById(R.id.dreq_button_apply);
				Button cancel = (Button) dialog
						.findViewById(R.id.dreq_button_cancel);

				final RadioGroup rg = (RadioGroup) dialog
						.findViewById(R.id.dreq_rg);
				// Radio ids count up from 0 in the map's key order, and each map key is stored as
				// the tag. getCheckedRadioButtonId returns -1 when nothing is chosen, so id 0 is
				// still a valid choice.
				int id = 0;
				for (String k: requests.keySet()) {
					RadioButton rb = new RadioButton(OrderActivity.this);
					rb.setText(requests.get(k));
					rb.setTag(k);
					rb.setId(id++);
					rg.addView(rb);
				}

				ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						int checkedId = rg.getCheckedRadioButtonId();
						if (checkedId == -1) {
							Toast.makeText(
									OrderActivity.this,
									"Необходимо выбрать один из вариантов запроса",
									Toast.LENGTH_SHORT).show();
						} else {
							final RadioButton rb = (RadioButton) rg
									.findViewById(checkedId);
							EditText et = (EditText) dialog
									.findViewById(R.id.dreq_remark);
							// The remark appears in parentheses in the confirmation only when it
							// has non-blank text, but it is sent exactly as typed.
							final String remark = et.getText().toString();
							if (rb != null) {
								final Dialog confirm = Utils
										.yesNo(OrderActivity.this,
												"Отправка запроса",
												"Отправить запрос \""
														+ rb.getText()
														+ (remark != null
																&& !"".equals(remark
																		.trim()) ? " ("
																+ remark + ")"
																: "")
														+ "\" в диспетчерскую?",
												"Да", "Нет");
								confirm.findViewById(R.id.yes_button)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(
															View view) {
														confirm.dismiss();
														dialog.dismiss();
														// The tag is parsed back to an int, so the request
														// map keys must be decimal integers such as "3".
														new UserTask(application())
																.execute(Commander.addDriverRequest(
																		Integer.parseInt((String) rb.getTag()),
																		remark, driver()));
													}
												});
								confirm.findViewById(R.id.no_button)
										.setOnClickListener(
												new OnClickListener() {

													@Override
													public void onClick(
															View view) {
														confirm.dismiss();

													}
												});

								confirm.show();
							}
						}
					}
				});

				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});
		return result;
	}

	/**
	 * After confirmation it sends setOrderState(3, ...); on success isLight() orders switch to the
	 * taximeter tab.
	 */
	private Button needRushButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Повторный отзвон клиенту");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = Utils.yesNo(
						OrderActivity.this,
						"Повторный отзвон",
						"Выполнить повторный отзвон клиенту?",
						"Да", "Нет");
				dialog.findViewById(R.id.yes_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								final State state = state();
								new UserTask(application()) {
									@Override
									protected void success(Object[] result) {
										super.success(result);
										if (state.isLight()) {
											host.setCurrentTab(2);
										}
									}
								}.execute(Commander.setOrderState(3,
										driver()));
								dialog.dismiss();
							}
						});
				dialog.findViewById(R.id.no_button).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
		return result;
	}

	/**
	 * Sends the operator-call request at once with no confirmation; internalUpdateState adds this
	 * button in every order state.
	 */
	private Button callMeButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Связь с оператором");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new UserTask(application()).execute(Commander
						.addDriverCallRequest(driver()));
			}
		});
		return result;
	}

	/**
	 * Opens the same add-on dialog as a tap on the price.
	 */
	private Button setOrderAddonsButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Дополнительные услуги");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPriceAddons();
			}
		});
		return result;
	}

	private Button switchToTaximeterButton() {
		Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText("Переключиться на таксометр");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToTaximeter();
			}
		});
		return result;
	}

	/**
	 * The label comes from paused() at build time and is then flipped by the click handler itself;
	 * each toggle also opens the taximeter tab.
	 */
	private Button pauseTaximeterButton() {
		final TaxiDriver.Taximeter taximeter = taximeter();
		final Button result = new Button(this);
		result.setBackgroundResource(R.drawable.button_selector);
		result.setText(taximeter.paused() ? "Продолжить поездку"
				: "Приостановить таксометр");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(2, 16, 2, 16);
		result.setLayoutParams(params);
		result.setTextSize(16);
		result.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TaxiDriver.Taximeter taximeter = taximeter();
				if (!taximeter.paused()) {
					result.setText("Продолжить поездку");
					taximeter.pause();
					host.setCurrentTab(2);
					Toast.makeText(
							OrderActivity.this,
							"Таксометр приостановлен. Его работа автоматически возобновится"
									+ " после начала движения (скорость более 10 км/ч)",
							Toast.LENGTH_LONG).show();
				} else {
					result.setText("Приостановить таксометр");
					taximeter.unPause();
					host.setCurrentTab(2);
					Toast.makeText(OrderActivity.this,
							"Работа таксометра возобновлена.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		return result;
	}

	/**
	 * Opens only when the application has a non-empty add-on list. The selection starts from
	 * State.getPriceAddons() and lives in addonsSelected, which Apply sends as the complete id
	 * array.
	 */
	private void showPriceAddons() {
		final List<OrderPriceAddon> addons = application()
				.getOrderPriceAddons();
		if (addons != null && addons.size() > 0) {
			final Dialog dialog = new Dialog(OrderActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.order_price_addon_dialog);

			ListView listView = (ListView) dialog
					.findViewById(R.id.opad_items_list);

			final List<Integer> addonsSelected = new ArrayList<Integer>();

			State state = state();
			int[] selected = state.getPriceAddons();

			if (selected != null && selected.length > 0) {
				for (int id : selected) {
					addonsSelected.add(id);
				}
			}

			// These maps only give the adapter its item count. getView is overridden below, so
			// their values are never bound to views.
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

			for (final OrderPriceAddon addon : addons) {
				Map<String, Object> i = new HashMap<String, Object>();
				i.put("selected", addonsSelected.contains(addon.getId()));
				i.put("value", String.valueOf(addon.getValue()));
				items.add(i);
			}

			listView.setAdapter(new SimpleAdapter(this, items,
					R.layout.price_addon_item, new String[] { "selected",
							"value" }, new int[] { R.id.opa_name,
							R.id.opa_value }) {

				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					// A fresh view is inflated on every call and convertView is ignored.
					// setChecked therefore runs before the listener is attached, so restoring the
					// check mark does not change addonsSelected.
					View view = getLayoutInflater().inflate(
							R.layout.price_addon_item, null);
					CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.opa_name);
					TextView value = (TextView) view
							.findViewById(R.id.opa_value);
					checkBox.setChecked(addonsSelected.contains(addons.get(
							position).getId()));
					checkBox.setText(addons.get(position).getName());

					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Unchecking removes the first matching id by its index; checking
							// appends the id.
							if (!isChecked) {
								int toRemove = -1;
								for (int i = 0; i < addonsSelected.size(); i++) {
									if (addons.get(position).getId() == addonsSelected
											.get(i)) {
										toRemove = i;
										break;
									}
								}
								if (toRemove != -1) {
									addonsSelected.remove(toRemove);
								}
							} else {
								addonsSelected.add(addons.get(position).getId());
							}

						}
					});
					value.setText(String
							.valueOf(addons.get(position).getValue()) + "р.");

					// Add-ons for which isDriverEditable() is false are shown but cannot be
					// toggled.
					checkBox.setEnabled(addons.get(position).isDriverEditable());
					value.setEnabled(addons.get(position).isDriverEditable());

					return view;
				}
			});

			dialog.findViewById(R.id.opad_button_cancel).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			View ok = dialog.findViewById(R.id.opad_button_apply);
			ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Copies the whole selection, including ids taken from State that are not in
					// the application's add-on list.
					dialog.dismiss();
					int[] addonIds = new int[addonsSelected.size()];
					for (int i = 0; i < addonsSelected.size(); i++) {
						addonIds[i] = addonsSelected.get(i);
					}
					new UserTask(application()).execute(Commander
							.setOrderPriceAddons(addonIds, driver()));
				}
			});

			dialog.show();
		}
	}

	/**
	 * Every state update goes through internalUpdateState, which rebuilds the screen.
	 */
	@Override
	public void updateState() {
		internalUpdateState();
	}

	/**
	 * Replaces the default back behaviour, so back never closes the screen directly. It asks for
	 * confirmation and sends rejectOrder(1, ...), and routed() finishes the activity once the
	 * state is no longer on an order.
	 */
	@Override
	public void onBackPressed() {
		final Dialog dialog = Utils.yesNo(this,
				"Отказ от заказа", "Отказаться от заказа?", "Да",
				"Нет");
		dialog.findViewById(R.id.yes_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						new UserTask(application())
								.execute(Commander.rejectOrder(1, driver()));
					}
				});
		dialog.findViewById(R.id.no_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	private void showBonusedTaximeter() {
		Log.d("TaxiDriver", "ShowBonusedTaximeter");
		taximeterLayout.setVisibility(View.GONE);
		taximeterBonusLayout.setVisibility(View.VISIBLE);
	}

	private void hideBonusedTaximeter() {
		Log.d("TaxiDriver", "HideBonusedTaximeter");
		taximeterBonusLayout.setVisibility(View.GONE);
		taximeterLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * tb_visible is written only when the bonused layout is visible. A missing key reads as false
	 * on restore, which shows the normal layout.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_tab", host.getCurrentTab());
		outState.putLong("problemtime", problemButtonTime);
		if (taximeterBonusLayout.getVisibility() == View.VISIBLE) {
			outState.putBoolean("tb_visible", true);
		}
	}

	/**
	 * Gives one immediate refresh so the taximeter values are filled before the first one-second
	 * tick.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		State state = state();
		if (state.isLight()) {
			taximeterUpdated();
		}
	}

	/**
	 * Reselects the remembered tab. For isLight() orders it then registers the listener and
	 * restarts the one-second updater, removing any queued copy first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		host.setCurrentTab(currentTab);
		State state = state();
		if (state.isLight()) {
			application().setTaximeterListener(this);
			handler.removeCallbacks(secondUpdater);
			handler.postDelayed(secondUpdater, 1000);
		}
	}

	/**
	 * Saves the current tab and, for isLight() orders, stops both update sources.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		currentTab = host.getCurrentTab();
		State state = state();
		if (state.isLight()) {
			application().removeTaximeterListener();
			handler.removeCallbacks(secondUpdater);
		}
	}

	protected TaxiDriver.Taximeter taximeter() {
		return application().taximeter();
	}

	/**
	 * If the base class has not already routed elsewhere, an order that is no longer on an order
	 * finishes this activity and counts as routed.
	 */
	@Override
	protected boolean routed() {
		boolean routed = super.routed();
		if (!routed) {
			State state = state();
			if (!state.isOnOrder()) {
				finish();
				routed = true;
			}
		}
		return routed;
	}

	/**
	 * Refreshes only the view that fits the state. The waiting and seated states update the
	 * taximeter figures, ON_ORDER updates the arrival timer, and any other state changes nothing.
	 */
	@Override
	public void taximeterUpdated() {
		State state = state();
		TaxiDriver.Taximeter taximeter = taximeter();
		switch (state.getState()) {
		case State.CLIENT_NOT_AVAILABLE:
		case State.CLIENT_HURRIED:
		case State.CLIENT_NEED_HURRY:
		case State.ON_ORDER_STARTED:
		case State.ON_ORDER_READY:
		case State.ON_ORDER_SIT: {
			// Bold marks what is being counted: stand time while standing or manually standing,
			// otherwise distance and speed.
			if (taximeter.standing() || taximeter.manualStanding()) {
				standText.setTypeface(Typeface.DEFAULT_BOLD);
				distanceText.setTypeface(Typeface.DEFAULT);
				speedText.setTypeface(Typeface.DEFAULT);
			} else {
				standText.setTypeface(Typeface.DEFAULT);
				distanceText.setTypeface(Typeface.DEFAULT_BOLD);
				speedText.setTypeface(Typeface.DEFAULT_BOLD);
			}
			standText.setText(Utils.millisecondsToTime(taximeter
					.getStandTime()));
			distanceText.setText(nf.format(taximeter.getDistance()));
			speedText.setText(String.valueOf(taximeter.getSpeed()));
			taximeterPrice.setText(String.valueOf(Math.round(Math
					.floor(taximeter.getPrice()))));
			taximeterPrice2.setText(String.valueOf(Math.round(Math
					.floor(taximeter.getPrice()))));
			taximeterPrice3.setText(String.valueOf(Math.round(Math
					.floor(taximeter.getPrice() - state.getBonuses()))));
			bonuses.setText(String.valueOf(state.getBonuses()));
			break;
		}
		case State.ON_ORDER: {
			// A negative arrival time means the driver is late. The sign picks the label and
			// colour, and the absolute value is shown, so -90000 ms and 90000 ms display the same
			// figure.
			long time = taximeter.getArriveTime();
			if (time < 0) {
				timerTextLabel.setText("Вы опаздываете на (мин):");
				timerText.setTextColor(Color.RED);
			} else {
				timerTextLabel.setText("До подъезда осталось (мин):");
				timerText.setTextColor(Color.WHITE);
			}
			timerText.setText(Utils.millisecondsToTime(Math.abs(time)));
			break;
		}
		}

	}

	/**
	 * Rebuilds the whole order screen from State: addresses, remark, price, SOS label, tab
	 * visibility, cargo rows and action buttons. super.updateState() runs first.
	 */
	private void internalUpdateState() {
		super.updateState();
		State state = state();
		endOrderButton = null;
		orderFromText.setText(state.getPlace());
		if (state.getPlaceTo() != null) {
			addrToGroup.setVisibility(View.VISIBLE);
			orderToText.setText(state.getPlaceTo());
		} else {
			addrToGroup.setVisibility(View.GONE);
		}
		bonusesMark.setText("Заказ с бонусами (" + state.getBonuses() + ")");
		// Built in a fixed order: scheduled time, then the cashless note, then the free remark,
		// separated by blank lines. The view is hidden when all three are absent.
		StringBuilder remarkText = new StringBuilder();
		if (state.getWorkTime() > 0) {
			remarkText.append("НА ВРЕМЯ: ")
					.append(Utils.timeToStringDDMMYYYYHHMM(state.getWorkTime()))
					.append("\n\n");
		}
		if (state.isCredit()) {
			remarkText.append("БЕЗНАЛИЧНЫЙ РАСЧЕТ\n\n");
		}
		if (state.getRemark() != null) {
			remarkText.append(state.getRemark());
		}
		if (remarkText.length() > 0) {
			remark.setVisibility(View.VISIBLE);
			remark.setText(remarkText.toString());
		} else {
			remark.setVisibility(View.GONE);
		}
		bonusesMark
				.setVisibility(state.getBonuses() > 0 ? View.VISIBLE
						: View.GONE);

		// Shows the recommended price with the suffix "р", so 350 gives "350р"; a value of zero or
		// less hides the row.
		if (state.getRecommendedPrice() > 0) {
			orderPriceText.setVisibility(View.VISIBLE);
			orderPriceText
					.setText(state.getRecommendedPrice() > 0 ? String
							.valueOf(state.getRecommendedPrice()) + "р" : "");
		} else {
			orderPriceText.setVisibility(View.GONE);
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		System.out.println("STATE TIME : " + state.getTime() + " : "
				+ timeFormat.format(new Date(state.getTime())) + ", timezone: "
				+ timeFormat.getTimeZone());
		System.out.println("CURRENT TIME: " + System.currentTimeMillis());
		stateText.setText(state.toString());
		if (state.isMy99()) {
			sos.setText("Отменить 99");
		} else {
			sos.setText("99");
		}
		int current = host.getCurrentTab();
		// For isLight() orders the timer tab shows only in ON_ORDER and the taximeter tab only in
		// other states. If the tab being hidden is selected, the order tab is selected instead.
		if (state.isLight()) {
			if (state.getState() == State.ON_ORDER) {
				host.getTabWidget().getChildTabViewAt(1)
						.setVisibility(View.VISIBLE);
				host.getTabWidget().getChildTabViewAt(2)
						.setVisibility(View.GONE);
				if (current == 2) {
					host.setCurrentTab(0);
				}
			} else {
				host.getTabWidget().getChildTabViewAt(2)
						.setVisibility(View.VISIBLE);
				host.getTabWidget().getChildTabViewAt(1)
						.setVisibility(View.GONE);
				if (current == 1) {
					host.setCurrentTab(0);
				}
			}
		}

		if (!state.isLight()) {
			Map<String, String> cargoTypes = application().getCargoTypes();
			Map<String, String> carTypes = application().getCarTypes();
			String cargoValue = state.getCargo();
			// Combines the free text and the looked-up type: with both it shows "text (type)",
			// with one it shows that one, with neither it is empty. A cargo id of 0 or less skips
			// the lookup.
			String cargoType = state.getCargoId() > 0 ? cargoTypes
					.get(String.valueOf(state.getCargoId())) : null;
			cargo.setText("");
			if (cargoValue == null || "".equals(cargoValue)) {
				if (cargoType != null && !"".equals(cargoType)) {
					cargo.setText(cargoType);
				}
			} else {
				if (cargoType != null && !"".equals(cargoType)) {
					cargo.setText(cargoValue + " (" + cargoType + ")");
				} else {
					cargo.setText(cargoValue);
				}

			}
			String carValue = state.getCargoCarTypeId() > 0 ? carTypes
					.get(String.valueOf(state.getCargoCarTypeId())) : null;
			car.setText(carValue != null ? carValue : "");
		}
		// Buttons are created anew on every rebuild, so their labels and captured taximeter match
		// the state at this moment.
		actions.removeAllViews();
		switch (state.getState()) {
		// ON_ORDER offers arrival and seating, plus the client call for isLight() orders.
		case State.ON_ORDER: {
			actions.addView(readyButton());
			actions.addView(sitButton());
			if (state.isLight()) {
				actions.addView(callClientButton());
			}
			break;
		}
		case State.ON_ORDER_READY: {
			actions.addView(sitButton());
			break;
		}
		case State.ON_ORDER_STARTED: {
			if (state.getRecommendedPrice() == 0 && state.isLight()) {
				actions.addView(resetTaximeterButton());
			}
			actions.addView(sitButton());
			if (!state.isLight()) {
				actions.addView(needRushButton());
				actions.addView(callClientButton());
			}
			break;
		}
		case State.CLIENT_NEED_HURRY: {
			if (state.getRecommendedPrice() == 0 && state.isLight()) {
				actions.addView(resetTaximeterButton());
			}
			actions.addView(sitButton());
			if (!state.isLight()) {
				actions.addView(callClientButton());
			}
			break;
		}
		// The problem button is added only if it already exists, meaning the thirty-second wait
		// has ended; before that, problemEndButtonEnabler adds it when it fires.
		case State.CLIENT_HURRIED: {
			if (state.getRecommendedPrice() == 0 && state.isLight()) {
				actions.addView(resetTaximeterButton());
			}
			actions.addView(sitButton());
			actions.addView(needRushButton());
			actions.addView(callClientButton());
			if (state.isLight() && endOrderProblemButton != null) {
				actions.addView(endOrderProblemButton);
			}
			break;
		}
		// CLIENT_NOT_AVAILABLE is one of two states that assign endOrderButton.
		case State.CLIENT_NOT_AVAILABLE: {
			if (state.getRecommendedPrice() == 0 && state.isLight()) {
				actions.addView(resetTaximeterButton());
			}
			actions.addView(sitButton());
			this.endOrderButton = endOrderButton();
			actions.addView(endOrderButton);
			break;
		}
		// Seated isLight() orders get pause when there is no fixed price and manual stand when
		// there is one. Then come end order, the switch to taximeter when a fixed price exists,
		// add-ons and the client call.
		case State.ON_ORDER_SIT: {
			if (state.isLight()) {
				if (state.getRecommendedPrice() == 0) {
					actions.addView(pauseTaximeterButton());
				}
				if (state.getRecommendedPrice() > 0) {
					actions.addView(manualStandButton());
				}
			}
			endOrderButton = endOrderButton();
			actions.addView(endOrderButton);
			if (state.getRecommendedPrice() > 0 && state.isLight()) {
				actions.addView(switchToTaximeterButton());
			}
			if (state.isLight()) {
				actions.addView(setOrderAddonsButton());
				actions.addView(callClientButton());
			}
			break;
		}
		}
		// The operator-call button comes after the state-specific buttons in every state, followed
		// by the request button for isLight() orders.
		actions.addView(callMeButton());
		if (state.isLight()) {
			// No button when the dispatcher offers no request types
			Button requestButton = driverRequestButton();
			if (requestButton != null) {
				actions.addView(requestButton);
			}
		}
	}

}
