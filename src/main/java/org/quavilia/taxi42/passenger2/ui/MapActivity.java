/*
 * Shows a route map in a WebView that loads a bundled HTML page, which reads the start and end
 * coordinates and labels through the JS object registered as "app". The values come from Intent
 * extras read once in onCreate, defaulting to 0 and null, and routed closes the screen according
 * to the "ao" extra.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.quavilia.taxi42.passenger2.R;
import org.quavilia.taxi42.passenger2.models.State;

public class MapActivity extends StatusableActivity {
	private WebView map;
	private double fromLat = 0;
	private double fromLon = 0;
	private double toLat = 0;
	private double toLon = 0;
	private String to = null;
	private String from = null;
	private boolean fromAcceptOrder = false;

	/** Route data exposed to the map page as the "app" object. */
	public class JS {
		/**
		 * Getters read the activity's fields when called, so the page sees the values set in
		 * onCreate.
		 */
		public double getToLat() {
			return toLat;
		}

		public double getToLon() {
			return toLon;
		}

		public double getFromLat() {
			return fromLat;
		}

		public double getFromLon() {
			return fromLon;
		}

		public String getTo() {
			return to;
		}

		public String getFrom() {
			return from;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			setContentView(R.layout.map_activity);

			Intent intent = getIntent();
			if (intent != null) {
				fromLat = intent.getDoubleExtra("fromLat", 0);
				fromLon = intent.getDoubleExtra("fromLon", 0);
				toLat = intent.getDoubleExtra("toLat", 0);
				toLon = intent.getDoubleExtra("toLon", 0);
				to = intent.getStringExtra("to");
				from = intent.getStringExtra("from");
				fromAcceptOrder = intent.getBooleanExtra("ao", false);
			}

			map = (WebView) findViewById(R.id.web);

			map.getSettings().setJavaScriptEnabled(true);
			// The interface is registered before loadUrl so the page's scripts can reach it from
			// the start.
			map.addJavascriptInterface(new JS(), "app");

			map.loadUrl("file:///android_res/raw/map.html");
		}
	}

	@Override
	protected boolean routed() {
		// The closing rule below applies only when base routing did not redirect, and finishing
		// does not change the value returned.
		boolean routed = super.routed();

		if (!routed) {
			State state = state();
			// With fromAcceptOrder set, the map closes once the order is no longer being accepted; otherwise it
			// closes once on an order.
			if (fromAcceptOrder) {
				if (!state.isAcceptingOrder()) {
					this.finish();
				}
			} else {
				if (state.isOnOrder()) {
					this.finish();
				}
			}
		}
		return routed;
	}
}
