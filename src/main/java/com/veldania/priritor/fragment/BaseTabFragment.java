/*
 * Base tab fragment that is an HTTP listener with empty handlers and an empty onShow hook, so
 * subclasses override only what they need.
 */
package com.veldania.priritor.fragment;

import android.support.v4.app.Fragment;

import com.veldania.priritor.ui.LoadingView;

import http.HttpListener;
import http.HttpRequest;

public class BaseTabFragment extends Fragment implements HttpListener {
	protected LoadingView loadingView;

	@Override
	public void onHttpResponse(HttpRequest request) {
	}

	@Override
	public void onHttpError(HttpRequest request) {
	}

	public void onShow() {
	}
}
