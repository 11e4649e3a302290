/*
 * Runs a card payment page in a WebView and closes when the page moves to the success or failure
 * address from AcquiringConstants. onCreate reads the target address and optional PaReq, TermUrl
 * and MD values (the last from the "uid" extra) and sets up the WebView, hidden at first. onResume
 * starts the load: a form POST when all three values are present, a plain GET otherwise. The inner
 * WebViewClient watches each page start for the result addresses and, after each finished page,
 * injects script and reveals the view.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;
import org.quavilia.taxi42.common.AcquiringConstants;
import org.quavilia.taxi42.passenger2.R;

public class AcquiringActivity extends StatusableActivity {

    private WebView webView;
    private String url, paReq, termUrl, md;
    boolean pageLoaded = false;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acquiring_activity);
       
        Intent intent = getIntent();
        if (intent == null) { return; }
        
        url = intent.getStringExtra("rurl");
        paReq = intent.getStringExtra("pareq");
        termUrl = intent.getStringExtra("termurl");
        md = intent.getStringExtra("uid");

        if (url == null || "".equals(url)) { finish(); }        
        this.webView = (WebView) findViewById(R.id.acq_webView);
        
        // Kept hidden until the delayed task in onPageFinished shows it, so the progress message
        // is seen instead of a page still being adjusted.
        webView.setVisibility(View.GONE);
        
        // Remote debugging of WebView content is turned on only on KitKat or later and only in
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);


        webView.setWebViewClient(new WebViewClient() {
                        
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) 
            {  if (isFinishing()) return;
            	Log.d("TaxiDriver2-Acquiring", "Redirect url is: "+pageUrl);
            	if (pageUrl == null || pageUrl.isEmpty()) return;
               	super.onPageStarted(view, pageUrl, favicon);
                // Matching is by prefix, so any address starting with a result constant ends the
                // activity; the toast uses the application context because the activity is
                // finishing.
                if (pageUrl.startsWith(AcquiringConstants.SUCCESS_URL)) {
                	finish();
                	Toast.makeText(application(), 
                			"Выполнение операции успешно завершено", 
                			Toast.LENGTH_SHORT).show();            	
                }

                if (pageUrl.startsWith(AcquiringConstants.FAILURE_URL)) {
                	finish();
                	Toast.makeText(application(), 
                			"Выполнение операции прервано или завершено с ошибкой", 
                			Toast.LENGTH_SHORT).show();            	
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String pageUrl) 
            {
                super.onPageFinished(view, pageUrl);

                    // On every finished page, including intermediate redirects, the injected
                    // script hides page elements by id and fills one field with a fixed value.
                    webView.loadUrl("javascript:(function() {document.getElementById('footer').style.display='none';document.getElementById('iTEXT').style.display='none';document.getElementById('iTEXT').value='IVAN PETROV';document.getElementById('mainLogo').style.display='none';})();");

                // The 400 ms delay lets the injected script run before the progress is hidden and
                // the page is revealed.
                webView.postDelayed(new Runnable() {
                	@SuppressLint("NewApi")
					@Override
                	public void run() {
                        hideInnerProgress();
                        webView.setVisibility(View.VISIBLE);
                        webView.requestFocus();
                	}
                }, 400);                
                
            }
        });

    }    

    @Override
    protected void onResume() {
        super.onResume();
        showInnerProgress("Пожалуйста, подождите...");
        
        // Because loading happens in onResume, the page is requested again on every resume. If any
        // of the three values is null or empty, the address is loaded by GET; otherwise the body
        // is built as "PaReq=…&TermUrl=…&MD=…" and posted as UTF-8 bytes.
        if (paReq == null || paReq.isEmpty() ||
            termUrl == null || termUrl.isEmpty() ||
            md == null || md.isEmpty()) {
                webView.loadUrl(url);           	
            } else {
                 
                String postData = "PaReq="+formEncode(paReq)+"&TermUrl="+formEncode(termUrl)+"&MD="+formEncode(md);
                webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
            }
    }

    /**
     * Form-encodes one value as UTF-8; every Java platform must support that charset, so the
     * checked exception is only rethrown unchecked.
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
