package com.tuita.sdk.im.db.module;

// Stand-in for the IM SDK's contact model.
public class Contact {
	private String nick_name, remark_name, avatar;
	private int is_news_notify;

	public String getNick_name() { return nick_name; }
	public String getRemark_name() { return remark_name; }
	public String getAvatar() { return avatar; }
	public int getIs_news_notify() { return is_news_notify; }
}
