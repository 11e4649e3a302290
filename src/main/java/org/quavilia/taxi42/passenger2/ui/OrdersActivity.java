/*
 * Shows the orders that can be taken, split across three tabs: all orders, nearest orders and
 * timed orders, with tags "0", "1" and "2". Choosing a tab, or resuming the screen, cancels any
 * running fetch. It then registers this activity with the application as the listener for that
 * tab's category only and starts a one-shot UserTask for the same category. Fetched results and
 * later pushed updates both go through applyData, which refills the tab's ListView and keeps the
 * scroll position. Tapping an order whose state is 0, while the driver state is free, opens
 * TakeOrderActivity with a mode number that depends on the tab.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.TaxiDriver;
import org.quavilia.taxi42.passenger2.listeners.DistributedCallsListener;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class OrdersActivity extends StatusableActivity implements DistributedCallsListener {
	/**
	 * Tab "1" shows this list, tab "0" shows all, and tab "2" shows adv; every lookup by tag below
	 * uses that mapping.
	 */
	private ListView near;
	private ListView all;
	private ListView adv;
	private TabHost tabs;
	
	
	/**
	 * Fetch started for the current tab, or null when none is running; success and failure set it
	 * back to null, and taskStarted/taskFinished compare against it.
	 */
	private UserTask ordersTask = null;
	
	/**
	 * Kept as a field so ordersResumer can call it directly to reload whichever tab is current.
	 */
	private TabHost.OnTabChangeListener tabListener = null; 
	
	/**
	 * Carries the delayed reload from onResume and the posted list update from a fetch's success
	 * callback.
	 */
	private Handler handler = new Handler();
	
	public static final long ORDERS_PERIOD = 5000L;
	

	/**
	 * Builds an adapter over the given list; the list becomes the adapter's backing store, so
	 * later clear/addAll calls in applyData act on it.
	 */
	private ArrayAdapter<DistributedCall> getFlatOrdersAdapter(List<DistributedCall> list) {
		Logger.log("[OrdersActivity] getFlatOrdersAdapter");

		ArrayAdapter<DistributedCall> res = new ArrayAdapter<DistributedCall>(this, R.layout.order_info, list) {

							@Override
							public View getView(int position, View convertView,
									ViewGroup parent) {

	
								// A fresh row is inflated on every call and convertView is
								// ignored, so colours and GONE visibilities set below never carry
								// over from another order's row.
								LayoutInflater vi = (LayoutInflater) getApplicationContext()
										.getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);
								View v = vi.inflate(R.layout.order_info, null);
								
								DistributedCall dcCall = getItem(position);
								
								TextView fromText = (TextView) v.findViewById(R.id.order_from_text);
								TextView toText = (TextView) v
										.findViewById(R.id.order_to_text);
								TextView commentText = (TextView) v
										.findViewById(R.id.order_comment_text);
								TextView bonusText = (TextView) v
										.findViewById(R.id.bonus_mark);
								TextView priceText = (TextView) v
										.findViewById(R.id.order_price_text);
								TextView fromArrowText = (TextView) v
										.findViewById(R.id.from_arrow);
								TextView toArrowText = (TextView) v
										.findViewById(R.id.to_arrow);
								TextView carTypeText = (TextView) v
										.findViewById(R.id.car_text);
								TextView cargoText = (TextView) v
										.findViewById(R.id.cargo_text);
								
								// Cargo and car-type texts are filled only when the state is not
								// light; otherwise they keep whatever the layout defines.
								State st = state();
								if (!st.isLight()) {

									Map<String, String> cargoTypes = application().getCargoTypes();
									Map<String, String> carTypes = application().getCarTypes();
									
									String cargo = dcCall.getCargo();
									// An id of 0 or less means no type; a positive id is looked up
									// by its decimal string, e.g. id 3 looks up key "3", and a
									// missing key gives null.
									String cargoType = dcCall.getCargoTypeId() > 0 ? (cargoTypes.get(String.valueOf(dcCall.getCargoTypeId()))) : null;
									
									cargoText.setText("");
									
									// Cargo "boxes" with type "fragile" gives "boxes (fragile)",
									// type alone gives just the type, and with neither the text
									// stays empty.
									if (cargo != null && !"".equals(cargo)) {
										if (cargoType != null && !"".equals(cargoType)) {
											cargoText.setText(cargo + " (" + cargoType + ")");
										} else {
											cargoText.setText(cargo);
										}
									} else {
										if (cargoType != null && !"".equals(cargoType)) {
											cargoText.setText(cargoType);
										}
									}
									
									String carType = dcCall.getCargoCarTypeId() > 0 ? (carTypes.get(String.valueOf(dcCall.getCargoCarTypeId()))) : null;
									carTypeText.setText(carType != null ? carType : "");
								}
								
								
								
								// Street, then house, flat and entry parts for whichever are
								// non-null, then a town suffix: NO_TOWN adds a note for drivers,
								// and any other town adds an intercity label with the town name.
								// Street "A" with house "5" and the rest null gives "A, д.5".
								fromText.setText(dcCall.getStreet()
										+ (dcCall.getHouse() != null ? ", д."
										+ dcCall.getHouse() : "")
										+ (dcCall.getFlat() != null ? ", кв."
										+ dcCall.getFlat() : "")
										+ (dcCall.getEntry() != null ? ", п."
										+ dcCall.getEntry() : "")
										+ (dcCall.getTown() != null ? TaxiDriver.NO_TOWN.equals(dcCall.getTown()) ? " (информация для водителей)" : " (межгород: "
										+ dcCall.getTown() + ")" : ""));
								// Destination appears only when a destination street exists; the
								// house part is added only alongside it.
								toText.setText(dcCall.getDestStreet() != null ? 
										dcCall.getDestStreet() + 
										(dcCall.getDestHouse() != null ? ", д."
												+ dcCall.getDestHouse() : "") 
												: "");
								// The comment view holds the order's date and time when dt is
								// positive, and is empty otherwise.
								commentText
										.setText(dcCall.getDt() > 0 ? Utils.timeToStringDDMMYYYYHHMM(dcCall
												.getDt()) : "");
								// Price 250 shows as "250р"; zero or negative leaves it empty, and
								// the view is then hidden below.
								priceText.setText(dcCall.getPrice() > 0 ? String
										.valueOf(dcCall.getPrice()) + "р" : "");
								
								// Text is always set, but the mark shows only for a positive bonus
								// count.
								bonusText.setText("Заказ с бонусами (" + dcCall.getBonuses() + ")");
								bonusText.setVisibility(dcCall.getBonuses() > 0 ? View.VISIBLE : View.GONE);
								
								// Views left with empty text are hidden; the destination arrow is
								// hidden together with the destination.
								CharSequence comment = commentText.getText();
								if (comment == null || "".equals(comment)) {
									commentText.setVisibility(View.GONE);
								}
	
								CharSequence to = toText.getText();
								if (to == null || "".equals(to)) {
									toText.setVisibility(View.GONE);
									toArrowText.setVisibility(View.GONE);
								}
	
								CharSequence price = priceText.getText();
								if (price == null || "".equals(price)) {
									priceText.setVisibility(View.GONE);
								}
								
								
								// Rows whose order state is 1 are drawn in one fixed colour; the
								// click handlers open only state-0 orders, so tapping these rows
								// does nothing.
								if (dcCall.getState() == 1) {
									int fc = Color.parseColor("#84B12C");
									fromArrowText.setTextColor(fc);
									fromText.setTextColor(fc);
									toArrowText.setTextColor(fc);
									toText.setTextColor(fc);
									commentText.setTextColor(fc);
									priceText.setTextColor(fc);
									bonusText.setTextColor(fc);
								}
								
								return v;
							}

						};
		

		Logger.log("[OrdersActivity] getFlatOrdersAdapter completed");
		return res;
		
	}	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Logger.log("[OrdersActivity] onCreate");
    	
        super.onCreate(savedInstanceState);
        // If the base class finished the activity during its own onCreate, no views are built and
        // no listeners are attached.
        if (isFinishing()) {
	    	Logger.log("[OrdersActivity] onCreate completed (finishing)");
        	return;
        }
        
        setContentView(R.layout.orders_activity);
        
        tabs = (TabHost) findViewById(R.id.tabhost_orders);
        
        tabs.setup();
        
        tabs.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        
        // The tab tags "0", "1" and "2" are the keys checked everywhere else; tag "1" uses
        // container tab2 and tag "2" uses tab3.
        tabs.addTab(tabs.newTabSpec("0").setIndicator(Utils.makeTab(this, "Все"))
                .setContent(R.id.tab0));

        tabs.addTab(tabs.newTabSpec("1").setIndicator(Utils.makeTab(this, "Ближайшие"))
                .setContent(R.id.tab2));

        tabs.addTab(tabs.newTabSpec("2").setIndicator(Utils.makeTab(this, "На время"))
                .setContent(R.id.tab3));

        
		// The saved tab is restored before tabListener is attached, so restoring does not start a
		// fetch; the first load comes from ordersResumer, posted in onResume.
		if (savedInstanceState != null)
			tabs.setCurrentTab(savedInstanceState.getInt("current_tab", 0));        
        

        
        tabListener = new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(final String tabId) {
		    	Logger.log("[OrdersActivity] onTabChanged. TabId: " + tabId);

				// Drops a pending delayed reload, so switching tabs right after onResume does not
				// start a second fetch.
				handler.removeCallbacks(ordersResumer);
		    	
				// An older fetch is cancelled so it cannot finish alongside the new one; success
				// also checks the current tab before applying data.
				if (ordersTask != null) {
			    	Logger.log("[OrdersActivity] onTabChanged. ordersTask is not null. cancelling");
					ordersTask.cancel();
					ordersTask = null;
				}
				// All three registrations are removed and then only the new tab's one is set, so
				// pushed updates arrive for a single category at a time.
				application().removeAllDistributedCallsListener();
				application().removeNearestDistributedCallsListener();
				application().removeAdvancedDistributedCallsListener();

				// Shows the loading panel of the tab that getCurrentTabTag now reports; success
				// and failure hide it again.
				showProgress();	
		    	
		    	if ("0".equals(tabId)) {
					application().setAllDistributedCallsListener(OrdersActivity.this);
		    	} else if ("1".equals(tabId)) {
					application().setNearestDistributedCallsListener(OrdersActivity.this);
		    	} else if ("2".equals(tabId)) {
					application().setAdvancedDistributedCallsListener(OrdersActivity.this);
		    	}
		    	
		    		
		    	Logger.log("[OrdersActivity] onTabChanged. Creating new ordersTask");
		    	ordersTask = new UserTask(application())	{
					@Override
					protected Object processResponse(int index,
							String request, String response) {
						List<DistributedCall> res = null;
						
						// Only the first response (index 0) is parsed. A response that Parser recognises
						// as a state message gives an empty list, not null.
						if (index == 0 && response != null) {
					  		 res = new ArrayList<DistributedCall>();
					  		 if (!Parser.isState(response))
					  			Parser.parseDistributedCalls(response, res);
						}							
						  		
						return res;
					}
					
					@Override
					protected void success(final Object[] result) {
				    	Logger.log("[OrdersActivity.run] success");
						super.success(result);
						// Clearing the field marks that no fetch is running, which changes what
						// taskStarted/taskFinished compare against.
						ordersTask = null;			
						
						final List<DistributedCall> calls = new ArrayList<DistributedCall>();
				    	
				    	hideProgress();

				    	// The list update runs as a separate message on the handler's thread after
				    	// success has returned and the progress panel is hidden.
				    	handler.post(new Runnable() {
							
							@Override
							public void run() {
						    	// Exactly one command is executed per fetch, so any other result
						    	// length is ignored; a null or non-list first element leaves calls
						    	// empty, which still clears the list.
						    	if (result != null && result.length == 1) {					    		
						    		
									if (result[0] != null && result[0] instanceof List) {
										calls.addAll((List<DistributedCall>)result[0]);
								  	}
						    		
						    		// Data is applied only if the tab that started this fetch is
						    		// still current, e.g. a fetch started on "0" whose response
						    		// arrives after the user moved to "2" is dropped.
						    		if ("0".equals(tabId) && 
						    				tabId.equals(tabs.getCurrentTabTag()))
							    		applyData(all, calls);
						    		else if ("1".equals(tabId) 
						    				&& tabId.equals(tabs.getCurrentTabTag())) 
						    			applyData(near, calls);
						    		else if ("2".equals(tabId) 
						    				&& tabId.equals(tabs.getCurrentTabTag())) 
						    			applyData(adv, calls);
						    	}									
							}
						});
				    	
				    	Logger.log("[OrdersActivity.run] success completed");
					}
			  		  			  		 

					@Override
					protected void failure(boolean canceled, Exception ex) {
				    	Logger.log("[OrdersActivity.run] failure");
						super.failure(canceled, ex);
						// A cancelled or failed fetch also clears the field and hides the progress
						// panel, but leaves the list unchanged.
						ordersTask = null;
				    	hideProgress();
				    	Logger.log("[OrdersActivity.run] failure completed");
				    }
		    	};

		    	Logger.log("[OrdersActivity] onTabChanged. OrdersTask executing: " + tabId);
		    	// One command per tab; the nearest-orders request is always built with 0.0, 0.0 as
		    	// its coordinate arguments.
		    	if ("0".equals(tabId)) {
		    		ordersTask.execute(Commander.retrieveDistributedCalls(0, application().driver()));
		    	} else if ("1".equals(tabId)) {
		    		ordersTask.execute(Commander.retrieveNearDistributedCalls(0.0, 0.0, application().driver()));
		    	} else if ("2".equals(tabId)) {
		    		ordersTask.execute(Commander.retrieveAdvDistributedCalls(application().driver()));
		    	}
		    	
		    	Logger.log("[OrdersActivity] onTabChanged completed");
			}
		};

        tabs.setOnTabChangedListener(tabListener);
               

        
        
        near = (ListView) findViewById(R.id.near_orders_list);
           
        
        
        // The three click handlers differ only in their list and dcMode: nearest sends 2, timed
        // sends 3, all sends 1.
        near.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// A free driver state is required; any other state only shows a toast telling the
				// driver to go on the line.
				if (state().isFree()) {

					final Adapter a = near.getAdapter();
					// Guards against a position that no longer exists after the adapter was
					// refilled.
					if (a == null || position >= a.getCount()){
						return;
					}
					
					Object obj = a.getItem(position);
					if (obj != null && obj instanceof DistributedCall)
						 {
						DistributedCall dc = (DistributedCall) obj;
						
						// Only orders in state 0 are opened; the order is passed as a serialized
						// extra built by the application.
						if (dc.getState() == 0) {
						
						Intent intent = new Intent(OrdersActivity.this, TakeOrderActivity.class);
						intent.putExtra("dcCall", application().serialize(dc));
						intent.putExtra("dcMode", 2);
						
						
						startActivity(intent);
						
						}
						 }

				} else {
					Toast.makeText(OrdersActivity.this,
							"Для взятия заказа необходимо выйти на линию",
							Toast.LENGTH_LONG)
							.show();
				}
				
			}
        	
       	});
        
        
        
        adv = (ListView) findViewById(R.id.adv_orders_list);
           
        
        
        adv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				if (state().isFree()) {

					final Adapter a = adv.getAdapter();
					if (a == null || position >= a.getCount()){
						return;
					}
					
					Object obj = a.getItem(position);
					if (obj != null && obj instanceof DistributedCall)
						 {
						DistributedCall dc = (DistributedCall) obj;
						
						if (dc.getState() == 0) {
						
						Intent intent = new Intent(OrdersActivity.this, TakeOrderActivity.class);
						intent.putExtra("dcCall", application().serialize(dc));
						intent.putExtra("dcMode", 3);
						
						
						startActivity(intent);
						
						}
						 }

				} else {
					Toast.makeText(OrdersActivity.this,
							"Для взятия заказа необходимо выйти на линию",
							Toast.LENGTH_LONG)
							.show();
				}
				
			}
        	
       	});
        
   		
        
        all = (ListView) findViewById(R.id.all_orders_list);
           
        
        
        all.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				if (state().isFree()) {

					final Adapter a = all.getAdapter();
					if (a == null || position >= a.getCount()){
						return;
					}
					
					Object obj = a.getItem(position);
					if (obj != null && obj instanceof DistributedCall)
						 {
						DistributedCall dc = (DistributedCall) obj;
						
						if (dc.getState() == 0) {
						
						Intent intent = new Intent(OrdersActivity.this, TakeOrderActivity.class);
						intent.putExtra("dcCall", application().serialize(dc));
						intent.putExtra("dcMode", 1);
						
						
						startActivity(intent);
						
						}
						 }

				} else {
					Toast.makeText(OrdersActivity.this,
							"Для взятия заказа необходимо выйти на линию",
							Toast.LENGTH_LONG)
							.show();
				}
				
			}
        	
       	});
        
        
        // When the state is not light, the indicator of tab "1" (index 1) is hidden; the tab
        // itself is still registered.
        if (!state().isLight()) {
        	tabs.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
        }
       
        
        Logger.log("[OrdersActivity] onCreate completed");
    }
    
    
    /**
     * Null calls are ignored. The first call for a list creates its adapter with calls as the
     * backing list. Later calls replace the contents and try to keep the same order at the same
     * on-screen offset.
     */
    private void applyData(ListView list, List<DistributedCall> calls) {
    	Logger.log("[OrdersActivity] applyData");
    	
    	if (calls == null) {
	    	Logger.log("[OrdersActivity] applyData completed (null calls)");
    		return;
    	}
    	
		if (list.getAdapter() == null) {
	    	Logger.log("[OrdersActivity] applyData. Adapter is null");
	    	ArrayAdapter<DistributedCall> adapter = getFlatOrdersAdapter(calls);
	
	        // Change notification is off, so clear and addAll below do not each redraw; a single
	        // notifyDataSetChanged follows them.
	        adapter.setNotifyOnChange(false);
	        Utils.setListViewAdapter(list, adapter);
		} else {
			@SuppressWarnings("unchecked")
			ArrayAdapter<DistributedCall> adapter = (ArrayAdapter<DistributedCall>) list.getAdapter();
			
			if (adapter != null) { 
		    	Logger.log("[OrdersActivity] applyData. Adapter is not null");
				
				// Maps each visible order's id to the pixel top of its row, kept in on-screen
				// order from the topmost row down.
				LinkedHashMap<Integer, Integer> offsets = new LinkedHashMap<Integer, Integer>();
				
				int pos = list.getFirstVisiblePosition();
				int lastPos = list.getLastVisiblePosition();
				
		    	Logger.log("[OrdersActivity] applyData. Adapter is not null. FirstVisiblePosition: " + pos + ", lastVisiblePosition: " + lastPos);
						
				if (pos > -1 && lastPos > -1) {
					
					for (int i = pos; i <= lastPos; i++) {
						// Child views are indexed from the first visible row, so adapter position
						// i maps to child i - pos.
						View v = list.getChildAt(i - pos);
						int top = v.getTop();
						offsets.put(adapter.getItem(i).getId(), top);
					}

				}
		    	Logger.log("[OrdersActivity] applyData. Adapter is not null. offsets calculated");
				adapter.clear();
		    	Logger.log("[OrdersActivity] applyData. Adapter is not null. Adapter cleared");
				adapter.addAll(calls);    		
		    	Logger.log("[OrdersActivity] applyData. Adapter is not null. Adapter added all");
				adapter.notifyDataSetChanged();    			
		    	Logger.log("[OrdersActivity] applyData. Adapter is not null. Adapter notified");
				
				// Saved ids are tried from the top row down, and the first one still present is
				// restored, e.g. order 42 saved at top 120 and now at index 5 gives
				// setSelectionFromTop(5, 120). When none of them remain, the list keeps its
				// default position.
				if (!offsets.isEmpty() && !calls.isEmpty()) {
					
					for (int id : offsets.keySet()) {
						for (int i = 0; i < adapter.getCount(); i++) {
					    	Logger.log("[OrdersActivity] applyData. Adapter is not null. Pos: " + i);
							if (adapter.getItem(i).getId() == id) {
								list.setSelectionFromTop(i, offsets.get(id));
						    	Logger.log("[OrdersActivity] applyData completed (position found and set)");
						    	return;
							}
						}
					} 
					
				}
		    
			}			
		}
    	
    	Logger.log("[OrdersActivity] applyData completed");
    }
    
	
	/**
	 * Reloads the current tab by calling the tab listener directly, with the same cancel,
	 * re-register and fetch steps as a real tab switch.
	 */
	private Runnable ordersResumer = new Runnable() {

		@Override
		public void run() {
	    	Logger.log("[OrdersActivity] OrdersResumer.Run");		
			tabListener.onTabChanged(tabs.getCurrentTabTag());
	    	Logger.log("[OrdersActivity] OrdersResumer.Run completed");
		}
	}; 	
    
    @Override
    protected void onResume() {
    	Logger.log("[OrdersActivity] onResume");
    	
    	super.onResume();
		
		// Any pending reload is removed first, so at most one is queued; it runs 500 ms after
		// resume.
		handler.removeCallbacks(ordersResumer);
		handler.postDelayed(ordersResumer, 500L);			
		
    	Logger.log("[OrdersActivity] onResume completed");
    }
    
    @Override
    protected void onPause() {
    	Logger.log("[OrdersActivity] onPause");
		
		super.onPause();

		// A queued reload, the running fetch and all three listener registrations are dropped, so
		// no results or pushed updates reach this screen while it is paused.
		handler.removeCallbacks(ordersResumer);		

    	if (ordersTask != null) {
    		ordersTask.cancel();
    	}
    	application().removeAllDistributedCallsListener();
    	application().removeNearestDistributedCallsListener();
    	application().removeAdvancedDistributedCallsListener();
		
    	Logger.log("[OrdersActivity] onPause completed");
	}
    
    /**
     * Must run before applyData, since it compares against the count still shown: 3 shown and 4
     * arriving triggers the notification, while the same count with different orders does not.
     */
    private void playNewOrdersNotification(ListView list, List<DistributedCall> calls) {
    	Logger.log("[OrdersActivity] playNewOrdersNotification");

		ArrayAdapter<DistributedCall> a = (ArrayAdapter<DistributedCall>) list.getAdapter();
		
		if (a != null && calls != null) {
			
			if (calls.size() > a.getCount()) {
				application().newDistributedCallsNotification();
			}
						
		}
		
    	Logger.log("[OrdersActivity] playNewOrdersNotification completed");
    }
    
	 @Override
		protected void onSaveInstanceState(Bundle outState) {
	    	
	    	Logger.log("[OrdersActivity] onSaveInstanceState");
			
			super.onSaveInstanceState(outState);
			// The tab index saved here is read back in onCreate under the same key.
			outState.putInt("current_tab", tabs.getCurrentTab());
			
	    	Logger.log("[OrdersActivity] onSaveInstanceState completed");
		} 
    
    
	/**
	 * Pushed updates are applied to the list of whichever tab is current, after the new-orders
	 * check; null lists are ignored.
	 */
	@Override
	public void distributedCallsUpdated(List<DistributedCall> calls) {
    	Logger.log("[OrdersActivity] distributedCallsUpdated");
		
    	String tabId = tabs.getCurrentTabTag();
    	
		if ("0".equals(tabId)) {
			if (calls != null) {
				playNewOrdersNotification(all, calls);
	    		applyData(all, calls);
			}
		} else if ("1".equals(tabId)) {
			if (calls != null) {
				playNewOrdersNotification(near, calls);
	    		applyData(near, calls);
			}
		} else if ("2".equals(tabId)) {
			if (calls != null) {
				playNewOrdersNotification(adv, calls);
	    		applyData(adv, calls);
			}
		}		

    	Logger.log("[OrdersActivity] distributedCallsUpdated completed");
	}

  /**
   * Shows the loading panel that belongs to the current tab; an unknown tag changes nothing.
   */
  protected void showProgress() {
    	Logger.log("[OrdersActivity] showProgress");
		
    	String tabId = tabs.getCurrentTabTag();
    	
  		LinearLayout ll = null;
    	
		if ("0".equals(tabId)) {
			ll = (LinearLayout) findViewById(R.id.tab0_inner_progress);
		} else if ("1".equals(tabId)) {
			ll = (LinearLayout) findViewById(R.id.tab1_inner_progress);
		} else if ("2".equals(tabId)) {
			ll = (LinearLayout) findViewById(R.id.tab2_inner_progress);
		}		

		if (ll != null) {
			ll.setVisibility(View.VISIBLE);
		}

    	Logger.log("[OrdersActivity] showProgress completed");
    }

    /**
     * Mirror of showProgress: hides the current tab's loading panel, so a tab switch between show
     * and hide leaves the first tab's panel visible.
     */
    protected void hideProgress() {
    	Logger.log("[OrdersActivity] hideProgress");

   	 
    	String tabId = tabs.getCurrentTabTag();
    	
    	
   		LinearLayout ll = null;
    	
		if ("0".equals(tabId)) {
			ll = (LinearLayout) findViewById(R.id.tab0_inner_progress);
		} else if ("1".equals(tabId)) {
			ll = (LinearLayout) findViewById(R.id.tab1_inner_progress);
		} else if ("2".equals(tabId)) {
			ll = (LinearLayout) findViewById(R.id.tab2_inner_progress);
		}		

		if (ll != null) {
			ll.setVisibility(View.GONE);
		}

    	Logger.log("[OrdersActivity] hideProgress completed");

    }
    
    
	/**
	 * The base handling is skipped when the application's current task is ordersTask; this also
	 * happens when both are null.
	 */
	@Override
	public void taskStarted() {
    	Logger.log("[OrdersActivity] taskStarted");
    	
    	if (application().userTask() == ordersTask) {
	    	Logger.log("[OrdersActivity] taskStarted completed (already getting orders)");
    		return;
    	}
    	
		super.taskStarted();
		
    	Logger.log("[OrdersActivity] taskStarted completed");
	}

	@Override
	public void taskFinished() {
    	Logger.log("[OrdersActivity] taskFinished");
		
    	// Same check as taskStarted, so starting and finishing an orders fetch never reaches the
    	// base class.
    	if (application().userTask() == ordersTask) {
	    	Logger.log("[OrdersActivity] taskFinished completed (already getting orders)");
    		return;
    	}
		
		super.taskFinished();
       	
    	Logger.log("[OrdersActivity] taskFinished completed");
	}
	
	/**
	 * When the base class has not routed, the state decides. Offline finishes this screen,
	 * accepting an order opens AcceptOrderActivity, and being on an order opens OrderActivity. The
	 * result is true when any of these holds.
	 */
	@Override
	protected boolean routed() {

    	Logger.log("[OrdersActivity] routed");

		final State st = state();
		
		boolean res = super.routed();
		
    	Logger.log("[OrdersActivity] routed. State: " + st + ", routed: " + res);
		
		if (!res) {
			res = st.isAcceptingOrder() || st.isOnOrder() || st.isOffline();
			
			if (st.isOffline()) {

	    		finish();				
			}
			
			if (st.isAcceptingOrder()) {
		    	Logger.log("[OrdersActivity] ACCEPTING ORDER. NEED TO SHOW ACCEPT ORDER ACTIVITY");
				
				startActivity(new Intent(this, AcceptOrderActivity.class));

				
			}
			
			if (st.isOnOrder()) {
		    	Logger.log("[OrdersActivity] ON ORDER. NEED TO SHOW ORDER ACTIVITY");
	    		startActivity(new Intent(this, OrderActivity.class));
	    		
	    		
	    	}
		}
		
    	Logger.log("[OrdersActivity] routed completed");
		
    	return res;
	}
    
}
