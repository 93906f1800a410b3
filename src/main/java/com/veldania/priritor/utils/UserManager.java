/*
 * Saves the user as JSON under the key user and parses it again on each read, so a setUser shows
 * at once.
 */
package com.veldania.priritor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.veldania.priritor.MainApplication;
import com.veldania.priritor.module.User;

// The signed-in user, kept in the app's preferences.
public class UserManager {
	private static final UserManager instance = new UserManager();

	public static UserManager getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		return MainApplication.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	public User getUser() {
		// With nothing stored the string is null and Gson returns null for it, so callers get null
		// rather than an empty User.
		return new Gson().fromJson(prefs().getString("user", null), User.class);
	}

	public String getUserId() {
		User user = getUser();
		return user == null ? null : String.valueOf(user.userId());
	}

	public void setUser(User user) {
		// commit() writes synchronously; setUser(null) stores the JSON text null, which getUser
		// reads back as null.
		prefs().edit().putString("user", new Gson().toJson(user)).commit();
	}
}
