/*
 * Wraps Android logging under one shared tag. The error, warning and message calls all pass the
 * text through normalize, which returns it unchanged, and write it with Log.e.
 */
package com.lorvetix.arcade.e;

import android.util.Log;

public class Logger {
	protected static String tag = "TAG";
	
	public static void logError(final String message) {
		Log.e(tag, normalize(message));
	}

	public static void logWarning(final String message) {
		Log.e(tag, normalize(message));
	}

	public static void logMessage(final String message) {
		Log.e(tag, normalize(message));
	}
	
	protected static String normalize(final String message) {
		return message;
	}
}
