/*
 * Builds a tabbed screen of video categories. The view pager and tab strip are wired to a pager
 * adapter that holds the subFragments list, and then a category request is sent. The response's
 * JSON body becomes title beans, and one sub-fragment per bean is created with its id as the "cid"
 * argument. The strip and adapter are then refreshed. The loading view shows while a request runs
 * and hides on success or error, and both its retry action and onShow resend the request.
 */
package com.priritor.special.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priritor.special.activity.BaseAppCompat.StatusBarHelper;
import com.priritor.special.fragment.DougouSubFragment;
import com.priritor.special.models.DougouSubTitleBar;
import com.youyougou.R;
import com.veldania.priritor.circle.view.PagerSlidingTabStrip;
import com.veldania.priritor.fragment.BaseTabFragment;
import com.veldania.priritor.net.HttpResponse;
import com.veldania.priritor.ui.LoadingView;
import com.veldania.priritor.ui.ViewPagerWithTips;

import adapter.DougouPagerAdapter;

import request.VideoCatesRequest;

import java.util.ArrayList;
import java.util.List;

import http.HttpListener;
import http.HttpRequest;
import http.RequestManager;

public class DougouMainFragment extends BaseTabFragment implements View.OnClickListener, PagerSlidingTabStrip.TabListener, HttpListener {
	private ViewPagerWithTips viewPager;
	private PagerSlidingTabStrip tabStrip;
    private DougouPagerAdapter adapter;
    private int currentPage;
	/**
	 * This list is handed to the adapter once in onCreateView and is later cleared and refilled in
	 * place, never replaced.
	 */
	private ArrayList<DougouSubFragment> subFragments = new ArrayList<DougouSubFragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dougou_main, container, false);
		// The spacer is sized to the real status bar height only in custom status-bar mode;
		// otherwise it keeps the layout's own settings.
		if (config.FeatureToggle.getStatusBarMode() == config.FeatureToggle.STATUS_BAR_CUSTOM) { // 应用自己管理状态栏
			int statusBarHeight = StatusBarHelper.getStatusBarHeight(getActivity());
			View statusBar = view.findViewById(R.id.state_bar);
			statusBar.setVisibility(View.VISIBLE);
			// This cast assumes the spacer sits inside a LinearLayout, or it throws
			// ClassCastException.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
			layoutParams.height = statusBarHeight;
			statusBar.setLayoutParams(layoutParams);
		}
		// 初始化ViewPager
		viewPager = (ViewPagerWithTips) view.findViewById(R.id.vp_pages);
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.index_indicator);
		tabStrip.setDividerColor(R.color.white_alpha_80);
		tabStrip.setIndicatorColor(R.color.dougou_sliding);
		tabStrip.setTextColor(getResources().getColor(com.tuita.sdk.R.color.white));
		tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.space_16));
		tabStrip.setTabPaddingLeftRight(getResources().getDimensionPixelOffset(
				R.dimen.space_0));
		tabStrip.setUnderlineHeight(getResources().getDimensionPixelOffset(
				R.dimen.space_3));
		tabStrip.setShouldExpand(false);
		tabStrip.setUnderlineVisible(true);
		tabStrip.setBottomLineColor(R.color.bar_line_color);
		tabStrip.setOnTabClickListener(this);
		tabStrip.setIndicatorHeight(1);
		tabStrip.setTabPadding(30);
		tabStrip.setTabTextSize(getResources().getDimensionPixelSize(
				com.tuita.sdk.R.dimen.space_20));
		// Every tab gets the same width of three space_15 units.
		tabStrip.setTabWidth(getResources().getDimensionPixelSize(
				com.tuita.sdk.R.dimen.space_15) * 3);
		tabStrip.setAllTabsEqual(true);
		adapter = new DougouPagerAdapter(getFragmentManager());
		adapter.setFragments(subFragments);
		viewPager.setAdapter(adapter);
		tabStrip.setViewPager(viewPager);
		// This listener records the selected page index into currentPage.
		tabStrip.pageListener = new PageChangeListener();
		// 扫描二维码
		view.findViewById(R.id.tv_scan_sr_code).setOnClickListener(this);
		view.findViewById(R.id.input_bg_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), DougouSearchActivity.class));
			}
		});
		
		// The loading view wraps the ll_data_loading area, and its retry action resends the same
		// category request.
		loadingView = new LoadingView(getActivity(), view.findViewById(R.id.ll_data_loading));
		loadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				requestCategories();
			}
		});
		requestCategories();
		return view;
	}
	
	 /**
     * 请求分类
     */
    final void requestCategories() {
    	// The null check is needed because loadingView is only assigned in onCreateView, while
    	// onShow also calls this method.
    	if (loadingView != null) {
			loadingView.show();
		}
		// Passing this fragment as listener sends the result to onHttpResponse or onHttpError.
		VideoCatesRequest videoCatesReq = new VideoCatesRequest(100001, this);
		videoCatesReq.setPackageName("com.shangmai");
		RequestManager.getInstance().add(videoCatesReq);
	}
    
    @Override
    public void onHttpResponse(HttpRequest httprequest) {
    	super.onHttpResponse(httprequest);
    	if (loadingView != null) {
			loadingView.hide();
		}
    	HttpResponse httpresponse = (HttpResponse) httprequest.getResponse();
    	// The body must be a JSON array, because malformed JSON makes Gson throw
    	// JsonSyntaxException.
    	List<DougouSubTitleBar> beans = new Gson().fromJson(httpresponse.getBody(), new TypeToken<List<DougouSubTitleBar>>(){}.getType());
    	if (beans == null) { // an empty body
    		beans = new ArrayList<DougouSubTitleBar>();
    	}
    	adapter.setTitles(beans);
    	
    	// 新建对应的frgment
    	subFragments.clear();
    	// For example, beans with ids "3" and "7" yield two fragments whose cid arguments are "3"
    	// and "7", in tab order.
    	for (int i = 0; i < beans.size(); i++) {
        	DougouSubFragment subFragment = new DougouSubFragment();
        	Bundle bundle = new Bundle();
        	bundle.putString("cid", beans.get(i).getId());
    		subFragment.setArguments(bundle);
			subFragments.add(subFragment);
		}
    	// Both views are notified only after the titles and fragments are rebuilt, and the strip's
    	// highlight is then reset to the pager's current item.
    	tabStrip.notifyDataSetChanged();
    	adapter.notifyDataSetChanged();
        tabStrip.setCurrentPosition(viewPager.getCurrentItem());
    }
    
    @Override
    public void onHttpError(HttpRequest httprequest) {
    	// On failure only the loading view is hidden, so any tabs from an earlier response stay as
    	// they are.
    	super.onHttpError(httprequest);
    	if (loadingView != null) {
			loadingView.hide();
		}
    }
    
    @Override
    public final void onShow() {
    	super.onShow();
		// Each show resends the request, so every successful response rebuilds all tabs and
		// sub-fragments.
		requestCategories();
    }

	@Override
	public void textViewOnclick() {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the scan button goes through this switch, because the search box has its own
		// listener.
		case R.id.tv_scan_sr_code:
			startActivity(new Intent(getActivity(), ScaningFullScreenActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 记录当前选中的页
	 */
	final class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public final void onPageSelected(int position) {
			// Only the selected position is kept, and the scroll callbacks below do nothing.
			currentPage = position;
		}

		@Override
		public final void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public final void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}
}
