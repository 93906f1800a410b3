/*
 * Wraps one child view in a SwipeRefreshLayout and reports a refresh to its own listener as soon
 * as a touch event turns refreshing on; onRefreshComplete turns it off. The label setters have no
 * effect.
 */
package com.veldania.priritor.ui.pulltorefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Pulled down from its top past the threshold and let go, it refreshes. A spinner shows the state:
// the labels are not shown.
public class PullToRefreshBase<T extends View> extends SwipeRefreshLayout {
	public enum Mode {
		PULL_DOWN_TO_REFRESH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private OnRefreshListener<T> listener;

	protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
		super(context, attrs);
		this.refreshableView = refreshableView;
		addView(refreshableView);
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	// SwipeRefreshLayout's own listener waits for the spinner to settle; this one is told on the release.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Refreshing is read before and after the superclass handles the event, so the listener
		// fires once, on the change from off to on, and not while a refresh is already running.
		boolean wasRefreshing = isRefreshing();
		boolean handled = super.onTouchEvent(ev);
		if (!wasRefreshing && isRefreshing() && listener != null) {
			listener.onRefresh(this);
		}
		return handled;
	}

	public void onRefreshComplete() {
		setRefreshing(false);
	}

	public void setLastUpdatedLabel(CharSequence label) {
	}

	public void setPullLabel(String label, Mode mode) {
	}

	public void setRefreshingLabel(String label, Mode mode) {
	}

	public void setReleaseLabel(String label, Mode mode) {
	}
}
