/*
 * Keeps the chat store in the SQLite file im.db: one helper per application, the schema made on
 * first open, and queries that turn rows into model objects. queryHistory and findByUuid build a
 * WHERE clause for messages, which prefixes a SELECT on the message table and hands it to rows.
 * rows runs the query, copies each row into a JsonObject keyed by column name and lets Gson fill
 * the model's same-named fields.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tuita.sdk.im.db.module.MessageHistory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDbHelper extends SQLiteOpenHelper {
	// Rows in a page of history.
	public static final int PAGE_SIZE = 10;
	private static MessageDbHelper instance;
	private final Context app;

	private MessageDbHelper(Context app) {
		super(app, "im.db", null, 1);
		this.app = app;
	}

	// One store for the application (a new application, as in each test, gets its own).
	public static synchronized MessageDbHelper getInstance(Context context) {
		// Only the application context is kept, so the static field holds no activity.
		if (instance == null || instance.app != context.getApplicationContext()) {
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

	// msgId 0: the newest page; otherwise the page from that message on. Rows oldest first.
	public List<MessageHistory> queryHistory(long myId, int msgId, long chatId, int chatType)
			throws UnsupportedEncodingException {
		// ORDER BY sits inside the where text so each branch can append DESC and LIMIT to it.
		String where = "myid = ? AND chat_id = ? AND chat_type = ? AND id >= ? ORDER BY id";
		if (msgId != 0) {
			// From msgId on, ascending: with ids 1..25 and msgId 12 this gives 12..21.
			return messages(where + " LIMIT " + PAGE_SIZE, myId, chatId, chatType, msgId);
		}
		// msgId 0 makes id >= 0 match every row; DESC with LIMIT takes the newest ten, e.g.
		// 25..16, and the reverse turns them into 16..25.
		List<MessageHistory> page = messages(where + " DESC LIMIT " + PAGE_SIZE, myId, chatId, chatType, msgId);
		Collections.reverse(page);
		return page;
	}

	public MessageHistory findByUuid(String uuid, long myId) {
		List<MessageHistory> found = messages("uuid = ? AND myid = ?", uuid, myId);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * where follows WHERE unchanged, and args fill its ? marks in order.
	 */
	public List<MessageHistory> messages(String where, Object... args) {
		return rows(MessageHistory.class, "SELECT * FROM message WHERE " + where, args);
	}

	// The rows of a query as models whose fields are named as the columns.
	public <T> List<T> rows(Class<T> model, String sql, Object... args) {
		List<T> list = new ArrayList<T>();
		Cursor c = getReadableDatabase().rawQuery(sql, args(args));
		try {
			while (c.moveToNext()) {
				JsonObject row = new JsonObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// INTEGER columns become longs; NULL, TEXT and REAL ones are read as strings,
					// and NULLs are left out so the model field keeps Gson's default.
					if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
						row.addProperty(c.getColumnName(i), c.getLong(i));
					} else if (!c.isNull(i)) {
						row.addProperty(c.getColumnName(i), c.getString(i));
					}
				}
				// Gson converts the long and string values to the model's field types by name;
				// columns with no matching field are ignored.
				list.add(new Gson().fromJson(row, model));
			}
		} finally {
			// Closed in finally, so a failing conversion still frees the cursor.
			c.close();
		}
		return list;
	}

	private static String[] args(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Every argument is bound as text; compared with an INTEGER column SQLite converts it
			// back to a number, so id >= '12' compares numerically.
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}
}
