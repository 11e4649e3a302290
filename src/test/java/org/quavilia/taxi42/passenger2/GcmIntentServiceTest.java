/*
 * Drives push messages through the Robolectric host and checks what the user gets: the
 * notification's title and text, the push sound's player state and volumes, and the vibration
 * length. The first two tests go through push, which records each MediaPlayer created while the
 * host delivers the message and then polls the shadow NotificationManager. The third test calls
 * onHandleIntent twice directly and checks each notification against its own content intent. Each
 * test constructs a Host before calling Host.app().
 */
package org.quavilia.taxi42.passenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	@Test
	public void messageNotifiedWithSoundAndVibration() throws Exception {
		Bundle message = new Bundle();
		message.putString("src", "Диспетчер");
		message.putString("txt", "Зайдите в офис за путевым листом");
		String got = push(new Host(), message);
		// Only the started state, the sender as title and a vibration of 1000 ms are required
		// here; the volumes are left unchecked.
		assertTrue(got, got.startsWith("Диспетчер|Зайдите в офис за путевым листом|STARTED ") && got.endsWith("|1000"));
	}

	@Test
	public void savedVolumeAndVibrationOffHonoured() throws Exception {
		Host host = new Host();
		Host.app().volume(0.3f);
		Host.app().useVibration(false);
		Bundle message = new Bundle();
		message.putString("txt", "Без отправителя");
		// With no src the title falls back to a fixed title. The saved volume 0.3 reaches both
		// channels, and with vibration off the vibrator stays at 0 ms.
		assertEquals("Такси 42|Без отправителя|STARTED 0.3/0.3|0", push(host, message));
	}

	@Test
	public void queuedMessagesOpenTheirOwnTextsAndReleaseTheirSounds() throws Exception {
		new Host();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is registered before the service is built, so both messages' players are
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("txt", "Первое"));
		service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("txt", "Второе"));
		// One second of main-looper time lets the queued sounds finish, so their players can reach
		// END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Notification shown : shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Each notification's content intent must carry that notification's own text in its
			// "text" extra, so the second message cannot reuse the first one's intent.
			assertEquals(shown.extras.getCharSequence(Notification.EXTRA_TEXT), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("text"));
		}
		// Both push sounds must be released, giving one END player per message.
		assertEquals(2, players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.END).count());
	}

	/** Delivers the push; gives the notification's title and text, the push sound's state and volume and the vibration. */
	private static String push(Host host, Bundle message) {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host.push(message);
		ShadowNotificationManager notes = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits up to 15 s of host time for the first notification; if none shows, get(0) below
		// throws.
		host.run(15000, () -> !notes.getAllNotifications().isEmpty());
		Bundle shown = notes.getAllNotifications().get(0).extras;
		// findFirst().get() throws if no player used R.raw.push, so the test fails instead of
		// returning a partial string.
		ShadowMediaPlayer sound = players.stream().filter(p -> p.getSourceResId() == R.raw.push).findFirst().get();
		return shown.getCharSequence(Notification.EXTRA_TITLE) + "|" + shown.getCharSequence(Notification.EXTRA_TEXT) + "|" + sound.getState()
				+ " " + sound.getLeftVolume() + "/" + sound.getRightVolume()
				+ "|" + shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}
}
