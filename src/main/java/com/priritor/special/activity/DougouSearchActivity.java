/*
 * A search screen built in code, with a text field and a button above a list. Both the keyboard's
 * search action and the button run search. search sends the trimmed text as the keyword to the
 * video search endpoint, a reply fills the list through DougouSubFragment.showVideos, and an error
 * shows a toast.
 */
package com.priritor.special.activity;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priritor.special.fragment.DougouSubFragment;
import com.veldania.priritor.ui.ToastHelper;
import com.youyougou.R;

import http.HttpListener;
import http.HttpRequest;
import http.RequestManager;

public class DougouSearchActivity extends BaseAppCompat implements HttpListener {
	private EditText input;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Lets the root pad itself clear of the translucent status bar that BaseAppCompat may turn
		// on.
		root.setFitsSystemWindows(true);
		LinearLayout bar = new LinearLayout(this);
		input = new EditText(this);
		input.setId(R.id.search_input);
		input.setHint(R.string.search_hint);
		input.setSingleLine();
		input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		input.setOnEditorActionListener((v, actionId, event) -> {
			// Other editor actions return false, so the keyboard keeps its usual handling of them.
			if (actionId != EditorInfo.IME_ACTION_SEARCH) {
				return false;
			}
			search();
			return true;
		});
		bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(this);
		button.setId(R.id.search_button);
		button.setText(R.string.search);
		button.setOnClickListener(v -> search());
		bar.addView(button);
		root.addView(bar);
		list = new ListView(this);
		list.setId(R.id.search_list);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	private void search() {
		String words = input.getText().toString().trim();
		// Blank or all-space input shows a toast and sends no request.
		if (words.isEmpty()) {
			ToastHelper.showText(this, getString(R.string.search_empty));
			return;
		}
		// This activity is the listener, so the reply arrives in onHttpResponse or onHttpError.
		HttpRequest request = new HttpRequest("/video/search", this);
		request.addParam("keyword", words);
		RequestManager.getInstance().add(request);
	}

	@Override
	public void onHttpResponse(HttpRequest request) {
		DougouSubFragment.showVideos(list, request);
	}

	@Override
	public void onHttpError(HttpRequest request) {
		ToastHelper.showText(this, getString(R.string.search_failed));
	}
}
