/*
 * Helpers for reading values from org.json objects, plus one shared Gson instance.
 */
package com.veldania.priritor.common.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

public class JsonUtils {
	private static final Gson gson = new Gson();

	// The value as text, or null when the key is absent or null.
	public static String getString(JSONObject obj, String key) {
		return obj.isNull(key) ? null : obj.optString(key);
	}

	/**
	 * optLong and optInt give 0 when the key is absent or its value is not a number.
	 */
	public static long getLong(JSONObject obj, String key) {
		return obj.optLong(key);
	}

	public static int getInt(JSONObject obj, String key) {
		return obj.optInt(key);
	}

	public static Gson getGson() {
		return gson;
	}
}
