package com.veldania.priritor.im.ac;

import static com.youyougou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priritor.special.activity.MainActivity;
import com.tuita.sdk.TuitaActions;
import com.veldania.priritor.im.services.ImService;
import com.veldania.priritor.module.ChatMsgEntity;
import com.veldania.priritor.ui.pulltorefresh.PullToRefreshListView;
import com.youyougou.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
	static final long MIN = 60000;
	final Context app = RuntimeEnvironment.getApplication();

	static ListView list(AnXunIMChatActivity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.im_listview)).getRefreshableView();
	}

	static List<Boolean> labels(AnXunIMChatActivity chat) {
		List<Boolean> labels = new ArrayList<Boolean>();
		for (int i = 0; i < list(chat).getAdapter().getCount(); i++) {
			labels.add(((ChatMsgEntity) list(chat).getAdapter().getItem(i)).isShowTime());
		}
		return labels;
	}

	static String text(AnXunIMChatActivity chat, int id) {
		return ((TextView) chat.findViewById(id)).getText().toString();
	}

	/** Sends a message to the app as the IM SDK does. */
	void deliver(String action, long chatId, String content, Object... more) throws Exception {
		JSONObject data = new JSONObject().put("action", action).put("chat_id", chatId).put("chat_type", 1)
				.put("content", content).put("content_type", 1).put("myid", ME).put("sender", MEMBER)
				.put("date", System.currentTimeMillis()).put("uuid", content);
		for (int i = 0; i < more.length; i += 2) {
			data.put((String) more[i], more[i + 1]);
		}
		app.sendBroadcast(new Intent(TuitaActions.ACTION_CHAT_MESSAGE).putExtra("data", data.toString()));
		flush();
	}

	@Test
	public void invokeWithoutLivePermissionsAsksAndStartsNothing() {
		group(1001, "读书会", 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AnXunIMChatActivity.invoke(main, 1, 1001);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(Arrays.asList(AnXunIMChatActivity.PERMISSION_LIVE),
				Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void opensOnGroupWithNewestPageAndTimeLabels() {
		group(1001, "读书会", 0);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) {
			message(1001, "消息" + i, now - (88 - 8 * i) * MIN);
		}
		AnXunIMChatActivity chat = openChat(1001).get();
		assertEquals("读书会", text(chat, R.id.title_name));
		assertEquals("(3)", text(chat, R.id.group_count_tv));
		assertEquals(Arrays.asList("消息2", "消息3", "消息4", "消息5", "消息6", "消息7", "消息8", "消息9", "消息10", "消息11"), rows(chat));
		// every 8 minutes: labelled where 10 minutes separate a message from the last labelled one
		assertEquals(Arrays.asList(false, true, false, true, false, true, false, true, false, false), labels(chat));
	}

	@Test
	public void groupNotInStoreToastsAndCloses() {
		group(1001, "读书会", 1);
		AnXunIMChatActivity chat = openChat(1002).get();
		assertTrue(chat.isFinishing());
		assertEquals("视频房间正在创建中，请您稍后重试。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pullingDownLoadsOlderPageUntilShortPage() {
		group(1001, "读书会", 14);
		AnXunIMChatActivity chat = openChat(1001).get();
		list(chat).setSelection(0);
		flush();
		View pull = chat.findViewById(R.id.im_listview);
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 600 },
				{ MotionEvent.ACTION_UP, 600 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
		}
		flush();
		assertEquals(14, rows(chat).size());
		assertEquals("消息0", rows(chat).get(0));
		// four older rows: paging ends and the oldest shown message is labelled
		assertTrue(labels(chat).get(0));
		assertTrue(chat.noMoreHistory);
	}

	@Test
	public void manyUnreadShowBannerThatJumpsToThem() {
		group(1001, "读书会", 15);
		insert("recent", "myid", ME, "chat_id", 1001, "chat_type", 1, "bubble_num", 12);
		AnXunIMChatActivity chat = openChat(1001).get();
		assertEquals("12条未读消息", text(chat, R.id.tvlocation));
		assertEquals(0, ImService.getInstance().getRecentMessage(1001, 1).getBubble_num());
		chat.findViewById(R.id.lllocation).performClick();
		assertEquals(12, rows(chat).size());
		assertEquals("消息3", rows(chat).get(0));
		assertTrue(((ChatMsgEntity) list(chat).getAdapter().getItem(0)).isShowUnreadLine());
		assertEquals(View.GONE, chat.findViewById(R.id.lllocation).getVisibility());
	}

	@Test
	public void bubbleCountsUnreadOfOtherChats() throws Exception {
		group(1001, "读书会", 3);
		insert("recent", "myid", ME, "chat_id", 1001, "chat_type", 1, "bubble_num", 2);
		app.getSharedPreferences("BUBBLESP", 0).edit().putInt("bubblenum", 2).commit();
		AnXunIMChatActivity chat = openChat(1001).get();
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.silding_contactcount_im).getVisibility());
		int stored = app.getSharedPreferences("BUBBLESP", 0).getInt("bubblenum", 0);
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1002, "别处的消息");
		assertEquals(stored + 1, app.getSharedPreferences("BUBBLESP", 0).getInt("bubblenum", 0));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.silding_contactcount_im).getVisibility());
	}

	@Test
	public void incomingBroadcastsUpdateTheChat() throws Exception {
		group(1001, "读书会", 3);
		AnXunIMChatActivity chat = openChat(1001).get();
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1001, "新消息");
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1002, "别处的消息");
		deliver(TuitaActions.ACTION_INSERT, 1001, "插入的消息");
		long later = chat.lastSessionOrder + 1;
		insert("message", "myid", ME, "chat_id", 1001, "chat_type", 1, "sender", MEMBER, "content", "离线消息",
				"content_type", 1, "date", System.currentTimeMillis(), "session_order", later, "uuid", "u1", "status", 1);
		deliver(TuitaActions.ACTION_OFFLINE, 1001, "");
		assertEquals(Arrays.asList("消息0", "消息1", "消息2", "新消息", "插入的消息", "离线消息"), rows(chat));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		app.sendBroadcast(new Intent(TuitaActions.ACTION_MESSAGE_TIP).putExtra("data", "{\"uuid\":\"新消息\",\"tip\":\"消息已撤回\"}"));
		flush();
		assertTrue(rows(chat).get(3).contains("消息已撤回"));
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1001, "您已经不在群组了.");
		assertTrue(chat.isFinishing());
	}

	@Test
	public void newMessageLabelIsMeasuredAgainstNewest() throws Exception {
		group(1001, "读书会", 0);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 8; i++) {
			message(1001, "消息" + i, now - (95 - 5 * i) * MIN);
		}
		AnXunIMChatActivity chat = openChat(1001).get();
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1001, "a", "date", now - 55 * MIN);
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1001, "b", "date", now - 40 * MIN);
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1001, "c", "date", now - 35 * MIN);
		assertEquals(Arrays.asList(false, true, false), labels(chat).subList(8, 11));
	}

	@Test
	public void vibrateSettingGatesMentions() throws Exception {
		group(1001, "读书会", 1);
		ImService.getInstance().setGroupNotify(1001, 1);
		app.getSharedPreferences("settings", 0).edit().putBoolean("tuita_push_vibrate", false).commit();
		openChat(1001);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1001, "@我", "by1", "1");
		assertFalse(shadowOf(vibrator).isVibrating());
		app.getSharedPreferences("settings", 0).edit().putBoolean("tuita_push_vibrate", true).commit();
		deliver(TuitaActions.ACTION_NEW_MESSAGE, 1001, "@我 again", "by1", "1");
		// a mention still vibrates in a muted chat
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void networkBannerFollowsConnectivity() {
		group(1001, "读书会", 1);
		AnXunIMChatActivity chat = openChat(1001).get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		flush();
		View banner = chat.findViewById(R.id.network_state);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(chat).getNextStartedActivity().getAction());
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		flush();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void backAndRightSwipeCloseAndClearUnread() {
		group(1001, "读书会", 1);
		AnXunIMChatActivity chat = openChat(1001).get();
		insert("recent", "myid", ME, "chat_id", 1001, "chat_type", 1, "bubble_num", 3);
		chat.findViewById(R.id.btn_back).performClick();
		flush();
		assertTrue(chat.isFinishing());
		assertEquals(0, ImService.getInstance().getRecentMessage(1001, 1).getBubble_num());
		chat = openChat(1001).get();
		View root = chat.findViewById(R.id.right_swipe);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, 305, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 400, 310, 0));
		assertTrue(chat.isFinishing());
	}
}
