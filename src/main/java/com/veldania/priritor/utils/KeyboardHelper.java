/*
 * Hides the soft keyboard of the activity given at construction, whichever of its views holds the
 * focus.
 */
package com.veldania.priritor.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
	private final Activity activity;

	public KeyboardHelper(Activity activity) {
		this.activity = activity;
	}

	public void hide() {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's token names the whole window, so the focused view need not be found
		// first.
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
}
