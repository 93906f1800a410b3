package com.tuita.sdk.im.db.module;

// Stand-in for the IM SDK's group model.
public class Group {
	private long group_id;
	private String group_nick_name;
	private int is_news_notify, member_count;

	public long getGroup_id() { return group_id; }
	public String getGroup_nick_name() { return group_nick_name; }
	public int getIs_news_notify() { return is_news_notify; }
	public int getMember_count() { return member_count; }
}
