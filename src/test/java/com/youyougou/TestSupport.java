package com.youyougou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.priritor.special.activity.MainActivity;
import com.veldania.priritor.im.ac.AnXunIMChatActivity;
import com.veldania.priritor.module.ChatMsgEntity;
import com.veldania.priritor.ui.pulltorefresh.PullToRefreshListView;
import com.veldania.priritor.utils.BackgroundExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import db.MessageDbHelper;
import signin.SignInService;
import stubserver.StubServer;

public class TestSupport {
	public static final long ME = 7, MEMBER = 8;

	// Another checkout's tests may hold the port for a while: retry the bind.
	public static void startServer() {
		for (int i = 0;; i++) {
			try {
				StubServer.start();
				return;
			} catch (BindException e) {
				if (i == 60) {
					throw new IllegalStateException(e);
				}
				sleep(500);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main thread's work, lets the background work it started end, then the main thread's again. */
	public static void flush() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			BackgroundExecutor.getInstance().submit(() -> {}).get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static long insert(String table, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return MessageDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(table, null, v);
	}

	/** Signs in and stores a group with count messages from a member, one a minute up to now (as the IM sync would). */
	public static void group(long id, String name, int count) {
		SignInService.signIn(ME, null);
		insert("group_info", "group_id", id, "group_nick_name", name, "member_count", 3, "is_news_notify", 0);
		for (int i = 0; i < count; i++) {
			message(id, "消息" + i, System.currentTimeMillis() - (count - 1 - i) * 60000L);
		}
	}

	public static long message(long chatId, String text, long date) {
		return insert("message", "myid", ME, "chat_id", chatId, "chat_type", 1, "sender", MEMBER, "content", text,
				"content_type", 1, "date", date, "session_order", date, "uuid", UUID.randomUUID(), "status", 1);
	}

	/** Opens a group's chat from the main page, as the app does, with both live permissions granted. */
	public static ActivityController<AnXunIMChatActivity> openChat(long groupId) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AnXunIMChatActivity.invoke(main, 1, groupId);
		Intent chat = shadowOf(main).getNextStartedActivity();
		ActivityController<AnXunIMChatActivity> c = Robolectric.buildActivity(AnXunIMChatActivity.class, chat).setup();
		flush();
		return c;
	}

	/** The rows the chat's list holds, as their text. */
	public static List<String> rows(AnXunIMChatActivity chat) {
		List<String> texts = new ArrayList<String>();
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.im_listview)).getRefreshableView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof ChatMsgEntity) {
				texts.add(((ChatMsgEntity) row).getText());
			}
		}
		return texts;
	}
}
