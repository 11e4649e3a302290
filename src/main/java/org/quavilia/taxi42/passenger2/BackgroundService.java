/*
 * Does one background poll round per start command, matching the broadcast receiver's round, but
 * as a started service reached through application(). A non-null intent triggers the round: a
 * permission check, then the command batch (state in slot 0, optional listing in slot 1), then a
 * CommonTask whose callbacks store the results in the application. The one-element type array
 * links the chosen listing to the callbacks. The skip, success and failure paths each end with
 * stopSelf, and START_NOT_STICKY is returned in every case.
 */
package org.quavilia.taxi42.passenger2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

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

/**
 * Started service doing the same poll as BackgroundReceiver. It stops itself at the end of each
 * round.
 */
public class BackgroundService extends Service {

    /**
     * Binding is not supported; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no round, and the method returns without calling stopSelf.
        if (intent != null) {

            Logger.log("[Service] Execute next backgroundpoll");

            // When polling is not allowed, the round is marked finished and rescheduled with code
            // 1, and the service stops before returning.
            if (!application().canExecuteBackgroundPoll()) {
                application().backgroundStateTaskFinished(false);
                application().scheduleNextBackgroundPoll(1);
                Logger.log("[Service] Cannot execute background poll. Skipping...");
                stopSelf();
                return START_NOT_STICKY;
            }

            // Final array so the anonymous task can read the listing type; 0 means no listing
            // command was added.
            final int[] type = new int[1];

            // The checks run in a fixed order and the first true mode picks the listing. For
            // example, nearest wins over advanced when both are on.
            String[] commands;
            if (application().listenPlaces()) {
                commands = new String[2];
                commands[1] = Commander.retrieveCounts(application().driver());
                type[0] = 1;
            } else if (application().listenAllDistributedCalls()) {
                commands = new String[2];
                commands[1] = Commander.retrieveDistributedCalls(0, application().driver());
                type[0] = 2;
            } else if (application().listenNearestDistributedCalls()) {
                commands = new String[2];
                commands[1] = Commander.retrieveNearDistributedCalls(0.d, 0.d, application().driver());
                type[0] = 3;
            } else if (application().listenAdvancedDistributedCalls()) {
                commands = new String[2];
                commands[1] = Commander.retrieveAdvDistributedCalls(application().driver());
                type[0] = 4;
            } else {
                // A one-slot batch holds just the state request, and type stays 0.
                commands = new String[1];
            }

            GeoPosition pos = application().getLastPosition();
            State st = application().state();

            // The position is used only if it exists and is not rotten. The light-state request
            // also sends speed and the auto-assign distance.
            if (pos != null && !pos.isRotten()) {
                commands[0] = st.isLight() ? Commander.retrieveDriverState(pos.getLat(), pos.getLon(), pos.getSpeed(),
                        application().useAutoPlace(), application().autoAssignDistance(), application().driver())
                        : Commander.singleRetrieveDriverState(pos.getLat(), pos.getLon(), application().useAutoPlace(),
                        application().driver());
            } else {
                commands[0] = st.isLight() ? Commander.retrieveDriverState(application().useAutoPlace(),
                        application().autoAssignDistance(), application().driver())
                        : Commander.singleRetrieveDriverState(application().driver());
            }

            // Only the state command gets the screen state and volume suffixes.
            commands[0] += "|screen=" + (application().screenWasOn() ? "on" : "off");
            commands[0] += application().volumeParams();

            Logger.log("[Service] ExecuteBackgroundPoll. Prepared commands: " + Arrays.toString(commands));

            // The anonymous subclass reaches the service through BackgroundService.this, because
            // application() is a method of the enclosing service.
            CommonTask backgroundStateTask = new CommonTask(application()) {

                @Override
                protected void onPreExecute() {
                    Logger.log("[Service.OnPreExecute] Backgroundtask onPreExecute. In user task: " +
                            BackgroundService.this.application().inUserTask());
                    super.onPreExecute();
                    // The round is cancelled when a user task is already running, which leads to
                    // the failure path.
                    if (BackgroundService.this.application().inUserTask()) {
                        cancel();
                    }
                    Logger.log("[Service.OnPreExecute] completed");
                }

                @Override
                protected Object processResponse(int i, String cmd, String resp) {
                    Logger.log("[Service.ProcessResponse] Processing response");
                    // The listing response at index 1 is parsed here. Type 1 gives a string map,
                    // and higher types give a call list.
                    if (i == 1) {
                        if (type[0] == 1) {
                            Map<String, String> map = new HashMap<String, String>();
                            Parser.parseList(resp, map);
                            return map;
                        } else if (type[0] > 1) {
                            List<DistributedCall> list = new ArrayList<DistributedCall>();
                            // If the listing slot answers with a state reply, an empty list is
                            // returned.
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
                    BackgroundService.this.application().backgroundStateTaskFinished(false);
                    // With the application inactive, nothing is applied or scheduled, but the
                    // service still stops below.
                    if (BackgroundService.this.application().active()) {
                        if (results != null && results.length > 0 && results[0] instanceof State) {
                            State old = BackgroundService.this.application().state();
                            State now = (State) results[0];
                            // Only a change into state 1 from a different state sends logs tagged
                            // "POSSIBLE_BUG", with "NC" when driver() is null.
                            if (now.getState() == State.OFFLINE && old.getState() != now.getState()) {
                                Logger.sendLogs(BackgroundService.this.application().driver() != null
                                                ? BackgroundService.this.application().driver().getLogin() : "NC",
                                        "POSSIBLE_BUG");
                            }
                        }

                        // Results are stored only when no user task is running and at least one
                        // result exists.
                        if (!application.inUserTask() && results != null && results.length > 0) {
                            // If the first result is not a State, null is handed to
                            // setStateFromBackground.
                            State st = results[0] instanceof State ? (State) results[0] : null;
                            BackgroundService.this.application().setStateFromBackground(st);
                            // A length of 2 means a listing was requested alongside the state.
                            if (results != null && results.length == 2) {
                                // Counts are stored only if type is 1 and the result really is a
                                // Map. A type-1 result of another class matches no branch in the
                                // else part.
                                if (type[0] == 1 && (results[1] instanceof Map)) {
                                    application.setDriverPlaceCounts((Map<String, String>) results[1]);
                                } else {
                                    // The list is rebuilt from results[1]. A non-List result
                                    // yields an empty list, which clears the stored calls of that
                                    // type.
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
                        // Reason code 2 is used after a completed active round.
                        BackgroundService.this.application().scheduleNextBackgroundPoll(2);
                    }
                    // Runs whether or not the application is active, so the service ends after
                    // each successful round.
                    BackgroundService.this.stopSelf();
                }

                @Override
                protected void failure(boolean cancelled, Exception exception) {
                    Logger.log("backgroundtask failure. cancelled: " + cancelled + ", error: " + (exception != null ? exception.getMessage() : null));
                    BackgroundService.this.application().backgroundStateTaskFinished(false);
                    // Reason code 3 is used after an error or a cancellation.
                    BackgroundService.this.application().scheduleNextBackgroundPoll(3);
                    // The failure path also stops the service.
                    BackgroundService.this.stopSelf();
                }
            };

            // The task is registered before execute, which is where its callbacks begin.
            application().backgroundStateTaskStarted(backgroundStateTask);

            backgroundStateTask.execute(commands);
        }
        // START_NOT_STICKY means the system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Casts the application object to TaxiDriver on every call.
     */
    private TaxiDriver application() {
        return (TaxiDriver) getApplication();
    }
}
