/*
 * Opens the group details screen with the group id, a bind type and six strings packed into one
 * array in a fixed order, which the receiving activity reads by index; closeChat finishes the
 * given activity.
 */
package com.veldania.priritor.im.util;

import android.app.Activity;
import android.content.Intent;

import com.tuita.sdk.im.db.module.Group;
import com.veldania.priritor.im.ac.NewGroupDetailsActivity;

public class ImJumpUtils {
	public static void openGroupDetails(Activity activity, Group group, int bindSnsType, String openInvite,
			String openCheck, String entryCondition, String orgAlias, String aliasName, String role) {
		activity.startActivity(new Intent(activity, NewGroupDetailsActivity.class)
				.putExtra(NewGroupDetailsActivity.KEY_GROUP_ID, group.getGroup_id())
				.putExtra(NewGroupDetailsActivity.KEY_BIND_SNS_TYPE, bindSnsType)
				.putExtra(NewGroupDetailsActivity.KEY_DETAILS,
						new String[] {openInvite, openCheck, entryCondition, orgAlias, aliasName, role}));
	}

	public static void closeChat(Activity activity) {
		activity.finish();
	}
}
