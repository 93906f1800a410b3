package com.veldania.priritor.ui.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Pulled down from its top past the threshold and let go, it refreshes. */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode {
		PULL_DOWN_TO_REFRESH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView header;
	private final int threshold, touchSlop;
	private OnRefreshListener<T> listener;
	private String pullLabel = "下拉刷新", releaseLabel = "松开刷新", refreshingLabel = "正在刷新...";
	private CharSequence lastUpdated = "";
	private float startY;
	private boolean dragging;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		setHeader(0, pullLabel);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		lastUpdated = label;
	}

	public void setPullLabel(String label, Mode mode) {
		pullLabel = label;
	}

	public void setRefreshingLabel(String label, Mode mode) {
		refreshingLabel = label;
	}

	public void setReleaseLabel(String label, Mode mode) {
		releaseLabel = label;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - startY > touchSlop && isReadyForPull()) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return false;
		}
		int pulled = (int) Math.max(0, (ev.getY() - startY) / 2);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setHeader(pulled, pulled >= threshold ? releaseLabel : pullLabel);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (pulled >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
				setHeader(threshold, refreshingLabel);
				listener.onRefresh(this);
			} else {
				setHeader(0, pullLabel);
			}
			break;
		}
		return true;
	}

	private void setHeader(int height, String label) {
		header.setText(TextUtils.isEmpty(lastUpdated) ? label : label + "\n" + lastUpdated);
		header.getLayoutParams().height = height;
		header.requestLayout();
	}
}
