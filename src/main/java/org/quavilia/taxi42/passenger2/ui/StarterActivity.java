/*
 * Decides where the app starts and runs the startup sequence behind the splash screen. When this
 * activity is the root of its task, onCreate opens MainActivity at once if the application already
 * holds a state and every list its mode needs. Otherwise it shows the splash, checks Google Play
 * Services and calls initActivity. initActivity prepares a state request, prepares push
 * registration when no valid stored id exists, and then waits on either a greeting sound or a
 * three-second timer. After the wait, depending on driver() and on the pending registration, it
 * opens LoginActivity or runs the state request, whose success loads the reference lists and opens
 * MainActivity. The fields gcmRegisterTask, waiter and player are shared with onBackPressed so it
 * can stop whatever is pending.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.passenger2.Logger;
import org.quavilia.taxi42.passenger2.Parser;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.UserTask;

public class StarterActivity extends CommonActivity {
    /**
     * Created lazily inside the registration task's background work and reused if registration
     * runs again.
     */
    GoogleCloudMessaging gcm;
    /**
     * Sender id handed to gcm.register when a new push registration id is requested.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Push registration id: loaded from preferences by initActivity, overwritten by the
     * registration task, and sent with the state request. It is the empty string when no id is
     * stored for the current version and registration has produced none.
     */
    String pushRegId;
    /**
     * Non-null only when initActivity found no valid stored id. The wait callbacks use its
     * nullness to choose between registering first and requesting the state directly, and
     * onBackPressed cancels it.
     */
    AsyncTask gcmRegisterTask = null;
    /**
     * Preference key for the stored registration id; public so other classes can read the same
     * entry.
     */
    public static final String PREF_PUSH_REG_ID = "push_reg_id";
    /**
     * Request code handed to the Play Services error dialog and matched again in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Preference key for the version code that the stored registration id was saved under.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Three-second delay task, set only on the path where no greeting plays.
     */
    private AsyncTask waiter = null;
    /**
     * Greeting player; set back to null when playback completes or when back is pressed during
     * playback.
     */
    private MediaPlayer player = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash-or-main decision is wrapped in a Runnable so that it runs only when the
        // task-root check below passes.
        Runnable continuer = new Runnable() {
            @Override
            public void run() {
                // When the application is active, a null state or a state with some list for its
                // mode still missing falls through to the splash. A state with a full set of
                // lists opens MainActivity at once.
                if (application().active()) {
                    State state = application().state();
                    // Light states need places, requests and price addons; other states need
                    // places, car types, cargo types and car classes. These are the same lists
                    // initActivity fetches for each mode.
                    if (state == null || (state.isLight() ?
                            (application().getPlaces() == null ||
                                    application().getRequests() == null ||
                                    application().getOrderPriceAddons() == null) :
                            (application().getPlaces() == null ||
                                    application().getCarTypes() == null ||
                                    application().getCargoTypes() == null ||
                                    application().getCarClasses() == null))) {
                    } else {
                        // Finishing removes the splash from the back stack, so pressing back in
                        // MainActivity does not return to it.
                        finish();
                        startActivity(new Intent(StarterActivity.this, MainActivity.class));
                        return;
                    }
                }
                setContentView(R.layout.ma_splash);
                TextView versionText = (TextView) findViewById(R.id.version_text);
                // Any exception from version() only leaves the label empty; startup goes on.
                try {
                    versionText.setText(application().version());
                } catch (Exception e) {
                    versionText.setText("");
                }
                // Every branch of this check ends in initActivity, either directly or through the
                // dialog's cancel listener or onActivityResult. Missing Play Services therefore
                // adds only a warning or a resolution dialog and never stops startup.
                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(StarterActivity.this);
                if (result != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                        // Resolving through the dialog returns through onActivityResult with
                        // PLAY_SERVICES_RESOLUTION_REQUEST. Cancelling it shows the toast and
                        // continues here instead.
                        GooglePlayServicesUtil.getErrorDialog(result, StarterActivity.this, PLAY_SERVICES_RESOLUTION_REQUEST,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Toast.makeText(StarterActivity.this, "Без установки Google Play Services невозможен прием PUSH-сообщений", Toast.LENGTH_SHORT).show();
                                        initActivity();
                                    }
                                }).show();
                    } else {
                        Toast.makeText(StarterActivity.this, "На вашем устройстве невозможен прием PUSH-сообщений", Toast.LENGTH_SHORT).show();
                        initActivity();
                    }
                } else {
                    initActivity();
                }
            }
        };
        // When this activity is not the root of its task it finishes at once, so the startup
        // sequence runs only when it opens a fresh task.
        if (!isTaskRoot()) {
            finish();
        } else {
            continuer.run();
        }
    }

    @Override
    public void onBackPressed() {

        // The work pending after super.onBackPressed() is stopped here, so no later callback
        // starts another screen. A cancelled AsyncTask gets onCancelled instead of onPostExecute.
        super.onBackPressed();

        // Each initActivity call sets either waiter or player, so one branch covers each wait
        // path. The player is stopped only while playing, because after completion its own
        // listener has already released it and cleared the field.
        if (waiter != null) {
            waiter.cancel(true);
        } else if (player != null && player.isPlaying()) {
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            player = null;
        }

        if (gcmRegisterTask != null) {
            gcmRegisterTask.cancel(true);
        }

        application().stop(true);

    }

    /**
     * Left empty, so tasks run from this screen give no start or finish feedback here.
     */
    @Override
    public void taskStarted() {
    }

    @Override
    public void taskFinished() {
    }

    /**
     * Returns the stored registration id, or "" when none is stored or it was saved under a
     * different version code. A new app version therefore forces a new registration. The context
     * is used only to read the version; the preferences come from application().prefs().
     */
    private String getRegistrationId(Context context) {
        SharedPreferences sharedPreferences = application().prefs();
        String registrationId = sharedPreferences.getString(PREF_PUSH_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("TaxiDriver2", "Registration not found.");
            return "";
        }
        // The Integer.MIN_VALUE default makes a missing version entry count as a mismatch against
        // the real version code.
        int registeredVersion = sharedPreferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("TaxiDriver2", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads versionCode of this app's own package. A NameNotFoundException is rethrown as a
     * RuntimeException to the caller.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the id together with the current version code, the pair that getRegistrationId checks.
     * apply() writes the change asynchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = application().prefs();
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PUSH_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Every result, whatever its request code, continues with initActivity. Only a cancelled Play
     * Services resolution adds the warning toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, "Без установки Google Play Services невозможен прием PUSH-сообщений", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        initActivity();
    }

    /**
     * An AsyncTask can execute only once. stateTask is started from at most one place per call:
     * the greeting completion, the timer, or the registration task's onPostExecute.
     */
    private void initActivity() {

        // State request. On success, a state that canWork leads to a second request for the lists
        // its mode needs; any other state opens login. A failure that is not a cancellation shows
        // a connection error box whose button closes this screen.
        final UserTask stateTask = new UserTask(application()) {
            @Override
            protected void success(Object[] result) {
                super.success(result);
                if (state.canWork()) {
                    if (state.isLight()) {
                        // Light mode sends three requests. processResponse receives each response
                        // with its index, which matches the order of the execute arguments: 0
                        // addons, 1 places, 2 requests.
                        new UserTask(application(), false) {

                            private String _addons;
                            private String _places;
                            private String _requests;

                            @Override
                            protected Object processResponse(int index, String request, String response) {
                                Object result = null;
                                switch (index) {
                                    case 0:
                                        // A response that Parser.isState recognises leaves the
                                        // result null, so success skips that list. The raw
                                        // response text is kept so the application setter receives
                                        // both the parsed and the raw form.
                                        if (!Parser.isState(response)) {
                                            _addons = response;
                                            result = new ArrayList<OrderPriceAddon>();
                                            Parser.parseOrderPriceAddons(response, (List<OrderPriceAddon>) result);
                                        }
                                        break;
                                    case 1:
                                        if (!Parser.isState(response)) {
                                            _places = response;
                                            result = new LinkedHashMap<String, String>();
                                            Parser.parseList(response, (Map<String, String>) result);
                                        }
                                        break;
                                    case 2:
                                        if (!Parser.isState(response)) {
                                            _requests = response;
                                            result = new LinkedHashMap<String, String>();
                                            Parser.parseList(response, (Map<String, String>) result);
                                        }
                                        break;
                                }
                                return result;
                            }

                            @SuppressWarnings("unchecked")
                            @Override
                            protected void success(Object[] result) {
                                // Each slot is stored only when it is present and has the expected
                                // type. For example, if the places request returned a state
                                // response, result[1] is null, setPlaces is skipped, and
                                // MainActivity still opens.
                                if (result.length >= 1 && result[0] != null && result[0] instanceof List<?>) {
                                    application.setOrderPriceAddons((List<OrderPriceAddon>) result[0], _addons);
                                }
                                if (result.length >= 2 && result[1] != null && result[1] instanceof Map<?, ?>) {
                                    application.setPlaces((Map<String, String>) result[1], _places);
                                }
                                if (result.length >= 3 && result[2] != null && result[2] instanceof Map<?, ?>) {
                                    application.setRequests((Map<String, String>) result[2], _requests);
                                }
                                startActivity(new Intent(StarterActivity.this, MainActivity.class));
                                finish();
                            }

                            @Override
                            protected void failure(boolean cancelled, Exception exception) {
                                // Cancellation ends silently. Other failures notify the
                                // application and show an error box that finishes this screen when
                                // pressed.
                                if (!cancelled) {
                                    application().connectionLostNotification();
                                    Utils.messageBox(StarterActivity.this, "Ошибка подключения", "Не удалось подключиться к серверу", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            finish();
                                        }
                                    }).show();
                                }
                            }
                        }.execute(Commander.retrieveOrderPriceAddons(driver()), Commander.retrievePlaces(driver()), Commander.retrieveDriverRequests(driver()));
                    } else {
                        // Full mode sends four requests, indexed in execute order: 0 car types, 1
                        // places, 2 cargo types, 3 car classes. The same null-on-state rule as in
                        // the light branch applies.
                        new UserTask(application(), false) {
                            private String _carTypes;
                            private String _places;
                            private String _cargoTypes;
                            private String _carClasses;

                            @Override
                            protected Object processResponse(int index, String request, String response) {
                                Object result = null;
                                switch (index) {
                                    case 0:
                                        if (!Parser.isState(response)) {
                                            _carTypes = response;
                                            result = new LinkedHashMap<String, String>();
                                            Parser.parseList(response, (Map<String, String>) result);
                                        }
                                        break;
                                    case 1:
                                        if (!Parser.isState(response)) {
                                            _places = response;
                                            result = new LinkedHashMap<String, String>();
                                            Parser.parseList(response, (Map<String, String>) result);
                                        }
                                        break;
                                    case 2:
                                        if (!Parser.isState(response)) {
                                            _cargoTypes = response;
                                            result = new LinkedHashMap<String, String>();
                                            Parser.parseList(response, (Map<String, String>) result);
                                        }
                                        break;
                                    case 3:
                                        if (!Parser.isState(response)) {
                                            _carClasses = response;
                                            result = new LinkedHashMap<String, String>();
                                            Parser.parseList(response, (Map<String, String>) result);
                                        }
                                        break;
                                }
                                return result;
                            }

                            @SuppressWarnings("unchecked")
                            @Override
                            protected void success(Object[] result) {
                                // As in the light branch, each list is set only when present, and
                                // MainActivity opens whatever was stored.
                                if (result.length >= 1 && result[0] != null && result[0] instanceof Map<?, ?>) {
                                    application().setCarTypes((Map<String, String>) result[0], _carTypes);
                                }
                                if (result.length >= 2 && result[1] != null && result[1] instanceof Map<?, ?>) {
                                    application.setPlaces((Map<String, String>) result[1], _places);
                                }
                                if (result.length >= 3 && result[2] != null && result[2] instanceof Map<?, ?>) {
                                    application.setCargoTypes((Map<String, String>) result[2], _cargoTypes);
                                }
                                if (result.length >= 4 && result[3] != null && result[3] instanceof Map<?, ?>) {
                                    application().setCarClasses((Map<String, String>) result[3], _carClasses);
                                }
                                startActivity(new Intent(StarterActivity.this, MainActivity.class));
                                finish();
                            }

                            @Override
                            protected void failure(boolean cancelled, Exception exception) {
                                if (!cancelled) {
                                    application().connectionLostNotification();
                                    Utils.messageBox(StarterActivity.this, "Ошибка подключения", "Не удалось подключиться к серверу", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            finish();
                                        }
                                    }).show();
                                }
                            }
                        }.execute(Commander.retrieveCarTypes(driver()), Commander.retrievePlaces(driver()), Commander.retrieveCargoTypes(driver()), Commander.retrieveCarClasses(driver()));
                    }
                } else {
                    // Если инициализация не прошла,
                    // просто проходим на экран авторизации
                    startActivity(new Intent(StarterActivity.this, LoginActivity.class));
                    finish();
                }
            }

            // Failure of the state request itself is handled the same way as failure of the list
            // requests.
            @Override
            protected void failure(boolean cancelled, Exception exception) {
                if (!cancelled) {
                    application().connectionLostNotification();
                    Utils.messageBox(StarterActivity.this, "Ошибка подключения", "Не удалось подключиться к серверу", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }).show();
                }
            }
        };

        // An empty result means there is no stored id or it belongs to another version. The
        // registration task is only created here; the wait callbacks execute it.
        pushRegId = getRegistrationId(getApplicationContext());
        if (pushRegId.isEmpty()) {
            gcmRegisterTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object... objects) {
                    try {
                        // gcm.register is a blocking network call, so it runs in doInBackground.
                        // On IOException, pushRegId keeps the empty string it held before.
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                        }
                        pushRegId = gcm.register(SENDER_ID);
                    } catch (IOException e) {
                        Logger.log("GCM registration failed", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // Only a non-empty id is saved and sent with the state request. With an empty
                    // id, onPostExecute starts nothing.
                    if ((pushRegId != null) && !(pushRegId.isEmpty())) {
                        storeRegistrationId(getApplicationContext(), pushRegId);
                        // Without driver() the state request is skipped and login opens.
                        if (driver() == null) {
                            startActivity(new Intent(StarterActivity.this, LoginActivity.class));
                            finish();
                        } else {
                            // The printed tags ("gcm", "player", "waiter") show which path started
                            // the state request.
                            System.out.println("Start from gcm");
                            stateTask.execute(Commander.retrieveTaximeterParamsWithPushId(pushRegId, driver()));
                        }
                    }
                }
            };

        }

        // With a greeting, the wait lasts as long as the startup sound; otherwise a fixed timer is
        // used.
        if (application().playGreeting()) {

            player = MediaPlayer.create(this, R.raw.startup);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The player releases itself and clears the field, so onBackPressed never
                    // touches a released player.
                    mediaPlayer.release();
                    StarterActivity.this.player = null;

                    // The status text appears only once the wait is over.
                    TextView statusLabel = (TextView) findViewById(R.id.splash_status_text);
                    statusLabel.setVisibility(View.VISIBLE);
                    statusLabel.setText("Пожалуйста, подождите...");

                    // This path checks the registration task before driver(). With a task pending, its
                    // onPostExecute makes the driver() check instead.
                    if (gcmRegisterTask == null) {
                        if (driver() == null) {
                            startActivity(new Intent(StarterActivity.this, LoginActivity.class));
                            finish();
                        } else {
                            System.out.println("Start from player");
                            stateTask.execute(Commander.retrieveTaximeterParamsWithPushId(pushRegId, driver()));
                        }
                    } else {
                        // Runs registration with no arguments; the state request then follows from
                        // its onPostExecute.
                        gcmRegisterTask.execute();
                    }
                }
            });

            player.start();
        } else {
            // Timer path, used when the greeting is turned off.
            waiter = new AsyncTask() {

                @Override
                protected Object doInBackground(Object... objects) {
                    // waiting max 3 seconds
                    for (int i = 0; i < 30; i++) {
                        // Checking isCancelled every 100 ms lets a back press end the wait within
                        // about one tick. cancel(true) can also interrupt the sleep, which breaks
                        // the loop. For example, 30 ticks of 100 ms give the 3000 ms maximum.
                        if (isCancelled()) {
                            return null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            break;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {

                    // Reached only when the task was not cancelled, so pressing back during the
                    // wait prevents any navigation from here.
                    super.onPostExecute(o);

                    TextView statusLabel = (TextView) findViewById(R.id.splash_status_text);
                    statusLabel.setVisibility(View.VISIBLE);
                    statusLabel.setText("Пожалуйста, подождите...");

                    // When driver() is null, login opens and a pending registration task is never run.
                    if (driver() == null) {
                        startActivity(new Intent(StarterActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        // With a known driver, a pending registration runs first, and its
                        // onPostExecute sends the state request with the new id.
                        if (gcmRegisterTask == null) {
                            System.out.println("Start from waiter");
                            stateTask.execute(Commander.retrieveTaximeterParamsWithPushId(pushRegId, driver()));
                        } else {
                            gcmRegisterTask.execute();
                        }
                    }

                }

            }.execute();

        }
    }
}
