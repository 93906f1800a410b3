/*
 * Shows a group's nickname, a bound or unbound line chosen by bind_sns_type being 1, labelled
 * detail lines passed in the intent, and a switch for the group's notify flag. The group is looked
 * up through ImService by the group_id extra, and the screen closes at once if the group is
 * unknown.
 */
package com.veldania.priritor.im.ac;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tuita.sdk.im.db.module.Group;
import com.veldania.priritor.bases.BaseActivity;
import com.veldania.priritor.im.services.ImService;
import com.veldania.priritor.im.util.DetailChangeListener;

public class NewGroupDetailsActivity extends BaseActivity {
	public static final String KEY_GROUP_ID = "group_id", KEY_BIND_SNS_TYPE = "bind_sns_type", KEY_DETAILS = "details";
	private static final String[] LABELS = {"开放邀请", "入群审核", "入群条件", "所属组织", "群内称呼", "我的角色"};
	/**
	 * Static, so another screen can set it before opening this one. When set, it is called on
	 * every switch change.
	 */
	public static DetailChangeListener mDetailChangeListener;
	private LinearLayout root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final long groupId = getIntent().getLongExtra(KEY_GROUP_ID, 0);
		Group group = ImService.getInstance().getGroup(groupId);
		if (group == null) {
			finish();
			return;
		}
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(32, 32, 32, 32);
		addText(group.getGroup_nick_name()).setTextSize(20);
		addText(getIntent().getIntExtra(KEY_BIND_SNS_TYPE, 0) == 1 ? "已绑定商脉" : "未绑定商脉");
		String[] details = getIntent().getStringArrayExtra(KEY_DETAILS);
		// When details are given, they match LABELS by index and need at least six entries. Empty
		// entries are skipped.
		for (int i = 0; details != null && i < LABELS.length; i++) {
			if (!TextUtils.isEmpty(details[i])) {
				addText(LABELS[i] + "：" + details[i]);
			}
		}
		Switch mute = new Switch(this);
		mute.setText("消息免打扰");
		// Shows as checked when is_news_notify is 1, and a toggle stores 1 or 0 to match.
		mute.setChecked(group.getIs_news_notify() == 1);
		mute.setOnCheckedChangeListener((button, muted) -> {
			ImService.getInstance().setGroupNotify(groupId, muted ? 1 : 0);
			if (mDetailChangeListener != null) {
				mDetailChangeListener.msgNotifyChange(muted);
			}
		});
		root.addView(mute);
		setContentView(root);
	}

	private TextView addText(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		root.addView(view);
		return view;
	}
}
