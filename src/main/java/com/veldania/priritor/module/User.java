/*
 * Pairs a user id with an image string; userId boxes the long into a Long.
 */
package com.veldania.priritor.module;

public class User {
	private long id;
	private String image;

	public User(long id, String image) {
		this.id = id;
		this.image = image;
	}

	public Long userId() {
		return id;
	}

	public String image() {
		return image;
	}
}
