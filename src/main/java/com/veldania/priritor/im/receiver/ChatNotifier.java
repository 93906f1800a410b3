/*
 * Turns a pushed chat event into a system notification. handleMessage parses the intent's data
 * extra as JSON and returns quietly when that fails. It also drops the event unless it is a
 * new-message action for a chat other than the one PushService reports as open, with the push
 * switch on. Otherwise it posts the notification and sets the chats red dot that
 * ImService.clearRedDot removes.
 */
package com.veldania.priritor.im.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tuita.sdk.PushService;
import com.tuita.sdk.TuitaActions;
import com.veldania.priritor.utils.SettingsPrefs;

import org.json.JSONObject;

public class ChatNotifier {
	public static void handleMessage(Context context, Intent intent) {
		JSONObject msg;
		try {
			msg = new JSONObject(intent.getStringExtra("data"));
		} catch (Exception e) {
			return;
		}
		// optLong gives 0 when chat_id is missing.
		long chatId = msg.optLong("chat_id");
		if (!TuitaActions.ACTION_NEW_MESSAGE.equals(msg.optString("action")) || chatId == PushService.getCurrentChatId()
				|| !SettingsPrefs.getBoolean("pushSwitch", true)) {
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The id is the chat id cast to int, so a newer message of the same chat replaces that
		// chat's earlier notification; auto-cancel removes it when tapped.
		manager.notify((int) chatId, new NotificationCompat.Builder(context, "chat").setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("新消息").setContentText(msg.optString("content")).setAutoCancel(true).build());
		// The message box's red dot for chats, cleared when a chat is opened.
		context.getSharedPreferences("reddot", Context.MODE_PRIVATE).edit().putBoolean("dot_1", true).apply();
	}
}
