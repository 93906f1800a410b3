/*
 * Shows or hides a given area as a loading view, and makes a click anywhere on it call the retry
 * listener.
 */
package com.veldania.priritor.ui;

import android.content.Context;
import android.view.View;

public class LoadingView {
	public interface OnRetryListener {
		void onRetry();
	}

	private final View area;

	public LoadingView(Context context, View area) {
		this.area = area;
	}

	public void show() {
		area.setVisibility(View.VISIBLE);
	}

	public void hide() {
		area.setVisibility(View.GONE);
	}

	public void setOnRetryListener(OnRetryListener listener) {
		area.setOnClickListener(v -> listener.onRetry());
	}
}
