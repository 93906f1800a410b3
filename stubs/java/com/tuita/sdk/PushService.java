package com.tuita.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the IM SDK's push service (there is no IM server here): it keeps the chat that is on
 * screen, acknowledges sent messages and delivers messages to the app as the SDK's broadcast.
 */
public class PushService {
	private static long currentChatId;
	private static final AtomicLong sessionOrder = new AtomicLong(System.currentTimeMillis());

	public static void setCurrentChatId(Context context, long chatId) {
		currentChatId = chatId;
	}

	public static long getCurrentChatId() {
		return currentChatId;
	}

	// The acknowledgement of a sent message: a new session order, or a failure without a network.
	public static JSONObject send(Context context, String uuid) throws JSONException {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean online = info != null && info.isConnected();
		JSONObject ack = new JSONObject();
		ack.put("uuid", uuid);
		ack.put("action", online ? TuitaActions.ACTION_SEND_SUCCESS : TuitaActions.ACTION_SEND_FAILED);
		ack.put("status", online ? 1 : 2);
		ack.put("session_order", online ? sessionOrder.incrementAndGet() : 0);
		return ack;
	}

	public static void broadcast(Context context, JSONObject data) {
		context.sendBroadcast(new Intent(TuitaActions.ACTION_CHAT_MESSAGE).putExtra("data", data.toString()));
	}
}
