/*
 * Static helpers that the beacon code shares for thread hand-off, JSON encoding of request bodies,
 * and log output, which is gated by enableLog.
 */
package com.caldenex.beacon;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class ProximityUtility {

	private final static String TAG = "Cloud+";
	public static boolean enableLog = false;

	public static void runOnMainThread(Runnable r) {
		Handler mainHandler = new Handler(Looper.getMainLooper());

		mainHandler.post(r);
	}

	public static void runOnNewThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.start();
	}

	public static String makeJsonString(Object src) {

		String result = "";

		// A String passes through unchanged; any other object is serialized by Gson using its
		// runtime class.
		if (!String.class.isInstance(src)) {
			Gson gson = new Gson();
			result = gson.toJson(src, src.getClass());
		} else {

			result = src.toString();
		}

		log(result);

		return result;
	}

	public static StringEntity makeStringEntity(Object src) {

		StringEntity entity = null;

		try {

			String dataString = makeJsonString(src);

			// Returns null when the UTF-8 encoding is rejected, since the exception is only
			// printed.
			entity = new StringEntity(dataString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return entity;
	}

	public static void log(String message, Object... args) {
		if (enableLog) {
			// Formats only when arguments are given, so a message containing % with no arguments
			// is logged as it is.
			if (message != null && args != null && args.length != 0) {
				message = String.format(message, args);
			}

			Log.d(TAG, message);
		}

	}

	public static void error(Throwable e) {
		// An exception without a message is not logged.
		if (e != null && e.getMessage() != null) {
			error(e.getMessage());
		}
	}

	public static void error(String message, Object... args) {
		if (message != null) {
			if (args != null && args.length != 0) {
				message = String.format(message, args);
			}
			Log.e(TAG, message);
		}
	}
}
