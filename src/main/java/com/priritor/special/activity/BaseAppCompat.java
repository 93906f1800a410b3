/*
 * Base activity that makes the status bar translucent when the feature toggle picks the custom
 * mode, and provides the system status-bar height for content drawn beneath it.
 */
package com.priritor.special.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.veldania.priritor.bases.BaseActivity;

import config.FeatureToggle;

public class BaseAppCompat extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In the custom mode the app draws its own status bar, so the window reaches under it.
		if (FeatureToggle.getStatusBarMode() == FeatureToggle.STATUS_BAR_CUSTOM) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	public static class StatusBarHelper {
		static int getStatusBarHeight(Context context) {
			// Looks the platform dimension up by name. An id of 0 means it was not found, and the
			// height then reads 0.
			int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
		}
	}
}
