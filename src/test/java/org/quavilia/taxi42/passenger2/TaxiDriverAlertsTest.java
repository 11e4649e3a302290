/*
 * Checks which sounds and vibration TaxiDriver plays when setStateFromBackground replaces an old
 * state with a new one. alert first sets the old state and lets its alerts run out. It then clears
 * the recorded players and the vibrator, applies the new state from the background, and reads back
 * the played resource names and the total vibration. The cases run from the highest-priority alert
 * down to none.
 */
package org.quavilia.taxi42.passenger2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.models.State;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class TaxiDriverAlertsTest {

	/**
	 * Filled by the MediaPlayer create listener that each test registers; alert clears it so only
	 * the new state's sounds are counted.
	 */
	private final List<ShadowMediaPlayer> played = new ArrayList<>();

	private static State state(int code, boolean sos, String remark, int calls) {
		State s = new State(code);
		// Every state gets the same call name, so two states differ only in code, sos flag, remark
		// and calls count.
		s.setCallName("1237");
		s.setHas99(sos);
		s.setRemark(remark);
		s.setDistributedCallsCount(calls);
		return s;
	}

	/** The sounds and the vibration that a background state brings after the old one. */
	private String alert(State old, State now) {
		TaxiDriver app = Host.app();
		app.setState(old);
		// Five seconds of main-looper time let the old state's alerts end before recording starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		played.clear();
		ShadowVibrator.reset();
		app.setStateFromBackground(now);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		StringBuilder out = new StringBuilder();
		for (ShadowMediaPlayer p : played) {
			out.append(app.getResources().getResourceEntryName(p.getSourceResId())).append(' ');
		}
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(now, app.state());
		// A pattern counts as the sum of its spans, for example 5900 ms in the sos case; a
		// one-shot vibration gives its milliseconds.
		return out + (vibrator.getPattern() != null ? Arrays.stream(vibrator.getPattern()).sum() + "ms" : vibrator.getMilliseconds() + "ms");
	}

	@Test
	public void alertsInOrderOfPriority() throws Exception {
		new Host();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		// In state 12, sos newly switched on gives the sos sound. When sos was already on, the
		// state 12 sound plays instead.
		assertEquals("sos 5900ms", alert(state(4, false, "a", 1), state(12, true, "b", 2)));
		assertEquals("potoropili 2000ms", alert(state(4, true, "a", 1), state(12, true, "b", 2)));
		// Codes 13 and 5 bring their own sounds, while a move from 2 to 3 plays alert and then
		// your_order.
		assertEquals("nedozvon 2000ms", alert(state(4, false, "a", 1), state(13, false, "b", 2)));
		assertEquals("alert 2000ms", alert(state(4, false, "a", 1), state(5, false, "b", 2)));
		assertEquals("alert your_order 2000ms", alert(state(2, false, null, 1), state(3, false, null, 2)));
		// In state 4 a new remark gives pager with no vibration, while a higher calls count alone
		// gives nothing. In state 2 a higher count gives dc with 200 ms.
		assertEquals("pager 0ms", alert(state(4, false, "a", 1), state(4, false, "b", 2)));
		assertEquals("dc 200ms", alert(state(2, false, "a", 1), state(2, false, "b", 2)));
		assertEquals("0ms", alert(state(4, false, "a", 1), state(4, false, "a", 2)));
		// An unchanged state, even with sos on, gives neither sound nor vibration.
		assertEquals("0ms", alert(state(2, true, "a", 2), state(2, true, "a", 2)));
	}

	@Test
	public void alertsSoundAgainAfterASilentStopCutASoundShort() throws Exception {
		new Host();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		// A sound is played and then stopped silently before the check, showing that a cut-short
		// sound does not block the next alert.
		Host.app().playNotification(R.raw.pager);
		Host.app().stop(true);
		assertEquals("dc 200ms", alert(state(2, false, "a", 1), state(2, false, "b", 2)));
	}
}
