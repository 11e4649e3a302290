package org.quavilia.taxi42.passenger2;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.quavilia.taxi42.passenger2.ui.StarterActivity;

/**
 * Handles one cloud message per intent on the IntentService worker thread and always releases the
 * wake lock at the end.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 2;

    private NotificationManager mNotificationManager;
    private MediaPlayer player;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; send errors and
			 * unknown message types are ignored.
			 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                // A deleted-messages notice is posted with a fixed title and text.
                sendNotification("424242", "Старые сообщения были удалены");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // "src" gives the title and "txt" the body. A missing or empty title falls back to
                // "Такси 42", and a missing body to "".
                String title = extras.getString("src");
                if (title == null || title.isEmpty()) {
                    title = "Такси 42";
                }
                String message = extras.getString("txt");
                if (message == null) {
                    message = "";
                }
                sendNotification(title, message);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification, post it and play the sound
    // and vibration configured in the preferences.
    private void sendNotification(String title, String msg) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent contentIntent = new Intent(this, StarterActivity.class);
        contentIntent.putExtra("title", title);
        contentIntent.putExtra("text", msg);

        // Random id in 0..10000, so a new notification usually does not replace an earlier one; an
        // equal id still replaces it. Each id has its own pending intent with its own extras.
        int id = (int) Math.round((Math.random() * 10000.d));
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, id,
                contentIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.notify).setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true).setContentText(msg);

        mBuilder.setContentIntent(contentPendingIntent);
        mNotificationManager.notify(id, mBuilder.build());

        player = MediaPlayer.create(getApplicationContext(),
                R.raw.push);
        SharedPreferences preferences = getSharedPreferences(
                TaxiDriver.PREF, MODE_PRIVATE);
        // The volume as TaxiDriver stores it, 0 to 1; 0.8 on both channels when none is stored.
        float vol = preferences.getFloat(TaxiDriver.PREF_VOLUME, 0.8f);
        player.setVolume(vol, vol);
        // Frees the player once the sound has finished.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
                player = null;
            }
        });
        player.start();

        // Vibrates for 1000 ms unless the "vibration" preference is off; it is on by default.
        if(preferences.getBoolean(TaxiDriver.PREF_USE_VIBRATION, true)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
        }
    }

    private TaxiDriver application() {
        return (TaxiDriver) getApplication();
    }
}
