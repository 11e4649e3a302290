package org.quavilia.taxi42.passenger2;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Logger {

     public static final int MAX_LOG_LINES = 20000;
 
     /**
      * True in release builds, since DEBUG is false.
      */
     public static final boolean SIMPLE = ! BuildConfig.DEBUG;
 
     private static final Object CS = new Object();
     private static final List<String> holder = new ArrayList<String>();
 
     private static final SimpleDateFormat logdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.sss");
 
     /**
      * Null or empty messages are dropped; others go to logcat under the tag "TaxiDriver2".
      */
     public static void log(String s) {
         if (s == null || s.isEmpty()) {
             return;
         }
         Log.d("TaxiDriver2", s);
     }
 
     public static void log(String s, Throwable t) {
     }
 
     public static String asText() {
         return null;
     }
 
     public static void sendLogs(String source, String name) {
     }
 
     static void send1(String url, String source, String date, String text) throws Exception {
     }
}
