/*
 * Holds a member's image field as parsed from the JSON.
 */
package com.veldania.priritor.im.module;

// A group member as a group message carries it (its by2 JSON).
public class GroupMember {
	private String user_image;

	public String getUserImage() {
		return user_image;
	}
}
