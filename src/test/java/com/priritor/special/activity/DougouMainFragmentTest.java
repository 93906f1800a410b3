/*
 * Robolectric tests of MainActivity's video home against a stub server: categories become tabs
 * with one page each, tab and pager selection stay in step, a failed or empty load hides the
 * loading area and a tap retries, returning to the front rebuilds the pages, the status bar
 * placeholder follows FeatureToggle, and the scan and search buttons open working screens. Static
 * helpers read the tab strip and the visible page's list so other tests can reuse start, tabTitles
 * and shownVideos.
 */
package com.priritor.special.activity;

import static com.youyougou.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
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
import com.sun.net.httpserver.HttpServer;
import com.youyougou.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import config.FeatureToggle;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DougouMainFragmentTest {
	static final List<String> TABS = asList("推荐", "搞笑", "美食");
	static final List<String> FOOD = asList("家常美食：红烧肉", "街头美食探店");

	@Before
	public void server() {
		// Every test begins with the stub server up; tests that stop it start it again or stop the
		// replacement they made.
		StubServer.start();
	}

	static ActivityController<MainActivity> main() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> c = main();
		// Ready once the three category tabs show and the first page lists its two videos.
		waitFor(() -> tabTitles(c.get()).equals(TABS) && shownVideos(c.get()).size() == 2);
		return c;
	}

	// taps a main page button and starts the activity it asked for
	static <T extends Activity> T open(int button, Class<T> type) {
		// A fresh MainActivity each time, so the check reads the intent this click started and
		// nothing earlier.
		MainActivity a = main().get();
		a.findViewById(button).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Fails unless the click asked for exactly the expected activity class.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static ViewGroup tabs(MainActivity a) {
		// The indicator's first child is the row holding one TextView per tab.
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.index_indicator)).getChildAt(0);
	}

	public static List<String> tabTitles(MainActivity a) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs(a).getChildCount(); i++) {
			titles.add(((TextView) tabs(a).getChildAt(i)).getText().toString());
		}
		return titles;
	}

	static void assertSelected(MainActivity a, int tab) {
		// Exactly the given tab among the first three is selected.
		for (int i = 0; i < 3; i++) {
			assertEquals(i == tab, tabs(a).getChildAt(i).isSelected());
		}
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// An empty list when no adapter is set, e.g. before the first answer.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add((String) list.getAdapter().getItem(i));
		}
		return titles;
	}

	// the videos of the page the pager shows: its primary fragment
	public static List<String> shownVideos(MainActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Fragments whose view is not made yet are skipped; with no such page the result is
			// empty.
			if (f instanceof DougouSubFragment && f.getUserVisibleHint() && f.getView() != null) {
				return titles((ListView) f.getView());
			}
		}
		return new ArrayList<String>();
	}

	@Test
	public void showsCategoriesAsTabsWithOnePagePerCategory() {
		MainActivity a = start().get();
		ViewPager pager = a.findViewById(R.id.vp_pages);
		assertEquals(asList("今日推荐：城市夜景", "推荐：海边日落"), shownVideos(a));
		// Item 2 is the third tab, whose page must load the FOOD titles.
		pager.setCurrentItem(2);
		waitFor(() -> shownVideos(a).equals(FOOD));
	}

	@Test
	public void tabTapSelectsPageAndPageChangeMovesIndicator() {
		MainActivity a = start().get();
		ViewPager pager = a.findViewById(R.id.vp_pages);
		assertSelected(a, 0);
		// A tab tap moves the pager, and a pager move then moves the selection back.
		tabs(a).getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertSelected(a, 2);
		pager.setCurrentItem(1);
		assertSelected(a, 1);
	}

	@Test
	public void failedRequestHidesLoadingAndTapAsksAgain() {
		// With the server down the category request fails.
		StubServer.stop();
		MainActivity a = main().get();
		View area = a.findViewById(R.id.ll_data_loading);
		waitFor(() -> area.getVisibility() == View.GONE);
		assertEquals(0, tabs(a).getChildCount());
		StubServer.start();
		area.performClick();
		// The tap shows the loading area at once, before the new answer arrives.
		assertEquals(View.VISIBLE, area.getVisibility());
		waitFor(() -> tabTitles(a).equals(TABS));
		assertEquals(View.GONE, area.getVisibility());
	}

	@Test
	public void emptyAnswerShowsNoTabs() throws Exception {
		StubServer.stop();
		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", StubServer.PORT), 0);
		// Status 200 with length -1 sends no body at all, so the answer is empty.
		empty.createContext("/", ex -> ex.sendResponseHeaders(200, -1));
		empty.start();
		try {
			MainActivity a = main().get();
			waitFor(() -> a.findViewById(R.id.ll_data_loading).getVisibility() == View.GONE);
			assertEquals(0, tabs(a).getChildCount());
		} finally {
			empty.stop(0);
		}
	}

	@Test
	public void comingBackToFrontRebuildsTabsAndPages() {
		ActivityController<MainActivity> c = start();
		MainActivity a = c.get();
		View oldTab = tabs(a).getChildAt(0);
		List<Fragment> oldPages = new ArrayList<Fragment>(a.getSupportFragmentManager().getFragments());
		// Pause, stop, restart and resume must replace the tab views and reload the first page.
		c.pause().stop().restart().resume();
		waitFor(() -> tabs(a).getChildAt(0) != oldTab && shownVideos(a).size() == 2);
		assertEquals(TABS, tabTitles(a));
		// Old sub-pages must be detached; only the DougouMainFragment itself may remain.
		oldPages.forEach(old -> assertTrue(old instanceof DougouMainFragment || !old.isAdded()));
	}

	@Test
	public void statusBarPlaceholderOnlyInCustomMode() {
		FeatureToggle.statusBarMode = FeatureToggle.STATUS_BAR_CUSTOM;
		MainActivity a = main().get();
		View bar = a.findViewById(R.id.state_bar);
		assertTrue(bar.getLayoutParams().height > 0);
		// Custom mode sizes the placeholder to the real status bar height.
		assertEquals(BaseAppCompat.StatusBarHelper.getStatusBarHeight(a), bar.getLayoutParams().height);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Reset before the next activity, and so for later tests, since the toggle is static.
		FeatureToggle.statusBarMode = FeatureToggle.STATUS_BAR_SYSTEM;
		assertEquals(View.GONE, main().get().findViewById(R.id.state_bar).getVisibility());
	}

	@Test
	public void scannerOpensDecodedWebAddress() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		// Registers camera 0 so the scanner can open it under Robolectric.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ScaningFullScreenActivity scanner = open(R.id.tv_scan_sr_code, ScaningFullScreenActivity.class);
		String url = "https://example.com/video/101";
		BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 640, 480);
		byte[] frame = new byte[640 * 480 * 3 / 2]; // NV21 at the camera's 640x480 preview size
		for (int i = 0; i < 640 * 480; i++) {
			// Each luminance byte is 0 for a dark module and 255 for a light one; the chroma bytes
			// stay 0.
			frame[i] = code.get(i % 640, i / 640) ? 0 : (byte) 255;
		}
		// The scanner's camera field is read by reflection and fed the frame as a preview.
		shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).invokePreviewCallback(frame);
		waitFor(scanner::isFinishing);
		Intent view = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		// The decoded text is also shown as a toast.
		assertEquals(url, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchListsMatchingVideosAndRefusesEmptyField() {
		DougouSearchActivity search = open(R.id.input_bg_view, DougouSearchActivity.class);
		EditText input = search.findViewById(R.id.search_input);
		ListView list = search.findViewById(R.id.search_list);
		input.setText("美食");
		// The keyboard's search action runs the search just as the button does.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> titles(list).equals(FOOD));
		Object shown = list.getAdapter();
		input.setText("  ");
		// A blank field counts as empty: a toast and no search.
		search.findViewById(R.id.search_button).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		long end = System.currentTimeMillis() + 500;
		// Half a second passes so that a search, had one started, could have replaced the adapter.
		waitFor(() -> System.currentTimeMillis() > end);
		assertSame(shown, list.getAdapter());
	}
}
