package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tuita.sdk.im.db.module.MessageHistory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The local IM store: messages, recent chats, contacts, groups and service accounts. */
public class MessageDbHelper extends SQLiteOpenHelper {
	/** Rows in a page of history. */
	public static final int PAGE_SIZE = 10;
	public static final String MESSAGE_COLUMNS = "id, myid, chat_id, chat_type, sender, content, content_type, date, "
			+ "session_order, uuid, status, by1, by2, retry, whisper_time";
	private static MessageDbHelper instance;

	private MessageDbHelper(Context context) {
		super(context, "im.db", null, 1);
	}

	public static synchronized MessageDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new MessageDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, myid INTEGER, chat_id INTEGER, "
				+ "chat_type INTEGER, sender INTEGER, content TEXT, content_type INTEGER, date INTEGER, "
				+ "session_order INTEGER, uuid TEXT, status INTEGER, by1 TEXT, by2 TEXT, retry TEXT, whisper_time INTEGER)");
		db.execSQL("CREATE TABLE recent (myid INTEGER, chat_id INTEGER, chat_type INTEGER, bubble_num INTEGER, by1 TEXT, "
				+ "PRIMARY KEY (myid, chat_id, chat_type))");
		db.execSQL("CREATE TABLE contact (contact_id INTEGER PRIMARY KEY, nick_name TEXT, remark_name TEXT, avatar TEXT, "
				+ "is_news_notify INTEGER)");
		db.execSQL("CREATE TABLE group_info (group_id INTEGER PRIMARY KEY, group_nick_name TEXT, is_news_notify INTEGER, "
				+ "member_count INTEGER)");
		db.execSQL("CREATE TABLE service_recent (service_id INTEGER PRIMARY KEY, cate_id INTEGER, service_name TEXT, "
				+ "service_avatar TEXT, by3 TEXT, bubble_num INTEGER)");
		db.execSQL("CREATE TABLE service_message (uuid TEXT PRIMARY KEY, detail_type INTEGER, exra TEXT, image_url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** msgId 0: the newest page; otherwise the page from that message on. Rows oldest first. */
	public List<MessageHistory> queryHistory(long myId, int msgId, long chatId, int chatType)
			throws UnsupportedEncodingException {
		String[] args = { String.valueOf(myId), String.valueOf(chatId), String.valueOf(chatType), String.valueOf(msgId) };
		String where = "myid = ? AND chat_id = ? AND chat_type = ? AND id >= ?";
		if (msgId == 0) {
			List<MessageHistory> page = query(where + " ORDER BY id DESC LIMIT " + PAGE_SIZE, args);
			Collections.reverse(page);
			return page;
		}
		return query(where + " ORDER BY id LIMIT " + PAGE_SIZE, args);
	}

	public MessageHistory findByUuid(String uuid, long myId) {
		List<MessageHistory> found = query("uuid = ? AND myid = ?", new String[] { uuid, String.valueOf(myId) });
		return found.isEmpty() ? null : found.get(0);
	}

	/** Messages matching a WHERE clause (with its ORDER BY / LIMIT), in the order asked. */
	public List<MessageHistory> query(String where, String[] args) {
		List<MessageHistory> list = new ArrayList<MessageHistory>();
		Cursor c = getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM message WHERE " + where, args);
		try {
			while (c.moveToNext()) {
				MessageHistory m = new MessageHistory();
				m.setId(c.getLong(0));
				m.setMyid(c.getLong(1));
				m.setChat_id(c.getLong(2));
				m.setChat_type(c.getInt(3));
				m.setSender(c.getLong(4));
				m.setContent(c.getString(5));
				m.setContent_type(c.getInt(6));
				m.setDate(c.getLong(7));
				m.setSession_order(c.getLong(8));
				m.setUuid(c.getString(9));
				m.setStatus(c.getInt(10));
				m.setBy1(c.getString(11));
				m.setBy2(c.getString(12));
				m.setRetry(c.getString(13));
				m.setWhisper_time(c.getLong(14));
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
