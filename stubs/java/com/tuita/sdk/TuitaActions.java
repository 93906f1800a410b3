package com.tuita.sdk;

// Stand-in for the IM SDK's broadcast names: the intent actions and the "action" field of their data.
public class TuitaActions {
	public static final String ACTION_CHAT_MESSAGE = "com.tuita.sdk.action.CHAT_MESSAGE";
	public static final String ACTION_MESSAGE_TIP = "com.tuita.sdk.action.MESSAGE_TIP";
	public static final String ACTION_NEW_MESSAGE = "new_message";
	public static final String ACTION_INSERT = "insert";
	public static final String ACTION_OFFLINE = "offline";
	public static final String ACTION_SEND_SUCCESS = "send_success";
	public static final String ACTION_SEND_FAILED = "send_failed";
	// The shortest time between two vibrations for new messages, in ms.
	public static final long VIBRATE_INTERVAL = 3000;
}
