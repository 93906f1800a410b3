/*
 * Holds the intent action string used for live chat.
 */
package com.priritor.platform.live;

public class LiveActions {
	public static final String ACTION_LIVE_CHAT = "com.priritor.platform.live.ACTION_LIVE_CHAT";
}
