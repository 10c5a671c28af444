package com.telvevel.accountbook.util;

import android.util.Log;

/**
 * Writes to the Android log under one tag. A null message is logged as "null".
 */
public class LogUtil {

	private static final String TAG = "AccountBook";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String msg, Throwable tr) {
		Log.i(TAG, String.valueOf(msg), tr);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}
}
