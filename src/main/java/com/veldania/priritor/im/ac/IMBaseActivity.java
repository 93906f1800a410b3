/*
 * Base chat activity that acts as a gesture listener and reacts only to flings. Every other
 * gesture callback reports the gesture as unhandled.
 */
package com.veldania.priritor.im.ac;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.veldania.priritor.bases.BaseActivity;

public class IMBaseActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	protected Context context = this;

	// A fling to the right that is longer than it is tall is handled (the swipe-back).
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Without both events no direction can be measured, so the fling is declined.
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		// For example, dx 200 with dy -50 counts, while dx 100 with dy 150 does not, being more
		// vertical than horizontal.
		return dx > 0 && dx > Math.abs(e2.getY() - e1.getY());
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
