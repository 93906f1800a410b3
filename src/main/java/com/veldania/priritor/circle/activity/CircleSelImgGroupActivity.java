/*
 * An image picker that lists JPEG and PNG files under the public Pictures and DCIM folders and
 * lets the user check several. It returns the checked full paths as the imgseldata list with
 * result code 512. The caller passes how many images it already holds as piclen, and a check is
 * refused when that count plus the checked ones would exceed nine.
 */
package com.veldania.priritor.circle.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldania.priritor.bases.BaseActivity;
import com.veldania.priritor.ui.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class CircleSelImgGroupActivity extends BaseActivity {
	/**
	 * Full paths in the same order as the adapter's file names, so one list position indexes both.
	 */
	private final ArrayList<String> paths = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionCheck2(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE });
		int chosenBefore = getIntent().getIntExtra("piclen", 0);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// For example, with piclen 7, checking a third image gives 7 + 3 = 10, so that check
			// is undone.
			if (listView.isItemChecked(position) && chosenBefore + listView.getCheckedItemCount() > 9) {
				listView.setItemChecked(position, false);
				ToastHelper.showText(this, "最多只能选择9张图片");
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1));
		Button confirm = new Button(this);
		confirm.setText("确定");
		confirm.setOnClickListener(v -> {
			ArrayList<String> chosen = new ArrayList<String>();
			for (int i = 0; i < paths.size(); i++) {
				if (listView.isItemChecked(i)) {
					chosen.add(paths.get(i));
				}
			}
			setResult(512, new Intent().putStringArrayListExtra("imgseldata", chosen));
			finish();
		});
		root.addView(confirm);
		setContentView(root);
		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
	}

	private void scan(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null for a missing or unreadable folder, which is then treated as
		// empty.
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				scan(f);
			} else if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png)")) {
				paths.add(f.getAbsolutePath());
				adapter.add(f.getName());
			}
		}
	}
}
