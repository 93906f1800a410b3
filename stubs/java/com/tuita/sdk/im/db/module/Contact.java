package com.tuita.sdk.im.db.module;

/** Stand-in for the IM SDK's contact model. */
public class Contact {
	private long contact_id;
	private String nick_name, remark_name, avatar;
	private int is_news_notify;

	public long getContact_id() { return contact_id; }
	public void setContact_id(long contact_id) { this.contact_id = contact_id; }
	public String getNick_name() { return nick_name; }
	public void setNick_name(String nick_name) { this.nick_name = nick_name; }
	public String getRemark_name() { return remark_name; }
	public void setRemark_name(String remark_name) { this.remark_name = remark_name; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public int getIs_news_notify() { return is_news_notify; }
	public void setIs_news_notify(int is_news_notify) { this.is_news_notify = is_news_notify; }
}
