package org.quavilia.taxi42.passenger2.host;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the browser behind a WebView, as the phone's WebView does: loads what the app asked the
 * view to load or post and tells its WebViewClient of each address it passes through (redirects
 * are walked here, not by HttpURLConnection, so that each one is told). Only the stand-ins (host
 * taxi42.host) are fetched; another address is only started, as no test may reach it. Tests that
 * post use {@code @Config(shadows = Browser.Posting.class)}.
 */
public class Browser {

	/** Robolectric's WebView that also keeps what the app posts (its own keeps only loadUrl). */
	@Implements(WebView.class)
	public static class Posting extends ShadowWebView {
		String url;
		byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			this.url = url;
			this.data = data;
		}
	}

	/** Opens the page last posted or loaded (javascript: loads aside) in the view. */
	public static void open(WebView view) throws IOException {
		ShadowWebView shadow = Shadow.extract(view);
		String url = shadow.getLastLoadedUrl();
		byte[] data = null;
		if (shadow instanceof Posting && ((Posting) shadow).url != null) {
			url = ((Posting) shadow).url;
			data = ((Posting) shadow).data;
			((Posting) shadow).url = null;
		}
		WebViewClient client = shadow.getWebViewClient();
		while (url != null && !url.startsWith("javascript:")) {
			client.onPageStarted(view, url, null);
			URL address = new URL(url);
			if (!address.getHost().equals(System.getProperty("taxi42.host"))) {
				return;
			}
			HttpURLConnection http = (HttpURLConnection) address.openConnection();
			http.setInstanceFollowRedirects(false);
			if (data != null) {
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = http.getOutputStream()) {
					out.write(data);
				}
			}
			String next = http.getResponseCode() / 100 == 3 ? new URL(address, http.getHeaderField("Location")).toString() : null;
			http.disconnect();
			if (next == null) {
				client.onPageFinished(view, url);
			}
			url = next;
			data = null;
		}
	}
}
