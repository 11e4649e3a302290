/*
 * Shows one distributed order for the driver to take and keeps it current while the screen is
 * visible. onCreate restores the order and a listener mode from saved state or the launching
 * intent, fills the views through refreshCall, and wires the take-order button. onResume registers
 * this activity as one of three call listeners according to dcMode, and onPause removes all three.
 * Each update passed to distributedCallsUpdated replaces the held order by id, and the screen
 * closes once that order disappears. routed closes the screen once the driver is no longer free.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.CreditMode;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.listeners.DistributedCallsListener;
import org.quavilia.taxi42.passenger2.models.GeoPosition;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class TakeOrderActivity extends StatusableActivity implements DistributedCallsListener {
	private TextView from;
	private TextView to;
	private TextView remark;
	private TextView bonus;
	private TextView price;
	private Button takeOrderButton;
	/**
	 * Only ever reset to zero, in onPause and onResume.
	 */
	private int clicksCount = 0;
	/**
	 * Chooses which listener onResume registers: 1 all calls, 2 nearest, 3 advanced; any other
	 * value registers none, so the order is never refreshed.
	 */
	private int dcMode = 0;
	/**
	 * The order being shown, looked up again by id on each listener update; null means the screen
	 * has nothing to show and finishes.
	 */
	private DistributedCall call = null;
	private View cargoGroup;
	private TextView cargo;
	private View carGroup;
	private TextView car;
	
	/**
	 * Saved instance state takes precedence over the intent: the intent is read only if no order
	 * came from the bundle, and dcMode is then overwritten as well. Without a usable order the
	 * activity finishes before any layout is set, so no view field is assigned in that case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.log("[TakeOrderActivity] showProgress" );
		super.onCreate(savedInstanceState);
		if(isFinishing()) {
			Logger.log("[TakeOrderActivity] showProgress completed (finishing)" );
			return;
		}
		if(savedInstanceState != null) {
			dcMode = savedInstanceState.getInt("dcMode", 0);
			String callJson = savedInstanceState.getString("dcCall", null);
			if(callJson != null && !"".equals(callJson))
				call = application().deserialize(callJson, DistributedCall.class);
		}
		if(call == null) {
			Intent intent = this.getIntent();
			if(intent != null) {
				dcMode = intent.getIntExtra("dcMode", 0);
				String callJson = intent.getStringExtra("dcCall");
				if(callJson != null && !"".equals(callJson))
					call = application().deserialize(callJson, DistributedCall.class);
			}
		}
		if(call == null) {
			finish();
			Logger.log("[TakeOrderActivity] showProgress completed (call == null)" );
			return;
		}
		setContentView(R.layout.take_order_activity);

	
		this.from = (TextView) findViewById(R.id.order_from_text);
		this.to = (TextView) findViewById(R.id.order_to_text);
		this.remark = (TextView) findViewById(R.id.order_comment_text);
		this.bonus = (TextView) findViewById(R.id.bonus_mark);
		this.price = (TextView) findViewById(R.id.order_price_text);
		this.takeOrderButton = (Button) findViewById(R.id.button_take_order);
		cargoGroup =  findViewById(R.id.cargo_group);
		cargo = (TextView) findViewById(R.id.cargo_text);
		carGroup =  findViewById(R.id.car_group);
		car = (TextView) findViewById(R.id.car_text);
		// Light state makes the order block open a map from the last known position to the pickup
		// point. If no position is known, the from coordinates are left out and only the
		// destination is passed.
		if(state().isLight()) {
			findViewById(R.id.ao_order_info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeoPosition pos = application().getLastPosition();

					Intent intent = new Intent(TakeOrderActivity.this, MapActivity.class);
					if(pos != null) {
						intent.putExtra("fromLat", pos.getLat());
						intent.putExtra("fromLon", pos.getLon());
					}
					intent.putExtra("toLat", call.getLat());
					intent.putExtra("toLon", call.getLon());
					// Builds the pickup label the same way refreshCall builds its from text:
					// street, then house, flat and entry parts only when non-null, then a town
					// note that depends on whether the town equals TaxiDriver.NO_TOWN.
					intent.putExtra("to", call.getStreet() + (call.getHouse() != null ? ", д." + call.getHouse() : "") + (call.getFlat() != null ? ", кв." + call.getFlat() : "") + (call.getEntry() != null ? ", п." + call.getEntry() : "") + (call.getTown() != null ? (TaxiDriver.NO_TOWN.equals(call.getTown()) ? " (информация для водителей)" : " (межгород: " + call.getTown() + ")") : ""));
					intent.putExtra("from", "Я");
					startActivity(intent);
				}
			});
		}
		findViewById(R.id.button_take_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is sent only while the driver is free, so repeated taps after the
				// state changes do nothing.
				if(call != null && state().isFree()) {
					new UserTask(application()).execute(Commander.takeOrder(call.getId(), 10, application().driver()));
				}
			}
		});
		// Cargo and car rows are hidden in light state, matching refreshCall, which fills them
		// only when not light.
		cargoGroup.setVisibility(state().isLight() ? View.GONE : View.VISIBLE);
		carGroup.setVisibility(state().isLight() ? View.GONE : View.VISIBLE);
		refreshCall();
		Logger.log("[TakeOrderActivity] showProgress completed" );
	}

	/**
	 * All three listener slots are cleared regardless of dcMode, so this activity receives no
	 * updates while paused.
	 */
	@Override
	protected void onPause() {
		Logger.log("[TakeOrderActivity] onPause" );
		super.onPause();
		clicksCount = 0;
		application().removeAllDistributedCallsListener();
		application().removeNearestDistributedCallsListener();
		application().removeAdvancedDistributedCallsListener();
		Logger.log("[TakeOrderActivity] onPause completed" );
	}

	@Override
	protected void onResume() {
		Logger.log("[TakeOrderActivity] onResume" );
		super.onResume();
		clicksCount = 0;
		switch(dcMode) {
		case 1 :
			application().setAllDistributedCallsListener(this);
			break;
		case 2 :
			application().setNearestDistributedCallsListener(this);
			break;
		case 3 :
			application().setAdvancedDistributedCallsListener(this);
			break;
		}
		Logger.log("[TakeOrderActivity] onResume completed" );
	}
	
	/**
	 * Handles the case where the parent did not route: a driver who is no longer free is sent to
	 * OrderActivity if on an order, and this screen finishes either way. Returns true whenever
	 * either check routed.
	 */
	@Override
	protected boolean routed() {
		Logger.log("[TakeOrderActivity] routed");
		State state = state();
		boolean routed = super.routed();
		Logger.log("[TakeOrderActivity] routed. State: " + state + ", routed: " + routed);
		if(!routed) {
			routed = !state.isFree();
			if(routed) Logger.log("[TakeOrderActivity] ROUTED!");
			if(routed) {
				if(state.isOnOrder())
					startActivity(new Intent(this, OrderActivity.class));
				finish();
			}
		}
		Logger.log("[TakeOrderActivity] routed completed" );
		return routed;
	}
	
	/**
	 * Rebuilds every view from the current order, or finishes the activity when there is none.
	 */
	protected void refreshCall() {
		Logger.log("[TakeOrderActivity] refreshCall" );
		// A local copy is used because distributedCallsUpdated may replace the field.
		DistributedCall d = call;
		if(d == null) {
			Logger.log("[TakeOrderActivity] refreshCall completed (call == null)" );
			finish();
		} else {			
			String f = d.getStreet() + (d.getHouse() != null ? ", д." + d.getHouse() : "") + (d.getFlat() != null ? ", кв." + d.getFlat() : "") + (d.getEntry() != null ? ", п." + d.getEntry() : "") + (d.getTown() != null ? (TaxiDriver.NO_TOWN.equals(d.getTown()) ? " (информация для водителей)" : " (межгород: " + d.getTown() + ")") : "");
			String t = d.getDestStreet() != null ? d.getDestStreet() + (d.getDestHouse() != null ? ", д." + d.getDestHouse() : "") : "";
			from.setText(f);
			// t is never null, because a missing destination street yields an empty string, which
			// hides the whole destination group.
			if(t == null || "".equals(t)) {
				findViewById(R.id.addr_to_group).setVisibility(View.GONE);
			} else {
				findViewById(R.id.addr_to_group).setVisibility(View.VISIBLE);
				to.setText(t);
			}
			// Stacks optional sections, each followed by a blank line: scheduled time when dt is
			// positive, one payment note for TICKET or NO_TICKET, then the free remark. For
			// example, dt greater than zero, TICKET, and a null remark give two sections; with
			// nothing set the remark view is hidden.
			StringBuilder remarkText = new StringBuilder();
			if(d.getDt() > 0)
				remarkText.append("НА ВРЕМЯ: " + Utils.timeToStringDDMMYYYYHHMM(d.getDt()) + "\n\n");
			if(d.getCreditMode() == CreditMode.TICKET)
				remarkText.append("БЕЗНАЛИЧНЫЙ РАСЧЕТ (ТРЕБУЕТСЯ ТАЛОН)\n\n");
			if(d.getCreditMode() == CreditMode.NO_TICKET)
				remarkText.append("БЕЗНАЛИЧНЫЙ РАСЧЕТ (ТАЛОН НЕ ТРЕБУЕТСЯ)\n\n");
			if(d.getRemark() != null)
				remarkText.append(d.getRemark());
			if(remarkText.length() > 0) {
				remark.setVisibility(View.VISIBLE);
				remark.setText(remarkText.toString());
			} else {
				remark.setVisibility(View.GONE);		
			}
			if(d.getPrice() > 0) {
				price.setVisibility(View.VISIBLE);
				price.setText((d.getPrice() > 0 ? String.valueOf(d.getPrice()) + "р" : ""));
			} else {
				price.setVisibility(View.GONE);
			}
			// The bonus text is always set, but it is shown only for a positive bonus count.
			bonus.setText("Заказ с бонусами (" + d.getBonuses() + ")");
			bonus.setVisibility(d.getBonuses() > 0 ? View.VISIBLE : View.GONE);

			State state = state();
			if(!state.isLight()) {
				Map<String, String> cargoTypes =  application().getCargoTypes();
				Map<String, String> carTypes =  application().getCarTypes();
				String cargoText = d.getCargo();
				// Type ids are looked up as string keys, and only ids above zero are looked up.
				// For example, cargo "boxes" with a type id whose name is "furniture" shows "boxes
				// (furniture)"; with no cargo text only the type name is shown; with neither the
				// field stays empty.
				String cargoTypeText = (d.getCargoTypeId() > 0) ? cargoTypes.get(String.valueOf(d.getCargoTypeId())) : null;
				cargo.setText("");
				if(cargoText != null && !"".equals(cargoText)) {
					if(cargoTypeText != null && !"".equals(cargoTypeText)) {
						cargo.setText(cargoText + " (" + cargoTypeText + ")");
					} else {
						cargo.setText(cargoText);
					}
				} else {
					if(cargoTypeText != null && !"".equals(cargoTypeText)) {
						cargo.setText(cargoTypeText);
					}
				}

				String carTypeText = (d.getCargoCarTypeId() > 0) ? carTypes.get(String.valueOf(d.getCargoCarTypeId())) : null;
				car.setText(carTypeText == null ? "" : carTypeText);
			}
			Logger.log("[TakeOrderActivity] refreshCall completed" );
		}
	}

	/**
	 * The held order is cleared first and set again only if an entry with the same id is present.
	 * A null or empty list therefore leaves it null, and refreshCall then finishes the screen.
	 */
	@Override
	public void distributedCallsUpdated(List<DistributedCall> calls) {
		Logger.log("[TakeOrderActivity] distributedCallsUpdated" );
		DistributedCall c = call;
		if(c == null) {
			Logger.log("[TakeOrderActivity] distributedCallsUpdated completed (call == null)" );
			finish();
		} else {
			call = null;
			if(calls != null && calls.size() > 0) {
				for(DistributedCall dc : calls) {
					if(dc.getId() == c.getId()) {
						call = dc;
						break;
					}
				}
			}
			refreshCall();
			Logger.log("[TakeOrderActivity] distributedCallsUpdated completed" );
		}
	}
}
