package com.tuita.sdk.im.db.module;

// Stand-in for the IM SDK's recent-chat model: a chat in the recent list with its unread count.
public class MessageRecent {
	private long chat_id;
	private int chat_type, bubble_num;
	private String by1;

	public long getChat_id() { return chat_id; }
	public int getChat_type() { return chat_type; }
	public int getBubble_num() { return bubble_num; }
	public String getBy1() { return by1; }
	public void setBy1(String by1) { this.by1 = by1; }
}
