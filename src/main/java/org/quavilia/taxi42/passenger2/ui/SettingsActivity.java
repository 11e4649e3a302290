/*
 * Edits the driver's call name and password and the local preferences: volume, vibration,
 * screen-on, greeting and auto-accept distance. onCreate fills the form from the application. The
 * apply button requires a non-empty call name and password, writes the preferences, and finishes
 * at once if the credentials are unchanged. Changed credentials are checked with one driver-state
 * request; a state that can work makes them the current driver and loads reference lists chosen by
 * whether the state is light. The screen closes once that load succeeds.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.DriverInfo;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class SettingsActivity extends StatusableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.settings_activity);

            final EditText login = (EditText)findViewById(R.id.callname_text);
            // Both credential fields accept at most 10 characters; further typing is rejected by
            // the filter.
            login.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
            final EditText password = (EditText)findViewById(R.id.password_text);
            password.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
            final SeekBar volume = (SeekBar)findViewById(R.id.volume_bar);
            final CheckBox vibrate = (CheckBox)findViewById(R.id.vibrate_checkBox);
            final CheckBox screenOn = (CheckBox)findViewById(R.id.screen_checkBox);
            final TextView autoAcceptDistanceLabel = (TextView)findViewById(R.id.autoacceptdistance_label);
            final TextView autoAcceptDistanceText = (TextView)findViewById(R.id.autoacceptdistance_text);
            final SeekBar autoAcceptDistance = (SeekBar)findViewById(R.id.autoacceptdistance);
            // The formatter uses the default locale with at most one fraction digit, so a distance
            // of 0.5 may read as "0,5" in a locale that uses a decimal comma.
            final NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);

            autoAcceptDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress p is shown as (p + 1) / 10: progress 0 shows 0.1 and progress 14
                    // shows 1.5, the same mapping the apply handler saves. The listener also fires
                    // when setProgress below changes the value, not only on user drags.
                    autoAcceptDistanceText.setText(nf.format((float)(seekBar.getProgress() + 1) / 10));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            final CheckBox playGreeting = (CheckBox)findViewById(R.id.greeting_checkbox);

            // The credentials as loaded at creation. Apply compares the edited text against them
            // to decide whether a server check is needed.
            final String oldLogin = application().driver().getLogin();
            final String oldPassword = application().driver().getPassword();

            login.setText(oldLogin);
            password.setText(oldPassword);
            // Volume is kept as a float. A volume of 0.7 becomes progress 7, and the apply handler
            // below turns it back into 0.7.
            volume.setProgress(Math.round(application().volume() * 10));
            vibrate.setChecked(application().useVibration());
            screenOn.setChecked(application().screenOn());
            playGreeting.setChecked(application().playGreeting());
            // This is the inverse of the mapping in the apply handler: a distance of 1.5 gives progress 14.
            autoAcceptDistance.setProgress(Math.round(application().autoAssignDistance() * 10) - 1);

            findViewById(R.id.apply_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null Editable counts as empty text, which then fails the checks below.
                    String loginText = (login.getText() != null) ? login.getText().toString() : "";
                    String passwordText = (password.getText() != null) ? password.getText().toString() : "";

                    // The call name is checked before the password, so with both fields empty only
                    // the call-name message appears.
                    if ((loginText != null) && (!"".equals(loginText.toString())))
                    {
                        if ((passwordText != null) && (!"".equals(passwordText.toString()))) {
                            // The local preferences are saved before any server check, so they
                            // persist even when the new credentials are later rejected or the
                            // check fails. Volume progress 7 becomes 0.7, and distance progress 14
                            // becomes 1.5.
                            application().volume((float)volume.getProgress()/10);
                            application().useVibration(vibrate.isChecked());
                            application().autoAssignDistance((float)(autoAcceptDistance.getProgress()+1)/10);
                            application().playGreeting(playGreeting.isChecked());
                            application().screenOn(screenOn.isChecked());
                            // The comparison is exact: changing either field, even only the letter
                            // case, triggers a server check. Unchanged credentials close the
                            // screen with no request.
                            if (!loginText.equals(oldLogin) || !passwordText.equals(oldPassword))
                            {
                                // Built from the edited credentials and used for every request
                                // below, but stored as the current driver only after the server
                                // reports a state that can work.
                                final DriverInfo info = new DriverInfo(loginText, passwordText, application().version());
                                new UserTask(application(), false){
                                    @Override
                                    protected Object processResponse(int index, String request, String response) {
                                        // A response that is a state message becomes a State;
                                        // anything else becomes null, which success ignores.
                                        return Parser.isState(response) ? Parser.parseState(response) : null;
                                    }

                                    @Override
                                    protected void success(Object[] result) {
                                        super.success(result);
                                        // A missing or non-State result does nothing, leaving the
                                        // screen open with the old driver in place.
                                        if ((result != null) && (result.length > 0) && (result[0] instanceof State)) {
                                            State state = (State)result[0];
                                            // There are three outcomes. A working state stores the
                                            // driver and loads lists, a blocked one shows the
                                            // blocked message, and any other state is reported as
                                            // wrong credentials.
                                            if (state.canWork())
                                            {
                                                // The driver is replaced before the lists load, so a
                                                // failed load leaves the new credentials in effect.
                                                application().setDriver(info);
                                                // A light state loads order price addons, places and
                                                // driver requests. Any other state loads car types,
                                                // places, cargo types and car classes.
                                                if (state.isLight()) {
                                                    new UserTask(application(), false) {
                                                        // Each raw response is kept next to its parsed form,
                                                        // so the application setters receive both the parsed
                                                        // collection and the text it came from.
                                                        private String _addons;
                                                        private String _places;
                                                        private String _requests;

                                                        @Override
                                                        protected Object processResponse(int index, String request, String response) {
                                                            // Indices follow the order of the commands passed to
                                                            // execute: 0 is addons, 1 is places, 2 is requests.
                                                            // A response that is itself a state message yields
                                                            // null for its slot, and that list is then not
                                                            // stored.
                                                            switch (index) {
                                                                case 0: {
                                                                    if (!Parser.isState(response)) {
                                                                        _addons = response;
                                                                        List<OrderPriceAddon> addons = new ArrayList<OrderPriceAddon>();
                                                                        Parser.parseOrderPriceAddons(response, addons);
                                                                        return addons;
                                                                    }
                                                                    break;
                                                                }
                                                                case 1: {
                                                                    if (!Parser.isState(response)) {
                                                                        _places = response;
                                                                        // LinkedHashMap keeps entries in the order the
                                                                        // parser adds them, so the stored lists keep the
                                                                        // response's ordering.
                                                                        Map<String, String> places = new LinkedHashMap<String, String>();
                                                                        Parser.parseList(response, places);
                                                                        return places;
                                                                    }
                                                                    break;
                                                                }
                                                                case 2: {
                                                                    if (!Parser.isState(response)) {
                                                                        _requests = response;
                                                                        Map<String, String> requests = new LinkedHashMap<String, String>();
                                                                        Parser.parseList(response, requests);
                                                                        return requests;
                                                                    }
                                                                    break;
                                                                }

                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        protected void success(Object[] result) {
                                                            // Each result is stored only when present and of the
                                                            // expected type, so a null slot leaves the
                                                            // application's earlier value for that list
                                                            // untouched.
                                                            if ((result.length >= 1) && (result[0] != null) && (result[0] instanceof List)) {
                                                                application.setOrderPriceAddons((List<OrderPriceAddon>) result[0], _addons);
                                                            }
                                                            if ((result.length >= 2) && (result[1] != null) && (result[1] instanceof Map)) {
                                                                application.setPlaces((Map<String, String>) result[1], _places);
                                                            }
                                                            if ((result.length >= 3) && (result[2] != null) && (result[2] instanceof Map)) {
                                                                application.setRequests((Map<String, String>) result[2], _requests);
                                                            }
                                                            // The screen closes after storing, even if some or
                                                            // all slots were skipped.
                                                            finish();
                                                        }

                                                        @Override
                                                        protected void failure(boolean cancelled, Exception error) {
                                                            // A cancelled load shows nothing. Any other failure
                                                            // reports a lost connection and an error dialog, and
                                                            // the screen stays open with the new driver already
                                                            // stored.
                                                            if (!cancelled) {
                                                                application().connectionLostNotification();
                                                                Utils.messageBox(SettingsActivity.this, "Ошибка подключения", "Не удалось подключиться к серверу").show();
                                                            }
                                                        }
                                                    }.execute(
                                                            Commander.retrieveOrderPriceAddons(info),
                                                            Commander.retrievePlaces(info),
                                                            Commander.retrieveDriverRequests(info)
                                                    );
                                                }
                                                else {
                                                    new UserTask(application(), false) {
                                                        private String _carTypes;
                                                        private String _places;
                                                        private String _cargoTypes;
                                                        private String _carClasses;

                                                        @Override
                                                        protected Object processResponse(int index, String request, String response) {
                                                            // Same pattern as the light branch, with four
                                                            // commands: 0 is car types, 1 is places, 2 is cargo
                                                            // types, 3 is car classes.
                                                            switch (index) {
                                                                case 0: {
                                                                    if (!Parser.isState(response)) {
                                                                        _carTypes = response;
                                                                        Map<String, String> carTypes = new LinkedHashMap<String, String>();
                                                                        Parser.parseList(response, carTypes);
                                                                        return carTypes;
                                                                    }
                                                                    break;
                                                                }
                                                                case 1: {
                                                                    if (!Parser.isState(response)) {
                                                                        _places = response;
                                                                        Map<String, String> places = new LinkedHashMap<String, String>();
                                                                        Parser.parseList(response, places);
                                                                        return places;
                                                                    }
                                                                    break;
                                                                }
                                                                case 2: {
                                                                    if (!Parser.isState(response)) {
                                                                        _cargoTypes = response;
                                                                        Map<String, String> cargoTypes = new LinkedHashMap<String, String>();
                                                                        Parser.parseList(response, cargoTypes);
                                                                        return cargoTypes;
                                                                    }
                                                                    break;
                                                                }
                                                                case 3: {
                                                                    if (!Parser.isState(response)) {
                                                                        _carClasses = response;
                                                                        Map<String, String> carClasses = new LinkedHashMap<String, String>();
                                                                        Parser.parseList(response, carClasses);
                                                                        return carClasses;
                                                                    }
                                                                    break;
                                                                }

                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        protected void success(Object[] result) {
                                                            // The four optional results are stored under the
                                                            // same presence and type checks. Places go through
                                                            // the same setter as in the light branch.
                                                            if ((result.length >= 1) && (result[0] != null) && (result[0] instanceof Map)) {
                                                                application().setCarTypes((Map<String, String>) result[0], _carTypes);
                                                            }
                                                            if ((result.length >= 2) && (result[1] != null) && (result[1] instanceof Map)) {
                                                                application.setPlaces((Map<String, String>) result[1], _places);
                                                            }
                                                            if ((result.length >= 3) && (result[2] != null) && (result[2] instanceof Map)) {
                                                                application.setCargoTypes((Map<String, String>) result[2], _cargoTypes);
                                                            }
                                                            if ((result.length >= 4) && (result[3] != null) && (result[3] instanceof Map)) {
                                                                application().setCarClasses((Map<String, String>) result[3], _carClasses);
                                                            }
                                                            // Finishes even if every slot was null.
                                                            finish();
                                                        }

                                                        @Override
                                                        protected void failure(boolean cancelled, Exception error) {
                                                            // Same handling as the light branch: a cancelled
                                                            // load shows nothing, and any other failure gives a
                                                            // connection-lost notice and an error dialog.
                                                            if (!cancelled) {
                                                                application().connectionLostNotification();
                                                                Utils.messageBox(SettingsActivity.this, "Ошибка подключения", "Не удалось подключиться к серверу").show();
                                                            }
                                                        }
                                                    }.execute(
                                                            Commander.retrieveCarTypes(info),
                                                            Commander.retrievePlaces(info),
                                                            Commander.retrieveCargoTypes(info),
                                                            Commander.retrieveCarClasses(info)
                                                    );
                                                }
                                            }
                                            else if (state.isBlocked()){
                                                // A blocked call name gets a toast telling the
                                                // driver to contact the office, and the current
                                                // driver is not replaced.
                                                Toast.makeText(SettingsActivity.this, "Позывной заблокирован. Обратитесь в офис", Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Any other non-working state is reported as a wrong
                                                // call name or password.
                                                Toast.makeText(SettingsActivity.this, "Позывной или пароль заданы неверно", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                    @Override
                                    protected void failure(boolean cancelled, Exception error) {
                                        // Like the inner tasks, a cancelled check shows nothing.
                                        if (!cancelled) {
                                            application().connectionLostNotification();
                                            Utils.messageBox(SettingsActivity.this, "Ошибка подключения", "Не удалось подключиться к серверу").show();
                                        }
                                    }
                                }.execute(Commander.singleRetrieveDriverState(info));
                            }
                            else
                            {
                                // The credentials are unchanged and the preferences were already
                                // saved above, so the screen simply closes.
                                finish();
                            }
                        }
                        else {
                            // The call name is present but the password is empty, so nothing is
                            // saved and the screen stays open.
                            Toast.makeText(SettingsActivity.this, "Необходимо задать пароль!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // The call name is empty, so nothing is saved, whatever the password field
                        // holds.
                        Toast.makeText(SettingsActivity.this, "Необходимо задать позывной!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The distance controls are shown only in a light state, judged once at creation.
            // Apply still writes the distance whether or not they are visible.
            final State state = state();
            autoAcceptDistanceLabel.setVisibility(state.isLight()? View.VISIBLE : View.GONE);
            autoAcceptDistanceText.setVisibility(state.isLight()? View.VISIBLE : View.GONE);
            autoAcceptDistance.setVisibility(state.isLight()? View.VISIBLE : View.GONE);
        }

    }

    /**
     * The base routing runs first, and its result is returned if it routed. Otherwise an
     * accepting-order state opens AcceptOrderActivity and an on-order state opens OrderActivity,
     * with accepting taking precedence when both hold. The result is true exactly when one of
     * those screens was started.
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
