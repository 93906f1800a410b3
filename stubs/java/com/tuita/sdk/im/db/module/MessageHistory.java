package com.tuita.sdk.im.db.module;

// Stand-in for the IM SDK's message model: one stored or broadcast chat message.
public class MessageHistory {
	private long id, myid, chat_id, sender, date, session_order, fileMsgId, whisper_time;
	private int chat_type, content_type, status;
	private String action, content, uuid, by1, by2, by3, by4, contentforat, pushFrom, retry;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getMyid() { return myid; }
	public void setMyid(long myid) { this.myid = myid; }
	public long getChat_id() { return chat_id; }
	public void setChat_id(long chat_id) { this.chat_id = chat_id; }
	public int getChat_type() { return chat_type; }
	public void setChat_type(int chat_type) { this.chat_type = chat_type; }
	public long getSender() { return sender; }
	public void setSender(long sender) { this.sender = sender; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public int getContent_type() { return content_type; }
	public void setContent_type(int content_type) { this.content_type = content_type; }
	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public long getSession_order() { return session_order; }
	public void setSession_order(long session_order) { this.session_order = session_order; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getBy1() { return by1; }
	public void setBy1(String by1) { this.by1 = by1; }
	public String getBy2() { return by2; }
	public void setBy2(String by2) { this.by2 = by2; }
	public void setBy3(String by3) { this.by3 = by3; }
	public void setBy4(String by4) { this.by4 = by4; }
	public void setContentforat(String contentforat) { this.contentforat = contentforat; }
	public void setFileMsgId(long fileMsgId) { this.fileMsgId = fileMsgId; }
	public void setPushFrom(String pushFrom) { this.pushFrom = pushFrom; }
	public String getRetry() { return retry; }
	public long getWhisper_time() { return whisper_time; }
}
