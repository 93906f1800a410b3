/*
 * Writes debug log lines under the given tag, and logs a null message as the text null.
 */
package com.veldania.priritor;

import android.util.Log;

public class AppLogger {
	private static final AppLogger instance = new AppLogger();

	public static AppLogger getInstance() {
		return instance;
	}

	public static void log(String msg, String tag) {
		Log.d(tag, String.valueOf(msg));
	}
}
