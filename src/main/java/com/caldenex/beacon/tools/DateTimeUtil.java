/*
 * Parses server timestamps in one fixed UTC layout with milliseconds into Date values, and returns
 * the current time.
 */
package com.caldenex.beacon.tools;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {
    private static final String TAG = "DateTimeUtil";
    private static SimpleDateFormat sServerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        // The trailing Z is a quoted literal and not read as a zone, so without this the text
        // would be taken as device local time.
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static Date now() {
        return new Date();
    }
    public static Date parseServerDate(String serverDate) {
        Date d = null;
        // Null, empty or unparseable input gives null; parse errors are only logged.
        if (serverDate != null && !serverDate.equals("")) {
            try {
                d = sServerDateFormat.parse(serverDate);
            } catch (ParseException ex) {
                Log.e(TAG, "parse exception", ex);
            }
        }
        return d;
    }
}
