/*
 * A ViewPager subclass with the constructors used from code and from layout inflation, adding no
 * behavior of its own.
 */
package com.veldania.priritor.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerWithTips extends ViewPager {
	public ViewPagerWithTips(Context context) {
		super(context);
	}

	public ViewPagerWithTips(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
