package com.veldania.priritor.im.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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

/** The chats of the signed-in user over the local store, and the sending of messages through the IM SDK. */
public class ImService {
	private static final ImService instance = new ImService();

	public static ImService getInstance() {
		return instance;
	}

	private static MessageDbHelper helper() {
		return MessageDbHelper.getInstance(MainApplication.getInstance());
	}

	private static SQLiteDatabase db() {
		return helper().getWritableDatabase();
	}

	private static String myId() {
		return UserManager.getInstance().getUserId();
	}

	private static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	/** The first row of a query, or null: the caller reads its columns. */
	private static Cursor first(String sql, Object... values) {
		Cursor c = db().rawQuery(sql, args(values));
		if (c.moveToFirst()) {
			return c;
		}
		c.close();
		return null;
	}

	public Group getGroup(long groupId) {
		Cursor c = first("SELECT group_nick_name, is_news_notify, member_count FROM group_info WHERE group_id = ?", groupId);
		if (c == null) {
			return null;
		}
		Group g = new Group();
		g.setGroup_id(groupId);
		g.setGroup_nick_name(c.getString(0));
		g.setIs_news_notify(c.getInt(1));
		g.setMember_count(c.getInt(2));
		c.close();
		return g;
	}

	public int getGroupMemberCount(long groupId) {
		Group g = getGroup(groupId);
		return g == null ? 0 : g.getMember_count();
	}

	/** Stores the group's notify setting (1: muted). */
	public void setGroupNotify(long groupId, int isNewsNotify) {
		ContentValues v = new ContentValues();
		v.put("is_news_notify", isNewsNotify);
		db().update("group_info", v, "group_id = ?", args(groupId));
	}

	public Contact getContact(long contactId) {
		Cursor c = first("SELECT nick_name, remark_name, avatar, is_news_notify FROM contact WHERE contact_id = ?", contactId);
		if (c == null) {
			return null;
		}
		Contact contact = new Contact();
		contact.setContact_id(contactId);
		contact.setNick_name(c.getString(0));
		contact.setRemark_name(c.getString(1));
		contact.setAvatar(c.getString(2));
		contact.setIs_news_notify(c.getInt(3));
		c.close();
		return contact;
	}

	public MessageRecent getRecentMessage(long chatId, int chatType) {
		Cursor c = first("SELECT bubble_num, by1 FROM recent WHERE myid = ? AND chat_id = ? AND chat_type = ?",
				myId(), chatId, chatType);
		if (c == null) {
			return null;
		}
		MessageRecent r = new MessageRecent();
		r.setChat_id(chatId);
		r.setChat_type(chatType);
		r.setBubble_num(c.getInt(0));
		r.setBy1(c.getString(1));
		c.close();
		return r;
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
		db().delete("recent", "myid = ? AND chat_id = ? AND chat_type = ?", args(myId(), chatId, chatType));
	}

	/** Clears the mention flag (by1) of a group in the recent list. */
	public void updateGroupFlag(long groupId, long userId, String flag) {
		ContentValues v = new ContentValues();
		v.put("by1", flag);
		db().update("recent", v, "myid = ? AND chat_id = ? AND chat_type = 1", args(userId, groupId));
	}

	/** Clears a chat's unread count, and takes it off the unread total of all chats. */
	public void clearUnread(long chatId, int chatType) {
		MessageRecent r = getRecentMessage(chatId, chatType);
		if (r == null || r.getBubble_num() == 0) {
			return;
		}
		SharedPreferences bubble = MainApplication.getInstance().getSharedPreferences("BUBBLESP", Context.MODE_PRIVATE);
		bubble.edit().putInt("bubblenum", Math.max(0, bubble.getInt("bubblenum", 0) - r.getBubble_num())).commit();
		r.setBubble_num(0);
		saveRecent(r);
	}

	/** The newest count messages of a chat, oldest first. */
	public List<MessageHistory> getUnreadMessages(long chatId, int count) {
		List<MessageHistory> list = helper().query("myid = ? AND chat_id = ? ORDER BY id DESC LIMIT ?",
				args(myId(), chatId, count));
		Collections.reverse(list);
		return list;
	}

	/** mode 1: the page older than message id cursor; mode 2: all after session order cursor. Oldest first. */
	public List<MessageHistory> queryHistory(long chatId, long cursor, int chatType, int mode) {
		if (mode == 2) {
			return helper().query("myid = ? AND chat_id = ? AND chat_type = ? AND session_order > ? ORDER BY session_order",
					args(myId(), chatId, chatType, cursor));
		}
		List<MessageHistory> list = helper().query("myid = ? AND chat_id = ? AND chat_type = ? AND id < ? ORDER BY id DESC LIMIT "
				+ MessageDbHelper.PAGE_SIZE, args(myId(), chatId, chatType, cursor));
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
			if (ack.getLong("session_order") > 0) {
				v.put("session_order", ack.getLong("session_order"));
			}
			db().update("message", v, "uuid = ?", args(uuid));
			PushService.broadcast(context, ack);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void updateWhisperTime(String retry, int contentType, long chatId, long time) {
		ContentValues v = new ContentValues();
		v.put("whisper_time", time);
		db().update("message", v, "retry = ? AND content_type = ? AND chat_id = ?", args(retry, contentType, chatId));
	}

	public void deleteWhisper(long chatId, String retry, int chatType) {
		db().delete("message", "chat_id = ? AND retry = ? AND chat_type = ?", args(chatId, retry, chatType));
	}

	public void deleteGroupWhisper(long groupId, String retry) {
		deleteWhisper(groupId, retry, 1);
	}

	public ServiceMessageRecent getServiceRecent(long serviceId) {
		Cursor c = first("SELECT cate_id, service_name, service_avatar, by3 FROM service_recent WHERE service_id = ?", serviceId);
		if (c == null) {
			return null;
		}
		ServiceMessageRecent r = new ServiceMessageRecent();
		r.setService_id(serviceId);
		r.setCate_id(c.getLong(0));
		r.setService_name(c.getString(1));
		r.setService_avatar(c.getString(2));
		r.setBy3(c.getString(3));
		c.close();
		return r;
	}

	public void clearServiceUnread(long serviceId, long cateId) {
		ContentValues v = new ContentValues();
		v.put("bubble_num", 0);
		db().update("service_recent", v, "service_id = ? AND cate_id = ?", args(serviceId, cateId));
	}

	public ServiceMessage getServiceMessage(String uuid) {
		Cursor c = first("SELECT detail_type, exra, image_url FROM service_message WHERE uuid = ?", uuid);
		if (c == null) {
			return null;
		}
		ServiceMessage m = new ServiceMessage();
		m.setUuid(uuid);
		m.setDetail_type(c.getInt(0));
		m.setExra(c.getString(1));
		m.setImage_url(c.getString(2));
		c.close();
		return m;
	}

	/** Clears the message box's red dot of a kind (1: chats, else a service account's id). */
	public void clearRedDot(int kind) {
		MainApplication.getInstance().getSharedPreferences("reddot", Context.MODE_PRIVATE).edit().remove("dot_" + kind).commit();
	}
}
