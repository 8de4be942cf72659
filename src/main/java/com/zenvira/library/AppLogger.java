package com.zenvira.library;

/**
 * Debug logging for the app's platform services, through the app's Log (and its log file when
 * that is on).
 */
public class AppLogger {

	public static void log(String tag, String message) {
		// Always logs at debug level, whatever the tag; no level check is made here.
		Log.d(tag, message);
	}
}
