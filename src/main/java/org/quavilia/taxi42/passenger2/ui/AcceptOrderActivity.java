/*
 * Shows an incoming order offer and lets the driver accept it with a ten-minute arrival or reject
 * it after confirming. onCreate binds the views and click listeners once. updateState overrides
 * the parent's hook and refills the views from the shared state() on each call. routed decides
 * whether this screen should close or hand over to OrderActivity. Light orders hide the cargo and
 * car rows and make the order info open MapActivity toward the order's place. Accept and reject
 * both run a UserTask with a Commander request built from application().driver().
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.GeoPosition;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class AcceptOrderActivity extends StatusableActivity {

	private TextView from, to, remark, bonus, price;
	private Button reject;
	private Button tenMinButton;
	
	private TextView cargo;
	private TextView car;
	private View cargoGroup, carGroup;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// initial settings
    	super.onCreate(savedInstanceState);
        
        // When the parent's onCreate has already called finish, returning here skips inflating the
        // layout and wiring listeners for a closing screen.
        if (isFinishing()) return;
        // view
        setContentView(R.layout.accept_order_activity);
        
        // from address
        from = (TextView) findViewById(R.id.order_from_text);
        // to address
        to = (TextView) findViewById(R.id.order_to_text);
        // remark
        remark = (TextView) findViewById(R.id.order_comment_text);
        // bonus
        bonus = (TextView) findViewById(R.id.bonus_mark);
        // price
        price = (TextView) findViewById(R.id.order_price_text);
        // reject button
        reject = (Button) findViewById(R.id.button_reject);
        // ten minutes button
        tenMinButton = (Button) findViewById(R.id.button_10min);
                
        cargoGroup = findViewById(R.id.cargo_group);
        cargo = (TextView) findViewById(R.id.cargo_text);
        carGroup = findViewById(R.id.car_group);
        car = (TextView) findViewById(R.id.car_text);
        
        // if getting light order set corresponding click listener
        if (state().isLight()) {
        	// Only light orders get this listener, so only they turn the whole info block into a
        	// tap target.
        	findViewById(R.id.ao_order_info).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Start coordinates go into the intent only when a last known position exists,
			        // so otherwise MapActivity receives no fromLat/fromLon extras; the destination
			        // always comes from the order state.
			        GeoPosition lastPosition = application().getLastPosition();
			        State state = state();
			        Intent mapIntent = new Intent(AcceptOrderActivity.this, MapActivity.class);
			        if (lastPosition != null) {
			        	mapIntent.putExtra("fromLat", lastPosition.getLat());
			        	mapIntent.putExtra("fromLon", lastPosition.getLon());
			        }
			        mapIntent.putExtra("toLat", state.getLat());
			        mapIntent.putExtra("toLon", state.getLon());
			        mapIntent.putExtra("to", state.getPlace());
			        mapIntent.putExtra("from", "\u042F");
			        mapIntent.putExtra("ao", true);
			        startActivity(mapIntent);
				}
			});
        }
        // set reject button click listener
        reject.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reject goes through the back-press path, so the confirmation dialog and the
				// reject request are handled in one place.
				onBackPressed();
			}
		});
        // set ten minutes click listener
        tenMinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes 10 to Commander.acceptOrder to match the ten-minute button; the result is
				// left to the base UserTask, with no local callback.
				new UserTask(application()).execute(Commander.acceptOrder(10, application().driver()));
			}
		});
        
        // show or hide additional order info
        cargoGroup.setVisibility(state().isLight() ? View.GONE : View.VISIBLE);
        // Visibility is decided once here from the order type; updateState fills the cargo and car
        // texts only for orders that are not light.
        carGroup.setVisibility(state().isLight() ? View.GONE : View.VISIBLE);
        
	}
	
	@Override
	public void onBackPressed() {
		final State state = state();
		// While the offer is pending, back does not leave the screen but asks for confirmation; in
		// any other state the default back behaviour runs.
		if (state.isAcceptingOrder()) {
			final Dialog dialog = Utils.yesNo(this, "Отказ от заказа", "Отказаться от заказа?", "Да", "Нет");
			dialog.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			dialog.dismiss();
	    			// The task overrides success to inspect the state returned after the reject
	    			// request; if it still reports a pending offer, the rejection did not take
	    			// effect and a toast says so.
	    			new UserTask(application()) {

						@Override
						protected void success(Object[] result) {
							super.success(result);
							// this.state is the task's own field, not the activity's; a null value
							// skips the toast.
							if (this.state != null && this.state.isAcceptingOrder()) {
								Toast.makeText(AcceptOrderActivity.this, "Заказ не отменен", Toast.LENGTH_SHORT).show();
							}
						}
	    				
	    			}.execute(Commander.rejectOrder(1, application().driver()));
	    		}
	    	});

	    	dialog.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No only closes the dialog; the offer stays pending and the screen stays
					// open.
					dialog.dismiss();

				}
			});
	    	dialog.show();
		} else {
			super.onBackPressed();
		}
	}
		
	
	@Override
    public void updateState() {
    	super.updateState();
    	// The parent's update may finish the activity; writing into views after that is skipped.
    	if (isFinishing()) return;
    	final State state = state();
    	
    	// from address
    	from.setText(state.getPlace());
    	// to address
    	if (state.getPlaceTo() != null && !"".equals(state.getPlaceTo())) {
    		findViewById(R.id.addr_to_group).setVisibility(View.VISIBLE);
    		to.setText(state.getPlaceTo());
    	} else {
    		findViewById(R.id.addr_to_group).setVisibility(View.GONE);
    	}
    	
    	// Parts are appended in a fixed order: scheduled time line, cashless line, then the remark
    	// after an extra newline. With a time and remark "x" but no cashless mark, the text is the
    	// time line, an empty line, then "x".
    	StringBuilder remarkText = new StringBuilder();
    	// work time
    	if (state.getWorkTime() > 0) {
    		remarkText.append("НА ВРЕМЯ: ").append(Utils.timeToStringDDMMYYYYHHMM(state.getWorkTime())).append("\n");
    	}
    	// credite mark
    	if (state.isCredit()) {
    		remarkText.append("БЕЗНАЛИЧНЫЙ РАСЧЕТ\n");
    	}
    	// remark
    	if (state.getRemark() != null) { 
    		remarkText.append("\n").append(state.getRemark());
    	} 
    	// make visibility
    	if (remarkText.length() > 0) {
    		remark.setVisibility(View.VISIBLE);
    		remark.setText(remarkText.toString());
    	} else {
    		remark.setVisibility(View.GONE);
    	}
    	
    	// recommended price
    	if (state.getRecommendedPrice() > 0) {
    		price.setVisibility(View.VISIBLE);
    		price.setText(state.getRecommendedPrice() > 0 ? String.valueOf(state.getRecommendedPrice()) + "р" : "");
    	} else {
    		price.setVisibility(View.GONE);
    	}
    	// bonuses
    	bonus.setText("Заказ с бонусами (" + state.getBonuses() + ")");
    	// bonuses alert
    	bonus.setVisibility((state.getBonuses() > 0) ? View.VISIBLE : View.GONE);
    	
    	
    	// Cargo and car type ids are looked up by their string form in maps from the application;
    	// an id of zero or below skips the lookup.
    	if (!state.isLight()) {
    		final Map<String, String> cargoTypes = application().getCargoTypes();
    		final Map<String, String> carTypes = application().getCarTypes();
    		
    		String cargoText = state.getCargo();
    		String cargoType = (state.getCargoId() > 0) ? cargoTypes.get(String.valueOf(state.getCargoId())) : null;
    		
    		// Cleared first so old text does not remain. Both description and type give
    		// "description (type)", only one gives that one, neither leaves it empty.
    		cargo.setText("");
    		if (cargoText != null && !"".equals(cargoText)) {
    			if (cargoType != null && !"".equals(cargoType)) {
    				cargo.setText(cargoText + " (" + cargoType + ")");
    			} else {
    				cargo.setText(cargoText);
    			}
    		} else if (cargoType != null && !"".equals(cargoType)) {
    			cargo.setText(cargoType);
    		}
    		String carType = (state.getCargoCarTypeId() > 0) ? carTypes.get(String.valueOf(state.getCargoCarTypeId())) : null;
    		// A missing or unknown car type id leaves the car text empty.
    		car.setText((carType != null) ? carType : "");
    	}
    	
    }

	@Override
	protected boolean routed() {
		// Parent routing takes precedence; only when it did not route does this screen check
		// whether the offer is still pending.
		boolean routed = super.routed();
		if (!routed) {
			State state = state();
			// Once the offer is no longer pending the screen closes, opening OrderActivity first
			// if the driver is now on the order; returning true reports that routing was handled.
			if (!state.isAcceptingOrder()) {
				if (state.isOnOrder()) {
					startActivity(new Intent(this, OrderActivity.class));
				}
				finish();
				routed = true;
			} 
		} 
		return routed;

	}
	
}
