/*
 * Runs on its own thread, started by Logger.sendLogs. It makes up to three rounds to post one
 * message and stops after the first round that succeeds.
 */
package org.quavilia.taxi42.passenger2;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.quavilia.taxi42.passenger2.tasks.CommonTask;

/**
 * Uploads one message through Logger.postLog, stamping each attempt with the current time formatted
 * by sdf.
 */
final class LogSender implements Runnable {

    /**
     * The sender name posted as the form's source field.
     */
    final String source;
    /**
     * The date format is applied at each attempt, so every attempt carries a new time.
     */
    final SimpleDateFormat sdf;
    final String message;

    LogSender(String source, SimpleDateFormat sdf, String message) {
        this.source = source;
        this.sdf = sdf;
        this.message = message;
    }

    @Override
    public void run() {
        // Up to three attempts; in release mode the backup server is tried after the main one
        for (int i = 3; i > 0; i--) {
            // In debug mode each round tries a single server. A failure prints the stack trace and
            // moves on to the next round.
            if (CommonTask.debugging()) {
                try {
                    Logger.postLog("http://10.111.12.2:8080/nlds42/log", source, sdf.format(new Date()), message);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            } else {
                try {
                    // In release mode a round fails only if both the main and the backup post
                    // throw.
                    Logger.postLog("http://svc2.logs.example:8080/nlds42/log", source, sdf.format(new Date()), message);
                } catch (Exception e) {
                    Logger.log("Unable to send logs to \"" + "http://svc2.logs.example:8080/nlds42/log" + "\"", e);
                    try {
                        Logger.postLog("http://svc.logs.example:8080/nlds42/log", source, sdf.format(new Date()), message);
                    } catch (Exception e2) {
                        Logger.log("Unable to send logs to \"" + "http://svc.logs.example:8080/nlds42/log" + "\"", e2);
                        continue;
                    }
                }
            }
            // Reached only after a post succeeds, and it ends the retries.
            return;
        }
    }
}
