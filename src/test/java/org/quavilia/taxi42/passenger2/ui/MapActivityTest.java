/*
 * Opens the map from an order offer and checks the values the map page reads from its "app"
 * JavaScript interface. Instead of running the page, the test finds each app.name() call in
 * map.html and invokes the method of the same name with no arguments on the interface object by
 * reflection. It collects the results as name=value pairs in page order. The start point comes
 * from the fix fed in as NMEA, and the destination comes from the call's street tag, house and at=
 * coordinates. The offer is then refused, which returns the driver to the main screen.
 */
package org.quavilia.taxi42.passenger2.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.host.Host;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Test
	public void offerMapPageGetsFromAndToFromAppObject() throws Exception {
		Host host = new Host();
		Activity offer = OrderActivityTest.order(host, "1225", "house=7", false);
		// This fix's latitude and longitude are what getFromLat and getFromLon must return below.
		host.nmea("$PGNVD,1,55.95,86.45");
		offer.findViewById(R.id.ao_order_info).performClick();
		MapActivity map = host.await(MapActivity.class, 15000);
		ShadowWebView web = shadowOf((WebView) map.findViewById(R.id.web));
		assertEquals("file:///android_res/raw/map.html", web.getLastLoadedUrl());
		// what the page's script reads from "app", as the browser would run it
		Object app = web.getJavascriptInterface("app");
		String page = new String(Host.app().getResources().openRawResource(R.raw.map).readAllBytes(), UTF_8);
		Matcher call = Pattern.compile("app\\.(\\w+)\\(\\)").matcher(page);
		String shown = "";
		while (call.find()) {
			// Calls are listed in page order and once per occurrence, so a call repeated in the
			// page would make the match below fail.
			shown += call.group(1) + "=" + app.getClass().getMethod(call.group(1)).invoke(app) + " ";
		}
		// getTo is the street tag "t3 " plus digits, joined with house 7; at=86.5 55.9 in the call
		// gives longitude first, so getToLat is 55.9 and getToLon is 86.5.
		assertTrue(shown, shown.matches("getFrom=Я getFromLat=55.95 getFromLon=86.45 getTo=t3 \\d+, 7 getToLat=55.9 getToLon=86.5 "));
		map.onBackPressed();
		host.await(AcceptOrderActivity.class, 15000).findViewById(R.id.button_reject).performClick();
		Host.dialog().findViewById(R.id.yes_button).performClick();
		host.await(MainActivity.class, 15000);
	}
}
