package com.priritor.special.activity;

import static com.youyougou.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.priritor.special.fragment.DougouSubFragment;
import com.youyougou.R;
import com.youyougou.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import config.FeatureToggle;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DougouMainFragmentTest {
	static final List<String> TABS = asList("推荐", "搞笑", "美食");

	@Before
	public void server() {
		TestSupport.startServer();
	}

	public static ViewGroup tabs(FragmentActivity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.index_indicator)).getChildAt(0);
	}

	public static List<String> tabTitles(FragmentActivity a) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs(a).getChildCount(); i++) {
			titles.add(((TextView) tabs(a).getChildAt(i)).getText().toString());
		}
		return titles;
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add((String) list.getAdapter().getItem(i));
		}
		return titles;
	}

	// the page the pager shows: its primary fragment
	static Fragment shownPage(FragmentActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof DougouSubFragment && f.getUserVisibleHint() && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	public static List<String> shownVideos(FragmentActivity a) {
		Fragment page = shownPage(a);
		return page == null ? new ArrayList<String>() : titles((ListView) page.getView());
	}

	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> tabs(c.get()).getChildCount() == 3 && shownVideos(c.get()).size() == 2);
		return c;
	}

	static boolean selected(FragmentActivity a, int tab) {
		boolean one = true;
		for (int i = 0; i < 3; i++) {
			one &= tabs(a).getChildAt(i).isSelected() == (i == tab);
		}
		return one;
	}

	@Test
	public void showsCategoriesAsTabsWithOnePagePerCategory() {
		MainActivity a = start().get();
		assertEquals(TABS, tabTitles(a));
		ViewPager pager = a.findViewById(R.id.vp_pages);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(asList("今日推荐：城市夜景", "推荐：海边日落"), shownVideos(a));
		pager.setCurrentItem(2);
		waitFor(() -> shownVideos(a).equals(asList("家常美食：红烧肉", "街头美食探店")));
		pager.setCurrentItem(1);
		waitFor(() -> shownVideos(a).equals(asList("搞笑猫咪合集", "办公室搞笑日常")));
	}

	@Test
	public void tabTapSelectsPageAndPageChangeMovesIndicator() {
		MainActivity a = start().get();
		ViewPager pager = a.findViewById(R.id.vp_pages);
		assertTrue(selected(a, 0));
		tabs(a).getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(selected(a, 2));
		pager.setCurrentItem(1);
		assertTrue(selected(a, 1));
	}

	@Test
	public void failedRequestHidesLoadingAndTapAsksAgain() {
		StubServer.stop();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View area = a.findViewById(R.id.ll_data_loading);
		waitFor(() -> area.getVisibility() == View.GONE);
		assertEquals(0, tabs(a).getChildCount());
		TestSupport.startServer();
		area.performClick();
		assertEquals(View.VISIBLE, area.getVisibility());
		waitFor(() -> tabTitles(a).equals(TABS));
		assertEquals(View.GONE, area.getVisibility());
	}

	@Test
	public void comingBackToFrontRebuildsTabsAndPages() {
		ActivityController<MainActivity> c = start();
		MainActivity a = c.get();
		View oldTab = tabs(a).getChildAt(0);
		List<Fragment> oldPages = new ArrayList<Fragment>(a.getSupportFragmentManager().getFragments());
		c.pause().stop().restart().resume();
		waitFor(() -> !oldPages.contains(shownPage(a)) && shownVideos(a).size() == 2);
		assertNotSame(oldTab, tabs(a).getChildAt(0));
		assertEquals(TABS, tabTitles(a));
		oldPages.forEach(old -> assertTrue(old instanceof DougouMainFragment || !old.isAdded()));
	}

	@Test
	public void statusBarPlaceholderOnlyInCustomMode() {
		try {
			FeatureToggle.statusBarMode = FeatureToggle.STATUS_BAR_CUSTOM;
			View bar = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.state_bar);
			Resources res = Resources.getSystem();
			int height = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
			assertTrue(height > 0);
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(height, bar.getLayoutParams().height);
			FeatureToggle.statusBarMode = FeatureToggle.STATUS_BAR_SYSTEM;
			bar = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.state_bar);
			assertEquals(View.GONE, bar.getVisibility());
		} finally {
			FeatureToggle.statusBarMode = FeatureToggle.STATUS_BAR_SYSTEM;
		}
	}

	@Test
	public void scannerOpensDecodedWebAddress() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		a.findViewById(R.id.tv_scan_sr_code).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ScaningFullScreenActivity.class.getName(), intent.getComponent().getClassName());
		ScaningFullScreenActivity scanner = Robolectric.buildActivity(ScaningFullScreenActivity.class, intent).setup().get();
		String url = "https://example.com/video/101";
		BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 240, 240);
		byte[] frame = new byte[640 * 480 * 3 / 2]; // NV21 at the camera's 640x480 preview size
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				frame[(y + 120) * 640 + x + 200] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(camera).invokePreviewCallback(frame);
		waitFor(scanner::isFinishing);
		Intent view = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		assertEquals(url, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchListsMatchingVideosAndRefusesEmptyField() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.input_bg_view).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		DougouSearchActivity search = Robolectric.buildActivity(DougouSearchActivity.class, intent).setup().get();
		EditText input = search.findViewById(R.id.search_input);
		ListView list = search.findViewById(R.id.search_list);
		input.setText("美食");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> titles(list).equals(asList("家常美食：红烧肉", "街头美食探店")));
		Object shown = list.getAdapter();
		input.setText("  ");
		search.findViewById(R.id.search_button).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertSame(shown, list.getAdapter());
	}
}
