/*
 * Navigates back to MainActivity from any activity.
 */
package com.veldania.priritor.utils;

import android.app.Activity;
import android.content.Intent;

import com.priritor.special.activity.MainActivity;

public class IntentUtil {
	public static void gotoMainPage(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		// An existing MainActivity in the task is reused: the activities above it close and it
		// receives onNewIntent instead of a new one being made.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
}
