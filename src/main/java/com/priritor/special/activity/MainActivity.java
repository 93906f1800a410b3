/*
 * Hosts the video tab fragment in the content area and calls its onShow when the activity comes
 * back from being stopped.
 */
package com.priritor.special.activity;

import android.os.Bundle;

public class MainActivity extends BaseAppCompat {
	private DougouMainFragment videoTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the activity is recreated, the fragment manager restores the tagged fragment, so
		// looking it up first avoids adding a second copy.
		videoTab = (DougouMainFragment) getSupportFragmentManager().findFragmentByTag("video");
		if (videoTab == null) {
			videoTab = new DougouMainFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, videoTab, "video").commit();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		videoTab.onShow();
	}
}
