package com.tuita.sdk.im.db.module;

/** Stand-in for the IM SDK's group model. */
public class Group {
	private long group_id;
	private String group_nick_name;
	private int is_news_notify, member_count;

	public long getGroup_id() { return group_id; }
	public void setGroup_id(long group_id) { this.group_id = group_id; }
	public String getGroup_nick_name() { return group_nick_name; }
	public void setGroup_nick_name(String group_nick_name) { this.group_nick_name = group_nick_name; }
	public int getIs_news_notify() { return is_news_notify; }
	public void setIs_news_notify(int is_news_notify) { this.is_news_notify = is_news_notify; }
	public int getMember_count() { return member_count; }
	public void setMember_count(int member_count) { this.member_count = member_count; }
}
