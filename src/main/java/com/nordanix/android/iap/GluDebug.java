package com.nordanix.android.iap;

import android.util.Log;

/**
 * Debug logging for the IAP code.
 */
public class GluDebug {
	public static void DDD(String tag, String message) {
		Log.d(tag, message);
	}

	public static void DDD(String tag, String message, Throwable throwable) {
		Log.d(tag, message, throwable);
	}
}
