/*
 * Drives the app through the Host harness under Robolectric, feeding it NMEA sentences the way a
 * GPS receiver would and checking what the app does with them. The first test follows one fix from
 * the GPS status text to the coordinates sent in the next state poll, which it reads from the stub
 * server log. The second test feeds a chain of sentences and checks the stored position after each
 * one.
 */
package org.quavilia.taxi42.passenger2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.quavilia.taxi42.passenger2.models.GeoPosition;
import org.quavilia.taxi42.passenger2.ui.MainActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMEAParserTest {

	@Test
	public void fixBecomesGpsStatusAndCoordinatesOfStatePoll() throws Exception {
		Host host = new Host();
		MainActivity main = host.loginMain("1226");
		TextView gps = main.findViewById(R.id.gps_text);
		assertEquals("Поиск спутников...", gps.getText().toString());
		host.nmea("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n");
		assertEquals("Подключен", gps.getText().toString());
		// Only log text written after this offset counts, so an earlier state poll cannot satisfy
		// the match.
		int from = Host.stubsLog().length();
		host.fireAlarm();
		assertTrue(host.run(15000, () -> {
			try {
				// NMEA gives positions as ddmm.mmm, so 4807.038 N is 48 + 7.038/60 = 48.1173 and
				// 01131.000 E is 11 + 31/60 = 11.51666. GGA carries no speed, so the expected
				// speed is -1.0.
				return Host.stubsLog().substring(from).matches("(?s).*\\{d=1226, c=state, lat=48\\.1173\\d*, lon=11\\.51666\\d*, spd=-1\\.0, .*");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
	}

	@Test
	public void eachSentenceKindGivesPositionOnlyWithValidFix() throws Exception {
		Host host = new Host();
		host.loginMain("1227");
		// Each pair is a sentence followed by the position expected after it. A sentence without a
		// valid fix (GGA quality 0, GLL or RMC status V, GNS mode NNN, PGNVD first field 0) keeps
		// the previous position. The RMC speed of 022.4 knots becomes 22.4 × 0.5144 = 11.52 m/s.
		String[] sentences = {
				"$GPGGA,123519,5520.000,N,08605.000,E,0,08,0.9,545.4,M,46.9,M,,*47", "null",
				"$GNGGA,123519,5520.000,N,08605.000,E,2,08,0.9,545.4,M,46.9,M,,*47", "55.3333 86.0833 -1.00",
				"$GPGLL,5521.000,N,08606.000,E,225444,V,*1D", "55.3333 86.0833 -1.00",
				"$GPGLL,5521.000,N,08606.000,E,225444,A,*1D", "55.3500 86.1000 -1.00",
				"$GPRMC,123519,V,5522.000,N,08607.000,E,022.4,084.4,230394,003.1,W*6A", "55.3500 86.1000 -1.00",
				"$GNRMC,123519,A,5522.000,N,08607.000,E,022.4,084.4,230394,003.1,W*6A", "55.3667 86.1167 11.52",
				"$GNGNS,052122.40,5523.000,N,08608.000,E,NNN,08,2.0,107.8,21.0,,,*45", "55.3667 86.1167 11.52",
				"$GNGNS,052122.40,5523.000,N,08608.000,E,AAN,08,2.0,107.8,21.0,,,*45", "55.3833 86.1333 -1.00",
				"$PGNVD,0,55.40,86.15", "55.3833 86.1333 -1.00",
				"$PGNVD,1,55.40,86.15", "55.4000 86.1500 0.00",
				"$GPGGA,123519,3352.000,S,15112.000,W,1,08,0.9,545.4,M,46.9,M,,*47", "-33.8667 -151.2000 -1.00",
				"$GPGLL,3353.000,S,15113.000,W,225444,A*1D", "-33.8833 -151.2167 -1.00",
				"$GPRMC,123519,A,3354.000,S,15114.000,W,022.4,084.4,230394,003.1,W*6A", "-33.9000 -151.2333 11.52",
				"$GNGNS,052122.40,3355.000,S,15115.000,W,AAN,08,2.0,107.8,21.0,,,*45", "-33.9167 -151.2500 -1.00"};
		for (int i = 0; i < sentences.length; i += 2) {
			host.nmea(sentences[i]);
			GeoPosition p = Host.app().getLastPosition();
			// The sentence is passed as the failure message, and Locale.ROOT keeps a dot as the
			// decimal separator.
			assertEquals(sentences[i], sentences[i + 1], p == null ? "null"
					: String.format(Locale.ROOT, "%.4f %.4f %.2f", p.getLat(), p.getLon(), p.getSpeed()));
		}
	}
}
