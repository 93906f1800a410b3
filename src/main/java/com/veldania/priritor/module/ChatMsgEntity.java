/*
 * Holds one chat message for display and sending, built either empty and filled by setters or from
 * a stored MessageHistory row. MessageRenderer changes the public UUId and status in place as the
 * message is stored, sent, fails or is resent. retry is random by default, is kept from the stored
 * row when present, and is the key ImService uses for whisper updates and deletes.
 */
package com.veldania.priritor.module;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.tuita.sdk.im.db.module.MessageHistory;
import com.tuita.sdk.im.db.module.ServiceMessage;
import com.veldania.priritor.im.module.GroupMember;

import java.util.UUID;

// One row of the chat list. status: 0 sending, 1 sent, 2 failed, 3 resend asked.
public class ChatMsgEntity {
	/**
	 * userId is the row's myid, compared with the sender in isComMsg.
	 */
	public long userId, chatId;
	public String UUId;
	public int status;
	private long id, date, sessionOrd, sendId, whisperTimestamp, timerLength;
	private int type, chatType, voiceLength;
	private String text, url, iconUrl, tempText, by2;
	private String retry = UUID.randomUUID().toString();
	private boolean showTime, showUnreadLine, whisperDelete;
	private float minWidth, minHeight;
	private ServiceMessage serviceMessage;

	public ChatMsgEntity() {
	}

	public ChatMsgEntity(MessageHistory m) {
		id = m.getId();
		userId = m.getMyid();
		chatId = m.getChat_id();
		chatType = m.getChat_type();
		sendId = m.getSender();
		text = m.getContent();
		type = m.getContent_type();
		date = m.getDate();
		sessionOrd = m.getSession_order();
		UUId = m.getUuid();
		status = m.getStatus();
		by2 = m.getBy2();
		if (m.getRetry() != null) {
			retry = m.getRetry();
		}
		whisperTimestamp = m.getWhisper_time();
		// A countdown that started before a reload goes on from where it is now.
		if (whisperTimestamp > 0) {
			// Seconds left are 30 for type 1510, else 10, minus the whole seconds since the start:
			// a 1510 started 12 s ago gives 18.
			timerLength = (type == 1510 ? 30 : 10) - (System.currentTimeMillis() - whisperTimestamp) / 1000;
		}
	}

	public boolean isComMsg() {
		// True for messages from others; MessageRenderer lays these out left to right and the
		// user's own right to left.
		return sendId != userId;
	}

	public boolean isSendWhisperType() {
		// MessageRenderer draws 1210 like voice type 12 and 1510 like image type 15, adding the
		// countdown.
		return type == 1210 || type == 1510;
	}

	public String getUserImage() {
		// by2 holds a GroupMember as JSON; with no by2 there is no image.
		if (TextUtils.isEmpty(by2)) {
			return null;
		}
		return new Gson().fromJson(by2, GroupMember.class).getUserImage();
	}

	/**
	 * setFailed is what deliver calls on any error.
	 */
	public void setFailed() { status = 2; }
	public void setSuccess() { status = 1; }
	public long getId() { return id; }
	public long getDate() { return date; }
	public void setDate(long date) { this.date = date; }
	public long getSessionOrd() { return sessionOrd; }
	public void setSessionOrd(long sessionOrd) { this.sessionOrd = sessionOrd; }
	public void setSendId(long sendId) { this.sendId = sendId; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public void setChatType(int chatType) { this.chatType = chatType; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public void setUrl(String url) { this.url = url; }
	public void setVoiceLength(int voiceLength) { this.voiceLength = voiceLength; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
	public void setTempText(String tempText) { this.tempText = tempText; }
	public String getRetry() { return retry; }
	public boolean isShowTime() { return showTime; }
	public void setShowTime(boolean showTime) { this.showTime = showTime; }
	public boolean isShowUnreadLine() { return showUnreadLine; }
	public void setShowUnreadLine(boolean showUnreadLine) { this.showUnreadLine = showUnreadLine; }
	public long getWhisperTimestamp() { return whisperTimestamp; }
	public void setWhisperTimestamp(long whisperTimestamp) { this.whisperTimestamp = whisperTimestamp; }
	public long getTimerLength() { return timerLength; }
	public void setTimerLength(long timerLength) { this.timerLength = timerLength; }
	public boolean isWhisperDelete() { return whisperDelete; }
	public void setWhisperDelete(boolean whisperDelete) { this.whisperDelete = whisperDelete; }
	public void setMinWidth(float minWidth) { this.minWidth = minWidth; }
	public void setMinHeight(float minHeight) { this.minHeight = minHeight; }
	public void setServiceMessage(ServiceMessage serviceMessage) { this.serviceMessage = serviceMessage; }
}
