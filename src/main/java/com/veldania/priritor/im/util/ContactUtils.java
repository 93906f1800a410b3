/*
 * Picks the name shown for a contact; a null or empty remark counts as none.
 */
package com.veldania.priritor.im.util;

import android.text.TextUtils;

import com.tuita.sdk.im.db.module.Contact;

public class ContactUtils {
	// The remark name the user gave the contact, else its nick name.
	public static String getDisplayName(Contact contact) {
		return TextUtils.isEmpty(contact.getRemark_name()) ? contact.getNick_name() : contact.getRemark_name();
	}
}
