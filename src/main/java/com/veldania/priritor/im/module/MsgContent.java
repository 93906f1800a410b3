/*
 * Holds a tip's text and jump type, and only the text can be read back.
 */
package com.veldania.priritor.im.module;

// The content of a tip message (type 27).
public class MsgContent {
	private String text;
	private String jumpType;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setJumpType(String jumpType) {
		this.jumpType = jumpType;
	}
}
