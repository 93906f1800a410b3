package com.youyougou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.priritor.special.activity.MainActivity;
import com.tuita.sdk.TuitaActions;
import com.veldania.priritor.im.ac.AnXunIMChatActivity;
import com.veldania.priritor.module.ChatMsgEntity;
import com.veldania.priritor.ui.pulltorefresh.PullToRefreshListView;
import com.veldania.priritor.utils.BackgroundExecutor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import db.MessageDbHelper;
import signin.SignInService;

public class TestSupport {
	public static final long ME = 7, MEMBER = 8;

	public static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(20000000);
		}
	}

	// Runs the main thread's work, lets the background work it started end, then the main thread's again.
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
		return MessageDbHelper.getInstance(app()).getWritableDatabase().insert(table, null, v);
	}

	// Signs in and stores a group with count messages from a member, one a minute up to now (as the IM sync would).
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

	// Opens a group's chat from the main page, as the app does, with both live permissions granted.
	public static ActivityController<AnXunIMChatActivity> openChat(long groupId) {
		shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AnXunIMChatActivity.invoke(main, 1, groupId);
		Intent chat = shadowOf(main).getNextStartedActivity();
		ActivityController<AnXunIMChatActivity> c = Robolectric.buildActivity(AnXunIMChatActivity.class, chat).setup();
		flush();
		return c;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static ListView list(AnXunIMChatActivity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.im_listview)).getRefreshableView();
	}

	public static ChatMsgEntity entity(AnXunIMChatActivity chat, int position) {
		return (ChatMsgEntity) list(chat).getAdapter().getItem(position);
	}

	// The rows the chat's list holds, as their text.
	public static List<String> rows(AnXunIMChatActivity chat) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list(chat).getAdapter().getCount(); i++) {
			texts.add(entity(chat, i).getText());
		}
		return texts;
	}

	// A gesture: down at the first point, through the others, up at the last.
	public static void touch(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 15 * i, action, xy[i], xy[i + 1], 0));
		}
		flush();
	}

	// Delivers a message of a member's to the app as the IM SDK does.
	public static void deliver(String action, long chatId, String content, Object... more) throws JSONException {
		JSONObject data = new JSONObject().put("action", action).put("chat_id", chatId).put("chat_type", 1).put("content", content)
				.put("content_type", 1).put("myid", ME).put("sender", MEMBER).put("date", System.currentTimeMillis()).put("uuid", content);
		for (int i = 0; i < more.length; i += 2) {
			data.put((String) more[i], more[i + 1]);
		}
		app().sendBroadcast(new Intent(TuitaActions.ACTION_CHAT_MESSAGE).putExtra("data", data.toString()));
		flush();
	}
}
