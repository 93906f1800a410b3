package com.veldania.priritor.im.ac;

import static com.tuita.sdk.TuitaActions.*;
import static com.youyougou.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.priritor.special.activity.MainActivity;
import com.veldania.priritor.im.services.ImService;
import com.veldania.priritor.utils.SettingsPrefs;
import com.youyougou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
	static final long MIN = 60000;

	static List<Boolean> labels(AnXunIMChatActivity chat) {
		List<Boolean> labels = new ArrayList<Boolean>();
		for (int i = 0; i < list(chat).getAdapter().getCount(); i++) {
			labels.add(entity(chat, i).isShowTime());
		}
		return labels;
	}

	static void unread(int count) {
		insert("recent", "myid", ME, "chat_id", 1001, "chat_type", 1, "bubble_num", count);
	}

	static String text(AnXunIMChatActivity chat, int id) {
		return ((TextView) chat.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnStoredGroupWithLivePermissionsShowingNewestPage() {
		group(1001, "群", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AnXunIMChatActivity.invoke(main, 1, 1001);
		assertEquals(asList(AnXunIMChatActivity.PERMISSION_LIVE), asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
		assertNull(shadowOf(main).getNextStartedActivity());
		for (int i = 0; i < 12; i++) {
			message(1001, "消息" + i, System.currentTimeMillis() - (88 - 8 * i) * MIN);
		}
		AnXunIMChatActivity chat = openChat(1001).get();
		assertEquals("群(3)", text(chat, R.id.title_name) + text(chat, R.id.group_count_tv));
		assertEquals(asList("消息2", "消息3", "消息4", "消息5", "消息6", "消息7", "消息8", "消息9", "消息10", "消息11"), rows(chat));
		// 8 minutes apart: labelled where 10 minutes separate a message from the last labelled one
		assertEquals(asList(false, true, false, true, false, true, false, true, false, false), labels(chat));
		// a group the store does not hold
		assertTrue(openChat(1002).get().isFinishing());
		assertEquals("视频房间正在创建中，请您稍后重试。", ShadowToast.getTextOfLatestToast());
		// a one-to-one chat
		insert("contact", "contact_id", 2001, "nick_name", "小王");
		AnXunIMChatActivity.invoke(main, 0, 2001);
		AnXunIMChatActivity one = Robolectric.buildActivity(AnXunIMChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertFalse(one.isFinishing());
		assertEquals("小王", text(one, R.id.title_name));
	}

	@Test
	public void pullingDownLoadsOlderPagesUntilShortPage() {
		group(1001, "群", 14);
		AnXunIMChatActivity chat = openChat(1001).get();
		list(chat).setSelection(0);
		flush();
		touch(chat.findViewById(R.id.im_listview), 100, 10, 100, 200, 100, 600, 100, 600);
		assertEquals(14, rows(chat).size());
		assertEquals("消息0", rows(chat).get(0));
		// four older rows: paging ends and the oldest shown message is labelled
		assertTrue(labels(chat).get(0));
		assertTrue(chat.noMoreHistory);
	}

	@Test
	public void manyUnreadShowBannerThatJumpsToThem() {
		group(1001, "群", 15);
		unread(12);
		AnXunIMChatActivity chat = openChat(1001).get();
		assertEquals("12条未读消息", text(chat, R.id.tvlocation));
		assertEquals(0, ImService.getInstance().getRecentMessage(1001, 1).getBubble_num());
		chat.findViewById(R.id.lllocation).performClick();
		assertEquals(12, rows(chat).size());
		assertEquals("消息3", rows(chat).get(0));
		assertTrue(entity(chat, 0).isShowUnreadLine());
		assertEquals(View.GONE, chat.findViewById(R.id.lllocation).getVisibility());
	}

	@Test
	public void incomingBroadcastsUpdateTheChatAndTheBubble() throws Exception {
		group(1001, "群", 3);
		unread(2);
		SharedPreferences bubbles = app().getSharedPreferences("BUBBLESP", Context.MODE_PRIVATE);
		bubbles.edit().putInt("bubblenum", 2).commit();
		AnXunIMChatActivity chat = openChat(1001).get();
		// the bubble counts the unread of other chats only
		View bubble = chat.findViewById(R.id.silding_contactcount_im);
		assertEquals(View.INVISIBLE, bubble.getVisibility());
		int stored = bubbles.getInt("bubblenum", 0);
		deliver(ACTION_NEW_MESSAGE, 1001, "新消息");
		deliver(ACTION_NEW_MESSAGE, 1002, "别处的消息");
		assertEquals(stored + 1, bubbles.getInt("bubblenum", 0));
		assertEquals(View.VISIBLE, bubble.getVisibility());
		deliver(ACTION_INSERT, 1001, "插入的消息");
		insert("message", "myid", ME, "chat_id", 1001, "chat_type", 1, "content", "离线消息", "uuid", "u1", "session_order", chat.lastSessionOrder + 1);
		deliver(ACTION_OFFLINE, 1001, "");
		assertEquals(asList("消息0", "消息1", "消息2", "新消息", "插入的消息", "离线消息"), rows(chat));
		assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).size());
		app().sendBroadcast(new Intent(ACTION_MESSAGE_TIP).putExtra("data", "{\"uuid\":\"新消息\",\"tip\":\"已撤回\"}"));
		flush();
		assertEquals("{\"text\":\"已撤回\",\"jumpType\":\"\"}", rows(chat).get(3));
		deliver(ACTION_NEW_MESSAGE, 1001, "您已经不在群组了.");
		assertTrue(chat.isFinishing());
	}

	@Test
	public void newMessageLabelIsMeasuredAgainstNewest() throws Exception {
		group(1001, "群", 0);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 8; i++) {
			message(1001, "消息" + i, now - (95 - 5 * i) * MIN);
		}
		AnXunIMChatActivity chat = openChat(1001).get();
		deliver(ACTION_NEW_MESSAGE, 1001, "a", "date", now - 55 * MIN);
		deliver(ACTION_NEW_MESSAGE, 1001, "b", "date", now - 40 * MIN);
		deliver(ACTION_NEW_MESSAGE, 1001, "c", "date", now - 35 * MIN);
		assertEquals(asList(false, true, false), labels(chat).subList(8, 11));
	}

	@Test
	public void vibrateSettingGatesMentions() throws Exception {
		group(1001, "群", 1);
		ImService.getInstance().setGroupNotify(1001, 1);
		SettingsPrefs.putBoolean("tuita_push_vibrate", false);
		openChat(1001);
		Vibrator vibrator = app().getSystemService(Vibrator.class);
		deliver(ACTION_NEW_MESSAGE, 1001, "@我", "by1", "1");
		assertFalse(shadowOf(vibrator).isVibrating());
		SettingsPrefs.putBoolean("tuita_push_vibrate", true);
		deliver(ACTION_NEW_MESSAGE, 1001, "@我 again", "by1", "1");
		// a mention still vibrates in a muted chat
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void networkBannerFollowsConnectivity() {
		group(1001, "群", 1);
		AnXunIMChatActivity chat = openChat(1001).get();
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		View banner = chat.findViewById(R.id.network_state);
		for (NetworkInfo info : new NetworkInfo[] { null, network }) {
			shadowOf(cm).setActiveNetworkInfo(info);
			app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			flush();
			assertEquals(info == null ? View.VISIBLE : View.GONE, banner.getVisibility());
		}
		banner.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(chat).getNextStartedActivity().getAction());
	}

	@Test
	public void backAndRightSwipeCloseAndClearUnread() {
		group(1001, "群", 1);
		AnXunIMChatActivity chat = openChat(1001).get();
		unread(3);
		chat.findViewById(R.id.btn_back).performClick();
		flush();
		assertTrue(chat.isFinishing());
		assertEquals(0, ImService.getInstance().getRecentMessage(1001, 1).getBubble_num());
		chat = openChat(1001).get();
		touch(chat.findViewById(R.id.right_swipe), 10, 300, 200, 305, 400, 310);
		assertTrue(chat.isFinishing());
	}
}
