package com.veldania.priritor.im.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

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

/** The signed-in user's chats over the local store, and the sending of messages through the IM SDK. */
public class ImService {
	private static final ImService instance = new ImService();

	public static ImService getInstance() {
		return instance;
	}

	private static MessageDbHelper store() {
		return MessageDbHelper.getInstance(MainApplication.getInstance());
	}

	private static SQLiteDatabase db() {
		return store().getWritableDatabase();
	}

	private static String myId() {
		return UserManager.getInstance().getUserId();
	}

	private static <T> T first(Class<T> model, String sql, Object... args) {
		List<T> rows = store().rows(model, sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void update(String table, String column, Object value, String where, Object... args) {
		ContentValues v = new ContentValues();
		v.put(column, String.valueOf(value));
		db().update(table, v, where, MessageDbHelper.args(args));
	}

	public Group getGroup(long groupId) {
		return first(Group.class, "SELECT * FROM group_info WHERE group_id = ?", groupId);
	}

	public int getGroupMemberCount(long groupId) {
		Group g = getGroup(groupId);
		return g == null ? 0 : g.getMember_count();
	}

	/** Stores the group's notify setting (1: muted). */
	public void setGroupNotify(long groupId, int isNewsNotify) {
		update("group_info", "is_news_notify", isNewsNotify, "group_id = ?", groupId);
	}

	public Contact getContact(long contactId) {
		return first(Contact.class, "SELECT * FROM contact WHERE contact_id = ?", contactId);
	}

	public MessageRecent getRecentMessage(long chatId, int chatType) {
		return first(MessageRecent.class, "SELECT * FROM recent WHERE myid = ? AND chat_id = ? AND chat_type = ?",
				myId(), chatId, chatType);
	}

	public void saveRecent(MessageRecent r) {
		ContentValues v = new ContentValues();
		v.put("myid", myId());
		v.put("chat_id", r.getChat_id());
		v.put("chat_type", r.getChat_type());
		v.put("bubble_num", r.getBubble_num());
		v.put("by1", r.getBy1());
		db().insertWithOnConflict("recent", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeRecent(int chatType, long chatId) {
		db().delete("recent", "myid = ? AND chat_id = ? AND chat_type = ?", MessageDbHelper.args(myId(), chatId, chatType));
	}

	/** Sets the mention flag (by1) of a group in the user's recent list. */
	public void updateGroupFlag(long groupId, long userId, String flag) {
		update("recent", "by1", flag, "myid = ? AND chat_id = ? AND chat_type = 1", userId, groupId);
	}

	/** Clears a chat's unread count, and takes it off the unread total of all chats. */
	public void clearUnread(long chatId, int chatType) {
		MessageRecent r = getRecentMessage(chatId, chatType);
		if (r == null || r.getBubble_num() == 0) {
			return;
		}
		SharedPreferences bubble = MainApplication.getInstance().getSharedPreferences("BUBBLESP", Context.MODE_PRIVATE);
		bubble.edit().putInt("bubblenum", Math.max(0, bubble.getInt("bubblenum", 0) - r.getBubble_num())).commit();
		update("recent", "bubble_num", 0, "myid = ? AND chat_id = ? AND chat_type = ?", myId(), chatId, chatType);
	}

	/** The newest count messages of a chat, oldest first. */
	public List<MessageHistory> getUnreadMessages(long chatId, int count) {
		List<MessageHistory> list = store().messages("myid = ? AND chat_id = ? ORDER BY id DESC LIMIT ?", myId(), chatId, count);
		Collections.reverse(list);
		return list;
	}

	/** mode 1: the page older than message id cursor; mode 2: all after session order cursor. Oldest first. */
	public List<MessageHistory> queryHistory(long chatId, long cursor, int chatType, int mode) {
		String where = "myid = ? AND chat_id = ? AND chat_type = ? AND ";
		if (mode == 2) {
			return store().messages(where + "session_order > ? ORDER BY session_order", myId(), chatId, chatType, cursor);
		}
		List<MessageHistory> list = store().messages(where + "id < ? ORDER BY id DESC LIMIT " + MessageDbHelper.PAGE_SIZE,
				myId(), chatId, chatType, cursor);
		Collections.reverse(list);
		return list;
	}

	/** Stores a message of the user's as sending (status 0) and answers its new uuid. */
	public String saveOutgoingMessage(int chatType, long chatId, int contentType, String text, String retry) {
		String uuid = UUID.randomUUID().toString();
		ContentValues v = new ContentValues();
		v.put("myid", myId());
		v.put("sender", myId());
		v.put("chat_id", chatId);
		v.put("chat_type", chatType);
		v.put("content_type", contentType);
		v.put("content", text);
		v.put("date", System.currentTimeMillis());
		v.put("uuid", uuid);
		v.put("status", 0);
		v.put("retry", retry);
		db().insert("message", null, v);
		return uuid;
	}

	/** Sends a stored message with its final content; the SDK's acknowledgement updates the row, then is broadcast. */
	public void sendMessage(Context context, String uuid, String text) {
		try {
			JSONObject ack = PushService.send(context, uuid);
			ContentValues v = new ContentValues();
			v.put("content", text);
			v.put("status", ack.getInt("status"));
			v.put("session_order", ack.getLong("session_order"));
			db().update("message", v, "uuid = ?", new String[] { uuid });
			PushService.broadcast(context, ack);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void updateWhisperTime(String retry, int contentType, long chatId, long time) {
		update("message", "whisper_time", time, "retry = ? AND content_type = ? AND chat_id = ?", retry, contentType, chatId);
	}

	public void deleteWhisper(long chatId, String retry, int chatType) {
		db().delete("message", "chat_id = ? AND retry = ? AND chat_type = ?", MessageDbHelper.args(chatId, retry, chatType));
	}

	public void deleteGroupWhisper(long groupId, String retry) {
		deleteWhisper(groupId, retry, 1);
	}

	public ServiceMessageRecent getServiceRecent(long serviceId) {
		return first(ServiceMessageRecent.class, "SELECT * FROM service_recent WHERE service_id = ?", serviceId);
	}

	public void clearServiceUnread(long serviceId, long cateId) {
		update("service_recent", "bubble_num", 0, "service_id = ? AND cate_id = ?", serviceId, cateId);
	}

	public ServiceMessage getServiceMessage(String uuid) {
		return first(ServiceMessage.class, "SELECT * FROM service_message WHERE uuid = ?", uuid);
	}

	/** Clears the message box's red dot of a kind (1: chats, else a service account's id). */
	public void clearRedDot(int kind) {
		MainApplication.getInstance().getSharedPreferences("reddot", Context.MODE_PRIVATE).edit().remove("dot_" + kind).commit();
	}
}
