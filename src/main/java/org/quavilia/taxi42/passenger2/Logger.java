/*
 * Keeps a timestamped in-memory copy of each log line next to logcat, capped at MAX_LOG_LINES, and
 * can upload it. log appends under LOCK; asText joins the buffer under the same lock. sendLogs
 * takes a snapshot and hands it to a LogSender thread, which calls postLog.
 */
package org.quavilia.taxi42.passenger2;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger {

     public static final int MAX_LOG_LINES = 20000;
 
     public static final boolean SIMPLE = ! BuildConfig.DEBUG;
 
     private static final Object LOCK = new Object();
     private static final List<String> holder = new ArrayList<String>();
 
     private static final SimpleDateFormat logdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
 
     public static void log(String s) {
         // Null or empty text is ignored. log(s, t) always passes text containing a newline, so
         // its text is never empty.
         if (s == null || s.isEmpty()) {
             return;
         }
         Log.d(TaxiDriver.TAG, s);
         synchronized (LOCK) {
             holder.add(logdf.format(new Date()) + " " + s);
             if (holder.size() > MAX_LOG_LINES) {
                 holder.remove(0);
             }
         }
     }
 
     public static void log(String s, Throwable t) {
         log(s + "\n" + Log.getStackTraceString(t));
     }
 
     public static String asText() {
         synchronized (LOCK) {
             StringBuilder result = new StringBuilder();
             for (String line : holder) {
                 result.append(line).append('\n');
             }
             return result.toString();
         }
     }
 
     public static void sendLogs(String source, String name) {
         // The text is captured on the calling thread at call time, headed by the name. The
         // network work runs on the new thread.
         new Thread(new LogSender(source, logdf, name + "\n" + asText())).start();
     }
 
     /**
      * Posts source, date and text as a form. The JVM setting "taxi42.host", when set, replaces
      * the URL's host.
      */
     static void postLog(String url, String source, String date, String text) throws Exception {
         URL u = new URL(url);
         String host = System.getProperty("taxi42.host");
         if (host != null) {
             // Protocol, port and path are kept. A URL with no explicit port gives -1 here, which
             // selects the protocol's default port.
             u = new URL(u.getProtocol(), host, u.getPort(), u.getFile());
         }
         HttpURLConnection connection = (HttpURLConnection) u.openConnection();
         try {
             connection.setDoOutput(true);
             connection.setRequestMethod("POST");
             connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
             String body = "source=" + URLEncoder.encode(source, "UTF-8") + "&date=" + URLEncoder.encode(date, "UTF-8")
                     + "&text=" + URLEncoder.encode(text, "UTF-8");
             OutputStream out = connection.getOutputStream();
             out.write(body.getBytes("UTF-8"));
             out.close();
             int code = connection.getResponseCode();
             // Any status other than 200, including other 2xx codes, throws, so LogSender treats
             // the attempt as failed.
             if (code != HttpURLConnection.HTTP_OK) {
                 throw new Exception("Log server answered " + code);
             }
         } finally {
             connection.disconnect();
         }
     }
}
