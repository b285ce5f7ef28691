/*
 * Wraps android.util.Log at three levels, d, w and e, so every message gets the same tag and
 * callers pass only the text.
 */
package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.util.Log;

/**
 * Logging for AGlucnTools, all under one tag.
 */
public class Debug
{
	private static final String TAG = "AGlucnTools";

	public static void d(String message)
	{
		Log.d(TAG, message);
	}

	public static void w(String message)
	{
		Log.w(TAG, message);
	}

	public static void e(String message)
	{
		Log.e(TAG, message);
	}
}
