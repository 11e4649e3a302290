/*
 * Lists the places known to the application with a car count for each, and lets the driver pick
 * one by hand. On each resume the activity registers itself as the places listener and runs a
 * counts task. While that task runs, the list is hidden behind an inner progress message. Its
 * parsed map reaches placesCountsUpdated, which joins it with the application's place names into
 * adapter rows. A tap must pass offline and auto-place checks, then asks for confirmation and
 * sends a set-place command, closing the screen on success.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.listeners.PlacesListener;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class PlacesActivity extends StatusableActivity implements PlacesListener {
    /**
     * Holds the running counts task, or null once it has succeeded or failed. taskStarted and
     * taskFinished compare against it by reference, and the back handler cancels it while it is
     * still set.
     */
    private UserTask countsTask;
    /**
     * Set only in onCreate when the activity is not finishing. updateCounts and its callbacks use
     * it to hide and show the list.
     */
    private ListView list = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base setup has already finished the activity, no layout is inflated and no
        // click handler is attached. onResume checks the same flag, so list is not touched in that
        // case.
        if (!isFinishing()) {
            setContentView(R.layout.ma_places);
            list = (ListView) findViewById(R.id.places_list);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Offline is checked before auto-place, so an offline driver sees only the
                    // first message even when automatic place assignment is also on.
                    if (state().isOffline()) {
                        Toast.makeText(PlacesActivity.this, "Для выбора района необходимо выйти на линию", Toast.LENGTH_SHORT).show();
                    } else if (application().useAutoPlace()) {
                        Toast.makeText(PlacesActivity.this, "Для ручного выбора района необходимо отключить его автоматическую простановку", Toast.LENGTH_SHORT).show();
                    } else {
                        // The item is one of the row maps built in placesCountsUpdated, holding
                        // place_id, place_name and car_count as strings.
                        final Map<String, String> place = (Map<String, String>) parent.getAdapter().getItem(position);
                        if (place != null) {
                            // The name in the question is already upper-cased by
                            // placesCountsUpdated.
                            final Dialog yesNo = Utils.yesNo(PlacesActivity.this, "Выбор района", "Выбрать район '" + place.get("place_name") + "'?", "Да", "Нет");
                            yesNo.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed before the command is built, so it
                                    // closes even when the id cannot be parsed.
                                    yesNo.dismiss();
                                    try {
                                        new UserTask(application(), true) {
                                            @Override
                                            protected void success(Object[] result) {
                                                super.success(result);
                                                // On success the screen closes and control returns
                                                // to the previous screen; on failure it stays open
                                                // with the list unchanged.
                                                finish();
                                            }
                                        }.execute(Commander.setPlace(Integer.parseInt(place.get("place_id")), application().driver()));
                                    } catch (Exception e) {
                                        // an unparsable place id leaves the place unchanged
                                    }
                                }
                            });
                            yesNo.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    yesNo.dismiss();
                                }
                            });
                            yesNo.show();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            // Paired with removePlacesListener in onPause, so pushed count updates reach this
            // screen only while it is in the foreground.
            application().setPlacesListener(this);
            // Counts are reloaded on every resume, including the first one after onCreate.
            updateCounts();
        }
    }

    private void updateCounts() {
        countsTask = new UserTask(application()) {
            @Override
            protected Object processResponse(int index, String request, String response) {
                // The task carries a single retrieveCounts command, so index 0 is its response,
                // parsed into a map from place id to car count. Any other index falls back to the
                // base handling.
                switch (index) {
                    case 0: {
                        Map<String, String> places = new HashMap<String, String>();
                        Parser.parseList(response, places);
                        return places;
                    }
                    default: {
                        return super.processResponse(index, request, response);
                    }
                }
            }

            @Override
            protected void success(Object[] result) {
                super.success(result);
                countsTask = null;
                hideInnerProgress();
                list.setVisibility(View.VISIBLE);
                // Only a single map result updates the rows; any other shape leaves the rows as
                // they were, though the list is shown again either way.
                if ((result != null) && (result.length == 1) && (result[0] instanceof Map)) {
                    placesCountsUpdated((Map<String, String>)result[0]);
                }
            }

            @Override
            protected void failure(boolean cancelled, Exception error) {
                super.failure(cancelled, error);
                countsTask = null;
                hideInnerProgress();
                list.setVisibility(View.VISIBLE);
            }
        };
        // The list is hidden before the progress message appears and comes back on both success
        // and failure.
        list.setVisibility(View.GONE);
        showInnerProgress("Загрузка данных по районам...");
        countsTask.execute(Commander.retrieveCounts(application().driver()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (countsTask != null) countsTask.cancel();
    }

    @Override
    protected void onPause() {
        application().removePlacesListener();
        super.onPause();
    }

    @Override
    public void taskStarted() {
        // While the counts task is the application's current task, the base start and finish
        // handling is skipped, so the inner progress message is the only indicator for this load.
        if (application().userTask() != countsTask) super.taskStarted();
    }

    @Override
    public void taskFinished() {
        if (application().userTask() != countsTask) super.taskFinished();
    }

    @Override
    public void placesCountsUpdated(Map<String, String> counts) {
        // Builds one row per place known to the application, in the iteration order of its map.
        // For places {"3": "Center"} and counts {"3": "5"} the row is place_id "3", place_name
        // "CENTER", car_count "5". A place with no entry in counts gets a null count, which
        // SimpleAdapter shows as empty text.
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> places = application().getPlaces();
        // With a null or empty place map the row list stays empty and the new adapter clears the
        // list view.
        if ((places != null) && (places.size() > 0)) {
            for (String key : places.keySet()) {
                Map<String, String> item = new HashMap<String, String>();
                item.put("place_id", key);
                item.put("place_name", places.get(key).toUpperCase());
                item.put("car_count", counts.get(key));
                data.add(item);
            }
        }

        // place_name fills place_text and car_count fills cars_count_text in each place_info row.
        SimpleAdapter adapter = new SimpleAdapter(this,
                data,
                R.layout.place_info,
                new String[]{"place_name", "car_count"},
                new int[]{R.id.place_text, R.id.cars_count_text}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };

        ListView placesList = (ListView)findViewById(R.id.places_list);
        Utils.setListViewAdapter(placesList, adapter);
    }

    /**
     * The base routing runs first, and its result is returned if it routed. Otherwise an
     * accepting-order state opens AcceptOrderActivity and an on-order state opens OrderActivity.
     * Accepting takes precedence when both hold. The result is true exactly when one of them was
     * started.
     */
    @Override
    protected boolean routed() {
        State state = state();
        boolean orderScreen;
        boolean routed = super.routed();
        Logger.log("routed. state: " + state + ", routed: " + routed);
        if (!routed) {
            orderScreen = state.isAcceptingOrder() || state.isOnOrder();
            if (orderScreen && (state.isAcceptingOrder())) {
                Logger.log("ACCEPTING ORDER. NEED TO SHOW ACCEPT ORDER ACTIVITY");
                startActivity(new Intent(this, AcceptOrderActivity.class));
            } else if (state.isOnOrder()) {
                Logger.log("ON ORDER. NEED TO SHOW ORDER ACTIVITY");
                startActivity(new Intent(this, OrderActivity.class));
            }
            return orderScreen;
        }
        return routed;
    }
}
