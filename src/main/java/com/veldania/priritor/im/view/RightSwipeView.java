/*
 * A frame that feeds every touch to a supplied GestureDetector, then to its children. It calls
 * OnSwipeListener.onSwipe when the detector reports handling a gesture's up event while swiping is
 * enabled.
 */
package com.veldania.priritor.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class RightSwipeView extends FrameLayout {
	public interface OnSwipeListener {
		void onSwipe();
	}

	private GestureDetector detector;
	private boolean swipeEnabled;
	private OnSwipeListener listener;

	public RightSwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector detector) {
		this.detector = detector;
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees each event before the children, so their handling never hides a
		// gesture from it.
		boolean handled = detector != null && detector.onTouchEvent(ev);
		boolean consumed = super.dispatchTouchEvent(ev);
		// Requiring both the detector's result and ACTION_UP makes one gesture call onSwipe at
		// most once, at the release.
		if (handled && swipeEnabled && listener != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
			listener.onSwipe();
		}
		// claiming the down keeps the rest of the gesture coming here when no child takes it
		return consumed || (swipeEnabled && detector != null);
	}
}
