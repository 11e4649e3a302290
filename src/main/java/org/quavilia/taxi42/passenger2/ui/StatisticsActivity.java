/*
 * Shows the account statistics the server returns as a list, and for rows tagged with an operation
 * offers balance or bonus dialogs that run further server tasks. Each resume calls showStats. It
 * hides the list and runs a UserTask whose processResponse turns the reply into header/text maps,
 * and whose success binds them to a SimpleAdapter. The statsTask field holds the running stats
 * request so that a back press can cancel it and so that taskStarted and taskFinished can skip
 * base handling for it. Every money or bonus operation checks its input against a State, runs its
 * own UserTask, and on success calls showStats again to reload.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class StatisticsActivity extends StatusableActivity {

	/**
	 * Assigned in onCreate only when the activity is not finishing; showStats and the task
	 * callbacks assume it is set.
	 */
	private ListView list = null;
	/**
	 * Non-null only while a statistics request is in flight; success and failure both reset it to
	 * null.
	 */
	private UserTask statsTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the activity is already finishing after the base onCreate, no layout is inflated and
		// list stays null.
		if (!isFinishing()) {
			setContentView(R.layout.statistics_activity);
			list = (ListView) findViewById(R.id.stats_list);
		}
	}

	final void showStats() {
		// The list is hidden while loading so old rows do not show behind the inner progress
		// indicator.
		list.setVisibility(View.GONE);
		showInnerProgress("Загрузка статистики...");
		statsTask = new UserTask(application()) {
			@Override
			protected Object processResponse(int index, String request, String response) {
				// Only response index 0 is parsed; a null or empty reply yields null, which
				// success treats as nothing to bind.
				if (index == 0 && response != null && !"".equals(response)) {
					// Entries are separated by '|' and each must split on ':' into exactly two
					// parts, e.g. "balance#Balance: 150|Trips: 12" gives {ops=balance,
					// header=Balance, text=150} and {header=Trips, text=12}. "a:b:c" is dropped,
					// and so is "Trips:", because split discards the trailing empty part.
					String[] items = response.split("\\|");
					if (items != null && items.length > 0) {
						List<Map<String, String>> result = new ArrayList<Map<String, String>>();
						for (String s : items) {
							String[] parts = s.split(":");
							if (parts != null && parts.length == 2) {
								Map<String, String> item = new HashMap<String, String>();
								if (parts[0] != null) {
									String header = parts[0].trim();
									// Splits at the first '#': the text before it becomes ops and
									// the text after it becomes the header. "#Total" gives an
									// empty ops, which getView treats as no operation.
									if (header.indexOf('#') != -1) {
										item.put("header", header.substring(header.indexOf('#') + 1));
										item.put("ops", header.substring(0, header.indexOf('#')));
									} else {
										item.put("header", header);
									}
								}
								if (parts[1] != null) {
									item.put("text", parts[1].trim());
								}
								result.add(item);
							}
						}
						// Can be an empty list when no entry had the two-part form; success then
						// binds an empty adapter.
						return result;
					}
				}
				return null;
			}

			protected void success(Object[] result) {
				// Cleared first so that later comparisons in taskStarted and taskFinished no
				// longer match this request.
				statsTask = null;
				final State state = StatisticsActivity.this.application().state();
				// The adapter is replaced only when the state allows work and result[0] is a list;
				// otherwise the previous adapter, if any, stays, and the list is still shown
				// below.
				if (state != null && state.canWork() && result != null && result.length > 0 && (result[0] instanceof List<?>)) {
					@SuppressWarnings("unchecked")
					List<Map<String, String>> items = (List<Map<String, String>>) result[0];
					// Only the "header" and "text" keys are bound to views; "ops" is read by hand
					// in getView to drive the row's button.
					ListAdapter adapter = new SimpleAdapter(StatisticsActivity.this, items, R.layout.statistics_list_item, new String[] { "header", "text" }, new int[] { R.id.header, R.id.text }) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View v = super.getView(position, convertView, parent);
							if (v != null) {
								final LinearLayout l = (LinearLayout) v.findViewById(R.id.ops);
								// Reset to GONE on every bind because convertView may be a
								// recycled row that showed the button.
								l.setVisibility(View.GONE);
								@SuppressWarnings("unchecked")
								Map<String, String> data = (Map<String, String>) getItem(position);
								if (data != null) {
									final String ops = data.get("ops");
									if (ops != null && !"".equals(ops)) {
										// Balance values are read from the State captured in
										// success each time a row is bound. The button panel is
										// shown only for a positive balance or bonus balance
										// matching the row's ops.
										if (("balance".equals(ops) && state.getBalance() > 0) ||
											("bonuses".equals(ops) && state.getBonusBalance() > 0)) {	
											l.setVisibility(View.VISIBLE);			
										}
										// The listener is replaced on every bind so that a
										// recycled view acts for the current row's ops.
										Button b = (Button) l.findViewById(R.id.ops_button);
										b.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												if ("balance".equals(ops)) {
													showBalanceOperationsDialog();
												} else if ("bonuses".equals(ops)) {
													showBonusOperationsDialog();
												}
											}
										});
									}
								}
							}
							return v;
						}
					};
					list.setAdapter(adapter);
				}
				// Runs whether or not an adapter was set, so the list is always visible again
				// after a reply.
				hideInnerProgress();
				list.setVisibility(View.VISIBLE);
			}

			@Override
			protected void failure(boolean cancelled, Exception e) {
				// Base failure handling runs first; the field is then cleared and the list
				// restored exactly as in success.
				super.failure(cancelled, e);
				statsTask = null;
				hideInnerProgress();
				list.setVisibility(View.VISIBLE);
			}
		};
		statsTask.execute(Commander.retrieveStatistics(application().driver()));
	}

	@Override
	public void onBackPressed() {
		// Cancels a pending statistics request before the activity is left.
		if (statsTask != null) {
			statsTask.cancel();
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			// Statistics are reloaded on every resume, including on return from any screen started
			// here.
			showStats();
		}		
	}
	
	protected void showBalanceOperationsDialog() {
		// Top-level balance dialog with two choices: card payment and transfer to another driver.
		// Each choice dismisses it before opening its own flow.
		final Dialog dialog = new Dialog(StatisticsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.balance_operations_dialog);
		
		TextView card = (TextView) dialog.findViewById(R.id.bops_card);
		TextView driver = (TextView) dialog.findViewById(R.id.bops_driver);
		
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Card payment needs API 19 (KITKAT) or newer; on older versions only a toast is
				// shown.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					Toast.makeText(StatisticsActivity.this, "Для работы с банковскими картами необходима версия Android 4.4 или выше", Toast.LENGTH_LONG).show();
				} else {
					// The first request fetches saved card bindings into the bindings field.
					// processResponse skips replies that Parser.isState recognises and always
					// returns null, so the bindings reach success only through the field.
					new UserTask(StatisticsActivity.this.application()) {
						List<AcquiringBinding> bindings = new ArrayList<AcquiringBinding>();
						@Override
						protected Object processResponse(int index, String request, String response) {
							if (response!=null && !response.isEmpty() && !Parser.isState(response)) {
								Parser.parseAcquiringBindings(response, bindings);
							}
							return null;
						}

						@Override
						protected void success(Object[] result) {							
							super.success(result);
							// The payment dialog is built only when the result array is non-null
							// and has at least one slot.
							if (result==null || result.length==0) return;							
							final Dialog  acqDialog = new Dialog(StatisticsActivity.this);
							acqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							acqDialog.setContentView(R.layout.acquiring_dialog);
							final Button ok = (Button) acqDialog.findViewById(R.id.acq_button_apply);
							final Button cancel = (Button) acqDialog.findViewById(R.id.acq_button_cancel);
							final EditText amountEdit = (EditText) acqDialog.findViewById(R.id.amount);
							final RadioGroup rg = (RadioGroup)acqDialog.findViewById(R.id.cards_radioGroup);
							ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// A parse failure leaves amount at 0, so bad text gets the
									// same toast as zero or negative amounts and the dialog stays
									// open.
									double amount = 0;
									try {
										amount=Double.parseDouble(amountEdit.getText().toString());
									}catch (Exception e){}									
									if (amount<=0) {
										Toast.makeText(StatisticsActivity.this, "Введена некорректная сумма", Toast.LENGTH_SHORT).show();
									}else {										
										int checkedId = rg.getCheckedRadioButtonId();
										// Radio ids are binding indices, set in the loop below, so
										// the checked id maps straight back to a bindings entry.
										// The no_binding_button choice passes a null binding id to
										// the payment command.
										String bindingId = (checkedId==R.id.no_binding_button)?null:bindings.get(checkedId).getBindingId();
										acqDialog.dismiss();
										// Starts the payment. The reply's rurl, pareq, termurl and
										// uid parameters are kept in fields for success.
										new UserTask(StatisticsActivity.this.application()) {
											private String paReq,redirectUrl,md,termUrl;
											@Override
											protected Object processResponse(int index, String request, String response) {
												if (response!=null && !response.isEmpty()) {
													Map<String,String> params=Parser.parseParams(response);
													if (params!=null && !params.isEmpty()) {														
														redirectUrl=params.get("rurl");
														paReq=params.get("pareq");
														termUrl=params.get("termurl");
														md=params.get("uid");
													}
												}
												return null;
											}
											@Override
											protected void success(Object[] result) {
												super.success(result);
												// AcquiringActivity starts only when the reply
												// carried a non-empty rurl; all four values go as
												// extras under the same keys they had in the reply.
												if (redirectUrl!=null && !redirectUrl.isEmpty()) {
													Intent intent=new Intent(StatisticsActivity.this,AcquiringActivity.class);
													intent.putExtra("rurl", redirectUrl);
													intent.putExtra("pareq", paReq);
													intent.putExtra("termurl", termUrl);
													intent.putExtra("uid", md);
													startActivity(intent);
												}
											}
										}.execute(Commander.startAcquiringPayment(StatisticsActivity.this.application().driver(), bindingId, amount));
									}
								}
							});
							cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {					
									acqDialog.dismiss();										
								}
							});					
							if (bindings!=null && !bindings.isEmpty()) {								
								// Button ids run 0..n-1 in list order, e.g. two bindings give ids
								// 0 and 1, and checking the second makes checkedId 1, so
								// bindings.get(1) is used.
								for (int i=0;i<bindings.size();i++) {
									RadioButton rb=new RadioButton(StatisticsActivity.this);
									rb.setText(bindings.get(i).getMaskedPan()+", "+bindings.get(i).getExpiryDate());
									rb.setId(i);
									rg.addView(rb);
								}
							}
							// Shown only after all radio buttons are added.
							acqDialog.show();
						}						
					}.execute(Commander.retrieveAcquiringBindings(StatisticsActivity.this.application().driver()));
				}
			}
		});
		
		driver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// The state is read once per click; the balance checks below use this snapshot.
				final State state = application().state();
				// This local dialog hides the outer one; from here on, "dialog" means the transfer
				// dialog.
				final Dialog dialog = new Dialog(StatisticsActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.transfer_money_dialog);
				
				Button ok = (Button) dialog.findViewById(R.id.trans_ok_button);
				Button cancel = (Button) dialog.findViewById(R.id.transf_cancel_button);
				
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TextView callNameText = (TextView) dialog.findViewById(R.id.transf_call_name);
						TextView sumText = (TextView) dialog.findViewById(R.id.transf_sum);
						CharSequence cn = callNameText.getText();
						if (cn==null || "".equals(cn.toString())) {
							Toast.makeText(StatisticsActivity.this, "Позывной получателя не указан", Toast.LENGTH_SHORT).show();
						} else {
							CharSequence sum = sumText.getText();
							if (sum==null || "".equals(sum.toString())) {
								Toast.makeText(StatisticsActivity.this, "Сумма перевода не указана", Toast.LENGTH_SHORT).show();
							} else {
								int sumToTransfer;
								try {
									// Only whole numbers are accepted; "10.5" fails, shows a toast
									// and returns with the dialog still open.
									sumToTransfer = Integer.parseInt(sum.toString());
								} catch (Exception e) {
									Toast.makeText(StatisticsActivity.this, "Введена некорректная сумма", Toast.LENGTH_SHORT).show();
									return;
								}
								// The upper bound is checked before the sign. With a balance of
								// 100, 150 and 0 are refused and 100 is sent.
								if (sumToTransfer > state.getBalance()) {
									Toast.makeText(StatisticsActivity.this, "Сумма не может быть больше " + state.getBalance() + "руб", Toast.LENGTH_SHORT).show();
								} else if (sumToTransfer <= 0) {
									Toast.makeText(StatisticsActivity.this, "Сумма должна быть больше нуля", Toast.LENGTH_SHORT).show();
								} else {								
									// Dismissed only after every check passes, so rejected input
									// stays in place for correction.
									dialog.dismiss();
									new UserTask(StatisticsActivity.this.application()) {
										@Override
										protected void success(Object[] result) {
											super.success(result);
											// showStats touches views, so the reload is posted to
											// the UI thread.
											StatisticsActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showStats();
													// refresh statistics
												}
											});
										}
									}.execute(Commander.transferMoney(cn.toString(), sumToTransfer, application().driver()));
								}
							}
						}
					}
				});
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		dialog.show();		
	}
	
	/**
	 * Top-level bonus dialog with three choices: convert to account balance, buy priority, and
	 * transfer to another driver.
	 */
	private void showBonusOperationsDialog() {
		final Dialog dialog = new Dialog(StatisticsActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.bonuses_operations_dialog);
		
		TextView bill = (TextView) dialog.findViewById(R.id.bops_bill);
		TextView priority = (TextView) dialog.findViewById(R.id.bops_priority);
		TextView driver = (TextView) dialog.findViewById(R.id.bops_driver);
		
		bill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Snapshot of the state used for the bonus-balance bound below.
				final State state = application().state();
				dialog.dismiss();
				final Dialog billDialog = new Dialog(StatisticsActivity.this);
				billDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				billDialog.setContentView(R.layout.bonuses_to_bill_dialog);
				
				Button ok = (Button) billDialog.findViewById(R.id.btb_ok_button);
				Button cancel = (Button) billDialog.findViewById(R.id.btb_cancel_button);
				
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						billDialog.dismiss();
					}
				});
				
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						EditText sumEdit = (EditText) billDialog.findViewById(R.id.btb_sum);
						CharSequence sum = sumEdit.getText();
						if (sum==null || "".equals(sum.toString())) {
							Toast.makeText(StatisticsActivity.this, "Количество бонусов не указано", Toast.LENGTH_SHORT).show();
						} else {
							int sumBonuses;
							try {
								sumBonuses = Integer.parseInt(sum.toString());
							} catch (Exception e) {
								Toast.makeText(StatisticsActivity.this, "Количество бонусов указано не верно", Toast.LENGTH_SHORT).show();
								return;
							}
							// Here the sign is checked before the upper bound, the reverse of the
							// money transfer. With 40 bonuses, 0 and 50 are refused and 40 is
							// sent.
							if (sumBonuses<=0) {
								Toast.makeText(StatisticsActivity.this, "Количество бонусов должно быть больше нуля", Toast.LENGTH_SHORT).show();
							} else if (sumBonuses>state.getBonusBalance()) {
								Toast.makeText(StatisticsActivity.this, "Количество бонусов не должно превышать " + state.getBonusBalance(), Toast.LENGTH_SHORT).show();
							} else {
								billDialog.dismiss();
								new UserTask(StatisticsActivity.this.application()) {
									@Override
									protected void success(Object[] result) {
										super.success(result);
										StatisticsActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showStats();
											}
										});										
									}
								}.execute(Commander.bonusesToBill(sumBonuses, application().driver()));
							}
						}
					}
				});
				
				billDialog.show();
			}
		});
		
		priority.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Fetches the priority offer. Its fields are filled in processResponse and read in
				// success.
				new UserTask(
						application(),
						false
				) {				
					String priority;
					String starts;
					int days,price;
					State state;
					
					@Override
					protected Object processResponse(int index, String request, String response) {
						// The same reply is parsed twice, as a parameter map and as a State. The
						// parsed State, not the application's, is later compared with the price.
						if (index==0 && response!=null) {
							Map<String,String> stateParams = Parser.parseParams(response);
							state = Parser.parseState(response);
							if (stateParams!=null && stateParams.size()>0) {
								priority=stateParams.get("priority");
								starts=stateParams.get("priority_starts");
								// If parsing fails, days and price keep 0, or only price keeps 0
								// when just the second value fails. A price of 0 always passes the
								// bonus check.
								try {
								days=Integer.parseInt(stateParams.get("priority_buy_days"));
								price=Integer.parseInt(stateParams.get("priority_buy_price"));
								} catch (Exception e){}								
							}
							return state;
						}
						return null;
					}
					
					@Override
					protected void success(Object[] result) {
						super.success(result);
						// Without a priority name nothing is shown and the flow ends silently.
						if (priority==null || "".equals(priority)) {
							return;
						}
						StatisticsActivity.this.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								// For example, a price of 50 against a bonus balance of 30 only
								// shows a toast; 30 against 50 opens the purchase prompt.
								if (price>state.getBonusBalance()) {
									Toast.makeText(StatisticsActivity.this, "На вашем счету недостаточно бонусов для покупки приоритета", Toast.LENGTH_SHORT).show();
								} else {
									
									String message="Приоритет: "+ priority+"\n"+
											"Длительность действия (дней): "+days+"\n"+
											"Стоимость (бонусов): "+ price+"\n"+
											"Начало действия: "+ starts+"\n\n"+
											"Купить?";
									// Utils.yesNo supplies a dialog with yes_button and no_button;
									// their listeners are attached here before it is shown.
									final Dialog dialog = Utils.yesNo(StatisticsActivity.this, "Покупка приоритета", message, "Купить", "Отмена");
									Button buy = (Button) dialog.findViewById(R.id.yes_button);
									buy.setOnClickListener(new View.OnClickListener() {									
										@Override
										public void onClick(View view) {
											dialog.dismiss();	
											new UserTask(StatisticsActivity.this.application()) {
												@Override
												protected void success(Object[] result) {
													super.success(result);
													StatisticsActivity.this.runOnUiThread(new Runnable() {														
														@Override
														public void run() {
															showStats();
														}
													});
												}
											}.execute(Commander.buyPriority(StatisticsActivity.this.application().driver()));
										}
									});
									Button cancel = (Button) dialog.findViewById(R.id.no_button);
									cancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											dialog.dismiss();
										}
									});
									dialog.show();
								}
							}
						});
					}					
				}.execute(Commander.retrievePriorityBuyParams(application().driver()));
				
			}
		});
		
		driver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same flow as the balance transfer, but bounded by the bonus balance and sent
				// with transferBonus.
				final State state = application().state();
				dialog.dismiss();
				final Dialog driverDialog = new Dialog(StatisticsActivity.this);
				driverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				driverDialog.setContentView(R.layout.bonuses_to_driver_dialog);
				
				Button ok = (Button) driverDialog.findViewById(R.id.trans_ok_button);
				Button cancel = (Button) driverDialog.findViewById(R.id.transf_cancel_button);
				
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						driverDialog.dismiss();
					}
				});
				
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TextView callNameText = (TextView) driverDialog.findViewById(R.id.transf_call_name);
						TextView sumText = (TextView) driverDialog.findViewById(R.id.transf_sum);
						CharSequence cn = callNameText.getText();
						if (cn==null || "".equals(cn.toString())) {
							Toast.makeText(StatisticsActivity.this, "Позывной получателя не указан", Toast.LENGTH_SHORT).show();
						} else {
							CharSequence sum = sumText.getText();
							if (sum==null || "".equals(sum.toString())) {
								Toast.makeText(StatisticsActivity.this, "Количество бонусов не указано", Toast.LENGTH_SHORT).show();
							} else {
								int sumToTransfer;
								try {
									sumToTransfer = Integer.parseInt(sum.toString());
								} catch (Exception e) {
									Toast.makeText(StatisticsActivity.this, "Введено некорректное количество бонусов", Toast.LENGTH_SHORT).show();
									return;
								}
								// The upper bound is checked first. With 20 bonuses, 25 is
								// refused, -1 is refused and 20 is sent.
								if (sumToTransfer > state.getBonusBalance()) {
									Toast.makeText(StatisticsActivity.this, "Количество бонусов не может быть больше " + state.getBonusBalance(), Toast.LENGTH_SHORT).show();
								} else if (sumToTransfer <= 0) {
									Toast.makeText(StatisticsActivity.this, "Количество бонусов должно быть больше нуля", Toast.LENGTH_SHORT).show();
								} else {								
									driverDialog.dismiss();
									new UserTask(StatisticsActivity.this.application()) {
										@Override
										protected void success(Object[] result) {
											super.success(result);
											StatisticsActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showStats();
												}
											});
										}
									}.execute(Commander.transferBonus(cn.toString(), sumToTransfer, application().driver()));
								}
							}
						}						
					}
				});
				
				driverDialog.show();
			}
		});
		
		dialog.show();	
	}

	@Override
	public void taskStarted() {
		// The statistics request has its own inner progress, so base start handling runs only when
		// the application's current task is a different object. The comparison is by reference.
		if (application().userTask() != statsTask) {
			super.taskStarted();
		}
	}

	@Override
	public void taskFinished() {
		// Same by-reference exclusion as in taskStarted, so the base start and finish calls stay
		// paired for other tasks.
		if (application().userTask() != statsTask) {
			super.taskFinished();
		}
	}

	@Override
	protected boolean routed() {
		// The state is read before the base routing; the local checks below apply only when the
		// base did not route.
		State state = state();
		boolean routed = super.routed();
		Logger.log("routed. state: " + state + ", routed: " + routed);
		if (!routed) {
			// Counts as routed when accepting or on order. Accepting is checked first, so it wins
			// if both are true.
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
}
