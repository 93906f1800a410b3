/*
 * Reads and writes boolean settings in the application's private "settings" preferences file; each
 * call fetches that file again from the application, so nothing is held here.
 */
package com.veldania.priritor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldania.priritor.MainApplication;

public class SettingsPrefs {
	private static final SettingsPrefs instance = new SettingsPrefs();

	public static SettingsPrefs getInstance() {
		return instance;
	}

	private static SharedPreferences prefs() {
		return MainApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		// apply() updates memory at once and writes to disk in the background, so a following
		// getBoolean already sees the value.
		prefs().edit().putBoolean(key, value).apply();
	}
}
