/*
 * Static UI helpers: inflate a labelled tab, build yes/no and message dialogs, swap a list adapter
 * without losing the scroll position, and format times, durations and money. The three date
 * formatters share a fixed GMT+03:00 zone set once in the static initializer, so output does not
 * depend on the device time zone. Each dialog builder returns an unshown dialog that the caller
 * must show.
 */
package org.quavilia.taxi42.passenger2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.quavilia.taxi42.passenger2.R;

public class Utils {
	/**
	 * Durations in milliseconds, used by millisecondsToTime.
	 */
	public static final long HOUR = 60 * 60 * 1000;
	public static final long MINUTE = 60 * 1000;
	public static final long SECOND = 1000;
	private static final SimpleDateFormat sdfHHMM = new SimpleDateFormat ("HH:mm");
	private static final SimpleDateFormat sdfDDMMYYYYHHMM = new SimpleDateFormat ("dd.MM.yyyy HH:mm");
	private static final SimpleDateFormat sdfDDMMYYYYHHMMSS = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
	private static final NumberFormat nf = NumberFormat.getCurrencyInstance();
    
	static {
    	// Formats amounts in the Russian ruble via the ru_RU locale, with at most two fraction
    	// digits.
    	nf.setMaximumFractionDigits(2);
    	nf.setCurrency(Currency.getInstance(new Locale("ru", "RU")));
    	TimeZone tz =  TimeZone.getTimeZone("GMT+03:00");
    	sdfHHMM.setTimeZone(tz);
    	sdfDDMMYYYYHHMM.setTimeZone(tz);
    	sdfDDMMYYYYHHMMSS.setTimeZone(tz);
	}
	
	public static View makeTab(Activity parent, String title) {
		final View view = parent.getLayoutInflater().inflate(R.layout.tab, null);
		TextView text = (TextView) view.findViewById(R.id.tab_text);
		text.setText(title);
		return view;
	}
	
	/**
	 * Only the button labels are set; no click listeners are attached, so the caller must find
	 * yes_button and no_button and handle them, including dismissing the dialog.
	 */
	public static Dialog yesNo(Context parent, String header, String text, String yesButtonText, String noButtonText) {
		final Dialog dialog = new Dialog(parent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.common_yes_no_dialog);
		((TextView) dialog.findViewById(R.id.dialog_header)).setText(header);
		((TextView) dialog.findViewById(R.id.dialog_text)).setText(text);
		Button yes = (Button) dialog.findViewById(R.id.yes_button);
		Button no = (Button) dialog.findViewById(R.id.no_button);
		yes.setText(yesButtonText);
		no.setText(noButtonText);
		return dialog;
	}
	
	/**
	 * The dialog is dismissed before the optional listener runs, and the listener receives the OK
	 * button as its view; a null listener just closes the dialog.
	 */
	public static Dialog messageBox(Context parent, String header, String text, final View.OnClickListener clickListener) {
		final Dialog dialog = new Dialog(parent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.common_messagebox_dialog);
		((TextView) dialog.findViewById(R.id.dialog_header)).setText(header);
		((TextView) dialog.findViewById(R.id.dialog_text)).setText(text);
		Button ok = (Button) dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if(clickListener != null) clickListener.onClick(v);
			}
		});
		return dialog;
	}
	
	public static Dialog messageBox(Context parent, String header, String text) {
		final Dialog dialog = new Dialog(parent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.common_messagebox_dialog);
		((TextView) dialog.findViewById(R.id.dialog_header)).setText(header);
		((TextView) dialog.findViewById(R.id.dialog_text)).setText(text);
		Button ok = (Button) dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
    /**
     * Records the first visible index and the pixel offset of its top child, then restores both
     * after the new adapter resets the list. An empty list has no child 0, so the offset falls
     * back to 0.
     */
    public static void setListViewAdapter(ListView listView, BaseAdapter adapter) {
    	// dirty hack to keep the same scroll position in the list view
    	int idx = listView.getFirstVisiblePosition();
    	View topView = listView.getChildAt(0);
    	int top = topView != null ? topView.getTop() : 0;
    	listView.setAdapter(adapter);
    	listView.setSelectionFromTop(idx, top);
    }

    public static String timeToStringHHMM(long time) {
    	return sdfHHMM.format(new Date(time));
    }

    public static String timeToStringDDMMYYYYHHMM(long time) {
    	return sdfDDMMYYYYHHMM.format(new Date(time));
    }

    /**
     * The Date overloads return null for a null date; the long overloads always produce a string.
     */
    public static String timeToStringDDMMYYYYHHMM(Date date) {
    	return date == null ? null : sdfDDMMYYYYHHMM.format(date);
    }

    public static String timeToStringDDMMYYYYHHMMSS(long time) {
    	return sdfDDMMYYYYHHMMSS.format(new Date(time));
    }

    public static String timeToStringDDMMYYYYHHMMSS(Date date) {
    	return date == null ? null : sdfDDMMYYYYHHMMSS.format(date);
    }

	/**
	 * Hours appear only when non-zero and are not padded; minutes and seconds are always two
	 * digits, and leftover milliseconds are dropped. For example, 3,725,000 gives 1 hour, 125,000
	 * left, 2 minutes, 5 seconds, so "1:02:05"; 65,000 gives "01:05"; -65,000 gives "-01:05".
	 */
	public static String millisecondsToTime(long millisec) {
		StringBuilder result = new StringBuilder();
		if (millisec < 0) {
			result.append("-");
		}
		long time = Math.abs(millisec);
		long hours = time / Utils.HOUR;
		if(hours > 0) {
			time = time - hours * Utils.HOUR;
			result.append(String.valueOf(hours)).append(":");
		}
		long minutes = time / Utils.MINUTE;
		if(minutes > 0) time =  time - minutes * Utils.MINUTE;
		result.append(minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes)).append(":");
		long seconds = time / Utils.SECOND;
		result.append(seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds));
		return result.toString();
	}
	
	public static String formatMoney(float f) {
		return nf.format(f);
	}

	/**
	 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null string.
	 */
	public static boolean compareStr(String s1, String s2) {
		return (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equals(s2));
	}
	
}
