/*
 * Holds a video category's id and title, which the pager reads for its tab titles.
 */
package com.priritor.special.models;

public class DougouSubTitleBar {
	private String id;
	private String title;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
