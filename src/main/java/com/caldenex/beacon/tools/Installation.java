/*
 * Gives each install a random identifier: a UUID made once, stored in private shared preferences
 * and cached in a static field for later calls.
 */
package com.caldenex.beacon.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Installation {
    private static String sID = null;
    private static final String PREF_KEY = "installation_pref";
    private static final String KEY = "installation_serial";

    /**
     * Synchronized so that concurrent first calls cannot each create and store a different UUID;
     * an empty cached or stored value counts as missing.
     */
    public synchronized static String AppId(Context context) {
        if (sID == null || sID.equals("")) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            sID = sharedPrefs.getString(KEY, "");
            if (sID == null || sID.equals("")) {
                sID = createNewSerialNumber(sharedPrefs);
            }
        }
        return sID;
    }

    private static String createNewSerialNumber(SharedPreferences sharedPrefs) {
        String serial = UUID.randomUUID().toString();
        sharedPrefs.edit().putString(KEY, serial).apply();
        return serial;
    }
}
