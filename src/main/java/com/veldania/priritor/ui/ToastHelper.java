/*
 * Keeps one shared Toast, created and shown on the main thread; from other threads both steps are
 * posted to the main looper in order, so show runs after makeText.
 */
package com.veldania.priritor.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// Toasts that may be asked for from any thread.
public class ToastHelper {
	private static Toast toast;

	public static void makeText(final Context context, final String text, final int duration) {
		// The application context keeps the static toast from holding an activity.
		runOnMain(() -> toast = Toast.makeText(context.getApplicationContext(), text, duration));
	}

	public static void show() {
		runOnMain(() -> {
			if (toast != null) {
				toast.show();
			}
		});
	}

	public static void showText(Context context, String text) {
		makeText(context, text, Toast.LENGTH_SHORT);
		show();
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
