/*
 * A horizontally scrolling tab row for a view pager. It builds one text tab per page title, keeps
 * the selected tab enlarged and scrolled to the middle, and draws a bottom line, dividers and an
 * indicator under the selected tab. It listens to the pager, updates the selection on page changes
 * and forwards every pager event to pageListener. Style setters only store values, so they must
 * run before setViewPager builds the tabs, and changed pages need another notifyDataSetChanged.
 */
package com.veldania.priritor.circle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	public interface TabListener {
		void textViewOnclick();
	}

	/**
	 * Starts as a no-op listener so forwarding never meets null. Callers replace it to hear pager
	 * events.
	 */
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener();
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	/**
	 * Must be set before any tab is clicked, because the click handler calls it directly.
	 */
	private TabListener tabListener;
	private int currentPosition;
	private int indicatorColor, bottomLineColor, dividerColor, textColor;
	private int textSize, tabTextSize, underlineHeight, indicatorHeight, tabPadding, tabWidth;
	/**
	 * shouldExpand takes precedence over allTabsEqual: expanded tabs share the row by weight.
	 */
	private boolean shouldExpand, underlineVisible, allTabsEqual;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		pageListener.onPageScrolled(position, offset, offsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentPosition(position);
		pageListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		pageListener.onPageScrollStateChanged(state);
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// Equal tabs are as wide as the widest title at the larger text size, and at least tabWidth.
		int width = tabWidth;
		paint.setTextSize(Math.max(textSize, tabTextSize));
		for (int i = 0; i < adapter.getCount(); i++) {
			// For example, tabWidth 100, padding 10 and titles measuring 60 and 150 give max(100,
			// 80, 170) = 170.
			width = Math.max(width, (int) paint.measureText(String.valueOf(adapter.getPageTitle(i))) + 2 * tabPadding);
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextColor(textColor);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setOnClickListener(v -> {
				pager.setCurrentItem(position);
				tabListener.textViewOnclick();
			});
			tabsContainer.addView(tab, shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
					: new LinearLayout.LayoutParams(allTabsEqual ? width : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// New tabs start unselected, so this restores the selection and text sizes on the rebuilt
		// row.
		setCurrentPosition(pager.getCurrentItem());
	}

	public void setCurrentPosition(int position) {
		currentPosition = position;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setSelected(i == position);
			// Sizes are in pixels: the selected tab uses tabTextSize and the others use textSize.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == position ? tabTextSize : textSize);
			if (i == position) {
				// Centres the tab in view. For example, a tab at left 400 and 100 wide in a strip
				// 300 wide scrolls to 400 - 100 = 300.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight(), count = tabsContainer.getChildCount();
		// The bottom line spans the whole tab container, which may be wider than the visible
		// strip.
		if (underlineVisible) {
			paint.setColor(bottomLineColor);
			canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		}
		paint.setColor(dividerColor);
		// Draws a one-pixel divider at the left edge of every tab but the first, over the middle
		// half of the height.
		for (int i = 1; i < count; i++) {
			int x = tabsContainer.getChildAt(i).getLeft();
			canvas.drawRect(x, height / 4, x + 1, height * 3 / 4, paint);
		}
		// No indicator is drawn when there are no tabs or the position is past the last tab.
		if (currentPosition >= count) {
			return;
		}
		View tab = tabsContainer.getChildAt(currentPosition);
		paint.setColor(indicatorColor);
		canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, paint);
	}

	public void setOnTabClickListener(TabListener listener) { tabListener = listener; }
	/**
	 * The three colour setters take resource ids and resolve them at once, while setTextColor
	 * takes a colour value.
	 */
	public void setIndicatorColor(int colorRes) { indicatorColor = ContextCompat.getColor(getContext(), colorRes); }
	public void setBottomLineColor(int colorRes) { bottomLineColor = ContextCompat.getColor(getContext(), colorRes); }
	public void setDividerColor(int colorRes) { dividerColor = ContextCompat.getColor(getContext(), colorRes); }
	public void setTextColor(int color) { textColor = color; }
	public void setTextSize(int px) { textSize = px; }
	public void setTabTextSize(int px) { tabTextSize = px; }
	/**
	 * Pads both ends of the whole row, while setTabPadding pads inside each tab.
	 */
	public void setTabPaddingLeftRight(int px) { tabsContainer.setPadding(px, 0, px, 0); }
	public void setUnderlineHeight(int px) { underlineHeight = px; }
	public void setIndicatorHeight(int px) { indicatorHeight = px; }
	public void setTabPadding(int px) { tabPadding = px; }
	public void setTabWidth(int px) { tabWidth = px; }
	public void setShouldExpand(boolean shouldExpand) { this.shouldExpand = shouldExpand; }
	public void setUnderlineVisible(boolean visible) { underlineVisible = visible; }
	public void setAllTabsEqual(boolean allTabsEqual) { this.allTabsEqual = allTabsEqual; }
}
