/*
 * Static wrappers that pass tag, message and throwable straight to Android's Log.
 */
package de.valvidex.sdk;

import android.util.Log;

public class Util_Log {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}
}
