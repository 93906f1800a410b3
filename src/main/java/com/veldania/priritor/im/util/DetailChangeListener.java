/*
 * Callbacks for detail changes: a mute flag, and a bind type with six text settings.
 */
package com.veldania.priritor.im.util;

public interface DetailChangeListener {
	void msgNotifyChange(boolean muted);

	void isBindSns(int type, String openInvite, String openCheck, String entryCondition, String orgAlias,
			String aliasName, String role);
}
