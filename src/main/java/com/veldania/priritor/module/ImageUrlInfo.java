/*
 * Carries one picked image for sending: its file path, orientation, minimum display size and the
 * ChatMsgEntity made for it, which MessageRenderer.sendImages delivers from a list of these.
 */
package com.veldania.priritor.module;

public class ImageUrlInfo {
	private String pic_file_path;
	private boolean vertical;
	private float minWidth, minHeight;
	private ChatMsgEntity chatMsgEntity;

	public String getPic_file_path() { return pic_file_path; }
	public void setPic_file_path(String pic_file_path) { this.pic_file_path = pic_file_path; }
	public boolean isVertical() { return vertical; }
	public void setVertical(boolean vertical) { this.vertical = vertical; }
	public float getMinWidth() { return minWidth; }
	public void setMinWidth(float minWidth) { this.minWidth = minWidth; }
	public float getMinHeight() { return minHeight; }
	public void setMinHeight(float minHeight) { this.minHeight = minHeight; }
	public ChatMsgEntity getChatMsgEntity() { return chatMsgEntity; }
	public void setChatMsgEntity(ChatMsgEntity chatMsgEntity) { this.chatMsgEntity = chatMsgEntity; }
}
