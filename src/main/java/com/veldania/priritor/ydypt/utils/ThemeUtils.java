/*
 * Applies the app's white title text colour and title_bar background colour from resources to the
 * given views.
 */
package com.veldania.priritor.ydypt.utils;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.veldania.priritor.R;

public class ThemeUtils {
	public static void setTitleTextColor(TextView title) {
		title.setTextColor(ContextCompat.getColor(title.getContext(), R.color.white));
	}

	public static void setTitleBarBackground(View bar) {
		bar.setBackgroundColor(ContextCompat.getColor(bar.getContext(), R.color.title_bar));
	}
}
