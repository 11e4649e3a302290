/*
 * Runs one background poll round each time this broadcast arrives. It asks the application whether
 * a poll may run, then builds a batch of commands: the driver-state request in slot 0, plus one
 * optional listing chosen by the first active listening mode. It runs the batch in a CommonTask
 * and passes the parsed results back to the application. The one-element type array carries the
 * chosen mode from the building step into the task callbacks. The skip and failure paths, and
 * success while the application is active, end with scheduleNextBackgroundPoll, using reason codes
 * 1, 3 and 2.
 */
package org.quavilia.taxi42.passenger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.passenger2.models.GeoPosition;
import org.quavilia.taxi42.passenger2.models.State;
import org.quavilia.taxi42.passenger2.tasks.Commander;
import org.quavilia.taxi42.passenger2.tasks.CommonTask;

public class BackgroundReceiver extends BroadcastReceiver {

    /**
     * Action name for the poll broadcast; onReceive does not check the incoming intent's action.
     */
    public static final String MESSAGE_BACKGROUND_POLL = "org.quavilia.taxi42.passenger2.messages.background";

    /**
     * Reassigned on every onReceive; the task callbacks read it later, after the method has
     * returned.
     */
    private TaxiDriver application;

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.log("[BackgroundReceiver] Received next background intent");

        // The application object must be a TaxiDriver, or this cast throws.
        application = (TaxiDriver) context.getApplicationContext();

        Logger.log("[Service] Execute next backgroundpoll");

        // A skipped round still marks the task finished and schedules the next poll with code 1,
        // so polling goes on.
        if (!application.canExecuteBackgroundPoll()) {
            application.backgroundStateTaskFinished(false);
            application.scheduleNextBackgroundPoll(1);
            Logger.log("[Service] Cannot execute background poll. Skipping...");
            return;
        }

        // An array because the anonymous task can only capture effectively final locals. It holds
        // 0 for no listing, 1 for counts, 2 for all calls, 3 for nearest and 4 for advanced.
        final int[] type = new int[1];

        // The first true mode wins. For example, with both listenPlaces and
        // listenAllDistributedCalls true, only counts are requested and type is 1.
        String[] commands;
        if (application.listenPlaces()) {
            commands = new String[2];
            commands[1] = Commander.retrieveCounts(application.driver());
            type[0] = 1;
        } else if (application.listenAllDistributedCalls()) {
            commands = new String[2];
            commands[1] = Commander.retrieveDistributedCalls(0, application.driver());
            type[0] = 2;
        } else if (application.listenNearestDistributedCalls()) {
            commands = new String[2];
            commands[1] = Commander.retrieveNearDistributedCalls(0.d, 0.d, application.driver());
            type[0] = 3;
        } else if (application.listenAdvancedDistributedCalls()) {
            commands = new String[2];
            commands[1] = Commander.retrieveAdvDistributedCalls(application.driver());
            type[0] = 4;
        } else {
            // With only the state command, type stays 0, so processResponse hands every response
            // to the default handling.
            commands = new String[1];
        }

        GeoPosition pos = application.getLastPosition();
        State st = application.state();

        // A fresh position adds lat and lon. A light state uses the full request with speed and
        // auto-assign distance; otherwise the single variant is used.
        if (pos != null && !pos.isRotten()) {
            commands[0] = st.isLight() ? Commander.retrieveDriverState(pos.getLat(), pos.getLon(), pos.getSpeed(),
                            application.useAutoPlace(), application.autoAssignDistance(), application.driver())
                    : Commander.singleRetrieveDriverState(pos.getLat(), pos.getLon(), application.useAutoPlace(),
                    application.driver());
        } else {
            commands[0] = st.isLight() ? Commander.retrieveDriverState(application.useAutoPlace(),
                            application.autoAssignDistance(), application.driver())
                    : Commander.singleRetrieveDriverState(application.driver());
        }

        // The screen flag and the volume parameters are appended to the state command only, never
        // to the listing command.
        commands[0] += "|screen=" + (application.screenWasOn() ? "on" : "off");
        commands[0] += application.volumeParams();

        Logger.log("[Service] ExecuteBackgroundPoll. Prepared commands: " + Arrays.toString(commands));

        CommonTask backgroundStateTask = new CommonTask(application) {

            @Override
            protected void onPreExecute() {
                Logger.log("[Service.OnPreExecute] Backgroundtask onPreExecute. In user task: " +
                        application.inUserTask());
                super.onPreExecute();
                // Cancels the background round when a user task is already in progress.
                if (application.inUserTask()) {
                    cancel();
                }
                Logger.log("[Service.OnPreExecute] completed");
            }

            @Override
            protected Object processResponse(int i, String cmd, String resp) {
                Logger.log("[Service.ProcessResponse] Processing response");
                // Index 1 is the listing response. Type 1 parses into a key-value map, and types 2
                // to 4 into a call list. Other indexes go to CommonTask's default handling.
                if (i == 1) {
                    if (type[0] == 1) {
                        Map<String, String> map = new HashMap<String, String>();
                        Parser.parseList(resp, map);
                        return map;
                    } else if (type[0] > 1) {
                        List<DistributedCall> list = new ArrayList<DistributedCall>();
                        // If the listing slot answers with a state reply, an empty list is
                        // returned instead of calls.
                        if(!Parser.isState(resp)) {
                            Parser.parseDistributedCalls(resp, list);
                        }
                        return list;
                    }
                }
                Logger.log("[Service.ProcessResponse] Processing response completed");
                return super.processResponse(i, cmd, resp);
            }

            @Override
            protected void success(Object[] results) {
                Logger.log("[Service.Success] Backgroundtask success (set state must be completed): " + Arrays.toString(results));
                application.backgroundStateTaskFinished(false);
                // While the application is inactive, results are dropped and this callback
                // schedules no further poll.
                if (application.active()) {
                    if (results != null && results.length > 0 && results[0] instanceof State) {
                        State old = application.state();
                        State now = (State) results[0];
                        // Only a change into state 1 from a different state triggers a log upload
                        // tagged "POSSIBLE_BUG", with "NC" as source when driver() is null.
                        if (now.getState() == State.OFFLINE && old.getState() != now.getState()) {
                            Logger.sendLogs(application.driver() != null ? application.driver().getLogin() : "NC",
                                    "POSSIBLE_BUG");
                        }
                    }

                    // Results are not applied while a user task runs, but the next poll is still
                    // scheduled below.
                    if (!application.inUserTask() && results != null && results.length > 0) {
                        // A non-State first result is passed on as null.
                        State st = results[0] instanceof State ? (State) results[0] : null;
                        application.setStateFromBackground(st);
                        // Two results exist only when a listing command was sent.
                        if (results != null && results.length == 2) {
                            // If type is 1 but results[1] is not a Map, the else branch runs and
                            // matches no type, so nothing is stored.
                            if (type[0] == 1 && (results[1] instanceof Map)) {
                                application.setDriverPlaceCounts((Map<String, String>) results[1]);
                            } else {
                                // A fresh list is built each time. If results[1] is not a List,
                                // the stored calls are replaced with an empty list.
                                List<DistributedCall> list = new ArrayList<DistributedCall>();
                                if (type[0] == 2) {
                                    if (results[1] instanceof List) {
                                        list.addAll((List<DistributedCall>) results[1]);
                                    }
                                    application.setAllDistributedCalls(list);
                                } else if (type[0] == 3) {
                                    if (results[1] instanceof List) {
                                        list.addAll((List<DistributedCall>) results[1]);
                                    }
                                    application.setNearestDistributedCalls(list);
                                } else if (type[0] == 4) {
                                    if (results[1] instanceof List) {
                                        list.addAll((List<DistributedCall>) results[1]);
                                    }
                                    application.setAdvancedDistributedCalls(list);
                                }
                            }
                        }
                    }
                    // Code 2 marks a poll that completed while the application was active.
                    application.scheduleNextBackgroundPoll(2);
                }
            }

            @Override
            protected void failure(boolean cancelled, Exception exception) {
                // Covers errors and cancellation alike, including the cancel issued in
                // onPreExecute.
                Logger.log("backgroundtask failure. cancelled: " + cancelled + ", error: " + (exception != null ? exception.getMessage() : null));
                application.backgroundStateTaskFinished(false);
                application.scheduleNextBackgroundPoll(3);
            }
        };

        // Registered with the application before execute starts the task and its callbacks.
        application.backgroundStateTaskStarted(backgroundStateTask);

        backgroundStateTask.execute(commands);
    }
}
