package com.veldania.priritor.im.ac;

import static com.priritor.platform.live.LiveSessionManager.*;
import static com.youyougou.R.id.*;
import static com.youyougou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;

import config.FeatureToggle;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
	AnXunIMChatActivity chat;

	@Before
	public void open() {
		open(1001);
	}

	void open(long id) {
		StubServer.start();
		group(id, "g", 0);
		chat = openChat(id).get();
	}

	// Whether the quick replies show, and their text, once loaded.
	String replies() {
		RecyclerView list = chat.findViewById(rv_shangmai_imlist);
		waitFor(() -> list.getAdapter() != null);
		return list.isShown() + ShadowView.innerText(list);
	}

	@Test
	public void liveRoom() throws Exception {
		View live = chat.findViewById(btn_anxun_im_live);
		AnXunIMChatActivity.invoke(chat, 1, 1001);
		assertTrue(AnXunIMChatActivity.isFastDoubleClick() && getCurrentRoomId() == 1001);
		Thread.sleep(1100); // past the 1 s double-tap guard
		live.performClick();
		assertEquals("正在加载直播，请稍后...", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(300);
		assertTrue(isStreaming());
		Thread.sleep(900);
		live.performClick();
		ShadowLooper.idleMainLooper(500);
		assertFalse(isStreaming());
		chat.onBackPressed();
		assertFalse(isPlaybackReady() || chat.isFinishing());
		chat.onBackPressed();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void overlayDialogOpensOverlaySettings() {
		FeatureToggle.floatWindowEnabled = true;
		AnXunIMChatActivity.invoke(chat, 1, 1001);
		FeatureToggle.floatWindowEnabled = false;
		assertNull(shadowOf(chat).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		flush();
		assertEquals("package:com.youyougou#Intent;action=android.settings.action.MANAGE_OVERLAY_PERMISSION;end",
				shadowOf(chat).getNextStartedActivity().toUri(0));
	}

	@Test
	public void groupDetailsMuteTheChat() throws Exception {
		replies();
		chat.findViewById(im_chat_more).performClick();
		ViewGroup root = Robolectric.buildActivity(NewGroupDetailsActivity.class, shadowOf(chat).getNextStartedActivity())
				.setup().get().findViewById(android.R.id.content);
		assertEquals("g 已绑定商脉 开放邀请：1 入群审核：0 入群条件：无 所属组织：商脉会 群内称呼：会员 我的角色：member 消息免打扰",
				ShadowView.innerText(root));
		((ViewGroup) root.getChildAt(0)).getChildAt(8).performClick();
		openChat(1001);
		deliver("new_message", 1001, "a");
		assertFalse(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
	}

	@Test
	public void quickRepliesOnlyForBoundGroups() {
		assertEquals("true你好 收到 马上到", replies());
		open(1002);
		assertEquals("false", replies());
	}

	@Test
	public void swapButtonSwitchesPanels() {
		View swap = chat.findViewById(btn_anxun_swap_audio_recorder);
		for (int turn = 1; turn < 3; turn++) {
			swap.performClick();
			ShadowLooper.idleMainLooper(100);
			assertEquals(turn == 2, chat.findViewById(rl_anxun_audio_layout).isShown());
			assertEquals(turn == 1, chat.findViewById(rl_anxun_function_layout).isShown());
			assertEquals(180f * turn, swap.getRotation(), 0);
		}
	}

	@Test
	public void longPressOnVoiceSwitchesEarpieceMode() throws Exception {
		deliver("new_message", 1001, "{\"length\":\"3\",\"url\":\"v\"}", "content_type", 12);
		ArrayList<View> voice = new ArrayList<View>();
		list(chat).findViewsWithText(voice, "语音 3\"", View.FIND_VIEWS_WITH_TEXT);
		voice.get(0).performLongClick();
		assertEquals("成功切换到听筒模式!", ShadowView.innerText(chat.findViewById(dialog_tips)));
		assertTrue(chat.findViewById(audio_icon).isShown() && openChat(1001).get().findViewById(audio_icon).isShown());
		voice.get(0).performLongClick();
		assertFalse(chat.findViewById(audio_icon).isShown());
	}
}
