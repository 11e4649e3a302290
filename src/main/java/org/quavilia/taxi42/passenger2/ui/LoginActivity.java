/*
 * Shows the login form, and on a tap checks that both fields are non-empty, builds a DriverInfo
 * and runs a first UserTask that sends the credentials with the stored push registration id. When
 * the resulting state allows work, the driver is stored in the application and a second UserTask
 * fetches reference lists. A light state fetches order price addons, places and driver requests;
 * any other working state fetches car types, places, cargo types and car classes. Each response is
 * parsed in processResponse by its position in the execute call. success then hands each parsed
 * result and its raw text to the application, starts MainActivity and finishes this screen.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.DriverInfo;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class LoginActivity extends CommonActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ma_login);
		// Runs on every creation of the login screen; onBackPressed passes the same true flag,
		// while the exit confirmed in MainActivity passes false.
		application().stop(true);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Views, filters and the click listener are set up on each resume, so the fields are
		// refilled from the last driver whenever the screen comes back.
		final Button loginButton = (Button) findViewById(R.id.login_button);
		final TextView login = (TextView) findViewById(R.id.login_edit);
		// Limits typed input to 10 characters; setFilters replaces any filters declared in the
		// layout.
		login.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		final TextView password = (TextView) findViewById(R.id.password_edit);
		password
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

		// Prefills both fields from the driver saved by an earlier accepted login; with no saved
		// driver the fields keep their current text.
		DriverInfo lastDriver = this.application().driver();
		if (lastDriver != null) {
			login.setText(lastDriver.getLogin());
			password.setText(lastDriver.getPassword());
		}

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					CharSequence txt = login.getText();
					// A null or empty login shows a toast and sends nothing; the password is
					// checked only once a login is present.
					if (txt == null || "".equals(txt.toString())) {
						Toast.makeText(LoginActivity.this,
								"Необходимо задать позывной!",
								Toast.LENGTH_SHORT).show();
					} else {
						txt = password.getText();
						if (txt == null || "".equals(txt.toString())) {
							Toast.makeText(LoginActivity.this,
									"Необходимо задать пароль!",
									Toast.LENGTH_SHORT).show();
						} else {
							// The application version travels with the credentials; this same info
							// object is later stored as the driver and passed to every
							// reference-list request.
							final DriverInfo info = new DriverInfo(login
									.getText().toString(), password.getText()
									.toString(), LoginActivity.this
									.application().version());
							// The login request includes the push registration id saved in
							// preferences, or an empty string when none has been saved.
							new UserTask(LoginActivity.this.application()) {

								protected void success(Object[] result) {
									super.success(result);
									// A completed round trip does not by itself mean the login was
									// accepted: canWork, then isBlocked, then the final else
									// choose between loading data, a blocked toast and a
									// wrong-credentials toast.
									if (state.canWork()) {
										// The driver is stored before the reference lists load, so
										// it is kept even if the second task fails and the login
										// screen is closed.
										LoginActivity.this.application()
												.setDriver(info);

										// The order of requests in each execute call fixes the
										// index that processResponse switches on and the result
										// slot that success reads.
										if (state.isLight()) {
											new UserTask(LoginActivity.this
													.application(), false) {

												// Raw response texts, kept so that each setter
												// receives both the parsed structure and its source
												// text.
												private String _requests;
												private String _addons;
												private String _places;

												@Override
												protected Object processResponse(
														int index, String request, String response) {
													Object result = null;
													// Index 0 is the price-addon request, 1 places and 2
													// driver requests, matching the execute arguments
													// below.
													switch (index) {
													case 0:
														// A response that Parser treats as a state leaves
														// result null, so success skips the matching setter.
														if (!Parser.isState(response)) {
															_addons = response;
															// The list is assigned to result before parsing
															// because parseOrderPriceAddons fills it in place.
															List<OrderPriceAddon> orderPriceAddons = new ArrayList<OrderPriceAddon>();
															result = orderPriceAddons;
															Parser.parseOrderPriceAddons(response, orderPriceAddons);															
														}
														break;
													case 1:
														if (!Parser.isState(response)) {
															_places = response;
															// LinkedHashMap keeps entries in the order the
															// response lists them, so screens iterating it show
															// the same order.
															Map<String, String> places = new LinkedHashMap<String, String>();
															result = places;
															Parser.parseList(response, places);															
														}
														break;
													case 2:
														if (!Parser.isState(response)) {
															_requests = response;
															Map<String, String> requests = new LinkedHashMap<String, String>();
															result = requests;
															Parser.parseList(response, requests);
														}
														break;
													default:
														break;
													}
													return result;
												}

												@SuppressWarnings("unchecked")
												@Override
												protected void success(
														Object[] result) {
													// Each slot is checked for length, null and type, so
													// one list answered with a state leaves the
													// application's earlier value untouched while the
													// others are still set; for example, results {list,
													// null, map} update addons and requests but not
													// places.
													if (result.length >= 1
															&& result[0] != null
															&& result[0] instanceof List<?>) {
														LoginActivity.this
																.application()
																.setOrderPriceAddons(
																		(List<OrderPriceAddon>) result[0],
																		_addons);
													}
													if (result.length >= 2
															&& result[1] != null
															&& result[1] instanceof Map<?, ?>) {
														LoginActivity.this
																.application()
																.setPlaces(
																		(Map<String, String>) result[1],
																		_places);
													}
													if (result.length >= 3
															&& result[2] != null
															&& result[2] instanceof Map<?, ?>) {
														LoginActivity.this
																.application()
																.setRequests(
																		(Map<String, String>) result[2],
																		_requests);
													}
													// MainActivity opens even when some lists were not
													// updated; finishing removes the login screen from
													// the back stack.
													LoginActivity.this
															.startActivity(new Intent(
																	LoginActivity.this,
																	MainActivity.class));
													LoginActivity.this.finish();
												}

												@Override
												protected void failure(
														boolean canceled,
														Exception ex) {

													// A canceled task shows nothing and leaves the login
													// screen open; otherwise the box's button closes it.
													if (!canceled) {
														LoginActivity.this.application().connectionLostNotification();														
														Utils.messageBox(
																LoginActivity.this,
																"Ошибка подключения",
																"Не удалось подключиться к серверу",
																new View.OnClickListener() {

																	@Override
																	public void onClick(
																			View v) {
																		LoginActivity.this
																				.finish();
																	}
																}).show();
													}
												}
											}.execute(Commander
													.retrieveOrderPriceAddons(info),
													Commander
															.retrievePlaces(info),
													Commander
															.retrieveDriverRequests(info));
										} else {
											new UserTask(LoginActivity.this
													.application(), false) {

												private String _carTypes;
												private String _carClasses;
												private String _places;
												private String _cargoTypes;

												@Override
												protected Object processResponse(
														int index, String request, String response) {
													// Every index here yields a LinkedHashMap: 0 car
													// types, 1 places, 2 cargo types, 3 car classes, as
													// in the execute call.
													Map<String, String> result = null;
													switch (index) {
													case 0:
														if (!Parser
																.isState(response)) {
															_carTypes = response;
															result = new LinkedHashMap<String, String>();
															Parser.parseList(
																	response,
																	result);
														}
														break;
													case 1:
														if (!Parser
																.isState(response)) {
															_places = response;
															result = new LinkedHashMap<String, String>();
															Parser.parseList(
																	response,
																	result);
														}
														break;
													case 2:
														if (!Parser
																.isState(response)) {
															_cargoTypes = response;
															result = new LinkedHashMap<String, String>();
															Parser.parseList(
																	response,
																	result);
														}
														break;
													case 3:
														if (!Parser
																.isState(response)) {
															_carClasses = response;
															result = new LinkedHashMap<String, String>();
															Parser.parseList(
																	response,
																	result);
														}
														break;
													default:
														break;
													}
													return result;
												}

												@SuppressWarnings("unchecked")
												@Override
												protected void success(
														Object[] result) {
													// Same per-slot checks as the light branch, over
													// four slots; a null slot keeps the application's
													// previous list.
													if (result.length >= 1
															&& result[0] != null
															&& result[0] instanceof Map<?, ?>) {
														LoginActivity.this
																.application()
																.setCarTypes(
																		(Map<String, String>) result[0],
																		_carTypes);
													}
													if (result.length >= 2
															&& result[1] != null
															&& result[1] instanceof Map<?, ?>) {
														LoginActivity.this
																.application()
																.setPlaces(
																		(Map<String, String>) result[1],
																		_places);
													}
													if (result.length >= 3
															&& result[2] != null
															&& result[2] instanceof Map<?, ?>) {
														LoginActivity.this
																.application()
																.setCargoTypes(
																		(Map<String, String>) result[2],
																		_cargoTypes);
													}
													if (result.length >= 4
															&& result[3] != null
															&& result[3] instanceof Map<?, ?>) {
														LoginActivity.this
																.application()
																.setCarClasses(
																		(Map<String, String>) result[3],
																		_carClasses);
													}
													LoginActivity.this
															.startActivity(new Intent(
																	LoginActivity.this,
																	MainActivity.class));
													LoginActivity.this.finish();
												}
												
												@Override
												protected void failure(
														boolean canceled,
														Exception ex) {

													if (!canceled) {
														LoginActivity.this.application().connectionLostNotification();
														Utils.messageBox(
																LoginActivity.this,
																"Ошибка подключения",
																"Не удалось подключиться к серверу",
																new View.OnClickListener() {

																	@Override
																	public void onClick(
																			View v) {
																		LoginActivity.this
																				.finish();
																	}
																}).show();
													}
												}
											}.execute(Commander
													.retrieveCarTypes(info),
													Commander
															.retrievePlaces(info),
													Commander
															.retrieveCargoTypes(info),
													Commander
															.retrieveCarClasses(info));
										}
									} else if (state.isBlocked()) {
										Toast.makeText(
												LoginActivity.this,
												"Позывной заблокирован. Обратитесь в офис",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(LoginActivity.this,
												"Позывной или пароль заданы неверно",
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								protected void failure(boolean canceled,
										Exception ex) {
									// This handler covers the login request itself; on a
									// non-canceled failure the driver is not stored, and the box's
									// button closes the screen.
									if (!canceled) {
										LoginActivity.this.application().connectionLostNotification();
										Utils.messageBox(
												LoginActivity.this,
												"Ошибка подключения",
												"Не удалось подключиться к серверу",
												new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														LoginActivity.this
																.finish();
													}
												}).show();
									}
								}
							}.execute(Commander
									.retrieveTaximeterParamsWithPushId(
											LoginActivity.this.application()
													.prefs().getString(
															StarterActivity.PREF_PUSH_REG_ID, ""),
											info));

						}
					}
				
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling, with the same flag used in onCreate.
		application().stop(true);
	}
}
