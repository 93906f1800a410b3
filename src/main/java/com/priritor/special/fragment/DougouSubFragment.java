/*
 * A video tab that requests the list for its category id when its view is created and shows the
 * returned titles in a plain list. showVideos is shared with the search screen.
 */
package com.priritor.special.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veldania.priritor.fragment.BaseTabFragment;
import com.veldania.priritor.net.HttpResponse;

import java.util.ArrayList;
import java.util.List;

import http.HttpRequest;
import http.RequestManager;

public class DougouSubFragment extends BaseTabFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		HttpRequest request = new HttpRequest("/video/list", this);
		// The fragment must be created with a cid argument, and a missing arguments bundle fails
		// here.
		request.addParam("cid", getArguments().getString("cid"));
		RequestManager.getInstance().add(request);
		return new ListView(getActivity());
	}

	@Override
	public void onHttpResponse(HttpRequest request) {
		// A reply that arrives after the view is gone is dropped.
		if (getView() != null) {
			showVideos((ListView) getView(), request);
		}
	}

	public static void showVideos(ListView list, HttpRequest request) {
		List<String> titles = new ArrayList<String>();
		// The body must be a JSON array of objects that each hold a title string.
		for (JsonElement video : JsonParser.parseString(((HttpResponse) request.getResponse()).getBody()).getAsJsonArray()) {
			titles.add(video.getAsJsonObject().get("title").getAsString());
		}
		list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1, titles));
	}
}
