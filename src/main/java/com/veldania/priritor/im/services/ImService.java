/*
 * Reads and writes the local IM store through one shared instance and MessageDbHelper. Most rows
 * are scoped by myid from UserManager, so results follow the signed-in account.
 * saveOutgoingMessage inserts an outgoing message with status 0 and a fresh uuid, and sendMessage
 * later updates it from the push SDK's acknowledgement. Unread counts live both in the recent
 * table and in a total kept in SharedPreferences, which clearUnread keeps in step.
 */
package com.veldania.priritor.im.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.tuita.sdk.PushService;
import com.tuita.sdk.im.db.module.Contact;
import com.tuita.sdk.im.db.module.Group;
import com.tuita.sdk.im.db.module.MessageHistory;
import com.tuita.sdk.im.db.module.MessageRecent;
import com.tuita.sdk.im.db.module.ServiceMessage;
import com.tuita.sdk.im.db.module.ServiceMessageRecent;
import com.veldania.priritor.MainApplication;
import com.veldania.priritor.utils.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import db.MessageDbHelper;

public class ImService {
	private static final ImService instance = new ImService();

	public static ImService getInstance() {
		return instance;
	}

	private static MessageDbHelper store() {
		return MessageDbHelper.getInstance(MainApplication.getInstance());
	}

	private static String myId() {
		return UserManager.getInstance().getUserId();
	}

	/**
	 * Returns the first row mapped to model, or null when none match; getGroupMemberCount turns
	 * that null into 0.
	 */
	private static <T> T first(Class<T> model, String sql, Object... args) {
		List<T> rows = store().rows(model, sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void execute(String sql, Object... args) {
		store().getWritableDatabase().execSQL(sql, args);
	}

	public Group getGroup(long groupId) {
		return first(Group.class, "SELECT * FROM group_info WHERE group_id = ?", groupId);
	}

	public int getGroupMemberCount(long groupId) {
		Group g = getGroup(groupId);
		return g == null ? 0 : g.getMember_count();
	}

	// Stores the group's notify setting (1: muted).
	public void setGroupNotify(long groupId, int isNewsNotify) {
		execute("UPDATE group_info SET is_news_notify = ? WHERE group_id = ?", isNewsNotify, groupId);
	}

	public Contact getContact(long contactId) {
		return first(Contact.class, "SELECT * FROM contact WHERE contact_id = ?", contactId);
	}

	public MessageRecent getRecentMessage(long chatId, int chatType) {
		return first(MessageRecent.class, "SELECT * FROM recent WHERE myid = ? AND chat_id = ? AND chat_type = ?",
				myId(), chatId, chatType);
	}

	public void saveRecent(MessageRecent r) {
		// Only these five columns are written, and myid is always the signed-in user.
		execute("INSERT OR REPLACE INTO recent (myid, chat_id, chat_type, bubble_num, by1) VALUES (?, ?, ?, ?, ?)", myId(),
				r.getChat_id(), r.getChat_type(), r.getBubble_num(), r.getBy1());
	}

	public void removeRecent(int chatType, long chatId) {
		execute("DELETE FROM recent WHERE myid = ? AND chat_id = ? AND chat_type = ?", myId(), chatId, chatType);
	}

	// Sets the mention flag (by1) of a group in the user's recent list.
	public void updateGroupFlag(long groupId, long userId, String flag) {
		// The userId argument is matched against myid, and chat_type 1 selects group rows.
		execute("UPDATE recent SET by1 = ? WHERE myid = ? AND chat_id = ? AND chat_type = 1", flag, userId, groupId);
	}

	// Clears a chat's unread count, and takes it off the unread total of all chats.
	public void clearUnread(long chatId, int chatType) {
		MessageRecent r = getRecentMessage(chatId, chatType);
		// With no row or no unread messages, neither the total nor the table is touched.
		if (r == null || r.getBubble_num() == 0) {
			return;
		}
		SharedPreferences bubble = MainApplication.getInstance().getSharedPreferences("BUBBLESP", Context.MODE_PRIVATE);
		// Clamped at 0: a total of 5 minus a chat's 7 stores 0, not -2; the total is committed
		// before the chat's row is cleared.
		bubble.edit().putInt("bubblenum", Math.max(0, bubble.getInt("bubblenum", 0) - r.getBubble_num())).commit();
		execute("UPDATE recent SET bubble_num = 0 WHERE myid = ? AND chat_id = ? AND chat_type = ?", myId(), chatId, chatType);
	}

	public List<MessageHistory> getUnreadMessages(long chatId, int count) {
		// The query returns the newest count rows first; reversing puts them oldest first.
		List<MessageHistory> list = store().messages("myid = ? AND chat_id = ? ORDER BY id DESC LIMIT ?", myId(), chatId, count);
		Collections.reverse(list);
		return list;
	}

	// mode 1: the page older than message id cursor; mode 2: all after session order cursor. Oldest first.
	public List<MessageHistory> queryHistory(long chatId, long cursor, int chatType, int mode) {
		String where = "myid = ? AND chat_id = ? AND chat_type = ? AND ";
		if (mode == 2) {
			return store().messages(where + "session_order > ? ORDER BY session_order", myId(), chatId, chatType, cursor);
		}
		// Any mode but 2 takes up to PAGE_SIZE messages older than cursor, newest first from the
		// query, then reversed.
		List<MessageHistory> list = store().messages(where + "id < ? ORDER BY id DESC LIMIT " + MessageDbHelper.PAGE_SIZE,
				myId(), chatId, chatType, cursor);
		Collections.reverse(list);
		return list;
	}

	public String saveOutgoingMessage(int chatType, long chatId, int contentType, String text, String retry) {
		// The random uuid keys the row for the later acknowledgement and becomes the renderer's
		// UUId.
		String uuid = UUID.randomUUID().toString();
		execute("INSERT INTO message (myid, sender, chat_id, chat_type, content_type, content, date, uuid, status, retry) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?)", myId(), myId(), chatId, chatType, contentType, text,
				System.currentTimeMillis(), uuid, retry);
		return uuid;
	}

	// The SDK's acknowledgement updates the row, then is broadcast.
	public void sendMessage(Context context, String uuid, String text) {
		try {
			JSONObject ack = PushService.send(context, uuid);
			// Writes the final content, with uploaded urls, together with the status and session
			// order from the acknowledgement.
			execute("UPDATE message SET content = ?, status = ?, session_order = ? WHERE uuid = ?", text, ack.getInt("status"),
					ack.getLong("session_order"), uuid);
			PushService.broadcast(context, ack);
		} catch (JSONException e) {
			// A malformed acknowledgement becomes an unchecked exception, which
			// MessageRenderer.deliver catches to mark the message failed.
			throw new IllegalStateException(e);
		}
	}

	public void updateWhisperTime(String retry, int contentType, long chatId, long time) {
		execute("UPDATE message SET whisper_time = ? WHERE retry = ? AND content_type = ? AND chat_id = ?", time, retry, contentType,
				chatId);
	}

	public void deleteWhisper(long chatId, String retry, int chatType) {
		// Rows are matched by retry, so every row in the chat sharing that retry is removed,
		// whatever its myid.
		execute("DELETE FROM message WHERE chat_id = ? AND retry = ? AND chat_type = ?", chatId, retry, chatType);
	}

	public void deleteGroupWhisper(long groupId, String retry) {
		deleteWhisper(groupId, retry, 1);
	}

	public ServiceMessageRecent getServiceRecent(long serviceId) {
		return first(ServiceMessageRecent.class, "SELECT * FROM service_recent WHERE service_id = ?", serviceId);
	}

	public void clearServiceUnread(long serviceId, long cateId) {
		execute("UPDATE service_recent SET bubble_num = 0 WHERE service_id = ? AND cate_id = ?", serviceId, cateId);
	}

	public ServiceMessage getServiceMessage(String uuid) {
		return first(ServiceMessage.class, "SELECT * FROM service_message WHERE uuid = ?", uuid);
	}

	// Clears the message box's red dot of a kind (1: chats, else a service account's id).
	public void clearRedDot(int kind) {
		// The key is dot_ plus kind, and ChatNotifier sets dot_1 for chats; commit writes
		// synchronously on the calling thread.
		MainApplication.getInstance().getSharedPreferences("reddot", Context.MODE_PRIVATE).edit().remove("dot_" + kind).commit();
	}
}
