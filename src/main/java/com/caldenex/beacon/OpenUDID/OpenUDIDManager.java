package com.caldenex.beacon.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An open device id: made once, kept in the device's SharedPreferences, so the same id comes back
 * after a restart.
 */
public class OpenUDIDManager {

    private static final String PREF_KEY = "openudid_prefs";
    private static final String KEY = "openudid";

    private static String sOpenUDID;

    public static synchronized void sync(Context context) {
        if (sOpenUDID == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY, id).apply();
            }
            sOpenUDID = id;
        }
    }

    public static synchronized boolean isInitialized() {
        return sOpenUDID != null;
    }

    public static synchronized String getOpenUDID() {
        return sOpenUDID;
    }
}
