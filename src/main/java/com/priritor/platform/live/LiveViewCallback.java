/*
 * Lets the live session tell a view when to show its change-to-local button.
 */
package com.priritor.platform.live;

public interface LiveViewCallback {
	void showChangeToLocalButton(boolean show);
}
