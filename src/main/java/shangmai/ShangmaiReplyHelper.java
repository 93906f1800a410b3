/*
 * Loads a group's detail from /group/detail, passes its binding fields to a DetailChangeListener
 * and lists its reply phrases. load sends the request; onHttpResponse, posted to the main thread
 * by RequestManager, parses the body, calls the listener, keeps the replies array and attaches
 * itself as the list's adapter, so the list shows nothing until a parsable answer arrives.
 */
package shangmai;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldania.priritor.im.util.DetailChangeListener;
import com.veldania.priritor.net.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.HttpListener;
import http.HttpRequest;
import http.RequestManager;

// A group's binding details from the server, and the adapter of its quick-reply phrases.
public class ShangmaiReplyHelper extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HttpListener {
	private final DetailChangeListener listener;
	private final RecyclerView list;
	private final long groupId;
	private final String orgAlias;
	/**
	 * Starts empty, so getItemCount is 0 before any answer.
	 */
	private JSONArray phrases = new JSONArray();

	public ShangmaiReplyHelper(Context context, DetailChangeListener listener, RecyclerView list, long groupId,
			boolean fromBusinessPage, String orgAlias) {
		this.listener = listener;
		this.list = list;
		this.groupId = groupId;
		this.orgAlias = orgAlias;
	}

	public void load() {
		HttpRequest request = new HttpRequest("/group/detail", this);
		request.addParam("group_id", String.valueOf(groupId));
		RequestManager.getInstance().add(request);
	}

	@Override
	public void onHttpResponse(HttpRequest request) {
		JSONObject detail;
		try {
			detail = new JSONObject(((HttpResponse) request.getResponse()).getBody());
		} catch (JSONException e) {
			// A body that is not a JSON object is dropped: no listener call and no adapter.
			return;
		}
		// optString gives "" for a missing key, so a missing or empty org_alias falls back to the
		// constructor's alias, e.g. "abc".
		String alias = detail.optString("org_alias");
		listener.isBindSns(detail.optInt("type"), detail.optString("open_invite"), detail.optString("open_check"),
				detail.optString("entry_condition"), alias.isEmpty() ? orgAlias : alias, detail.optString("alias_name"),
				detail.optString("role"));
		JSONArray replies = detail.optJSONArray("replies");
		if (replies != null) {
			// A missing replies array keeps the earlier phrases rather than clearing them.
			phrases = replies;
		}
		// Setting the adapter again on a later answer rebinds the list with the new phrases.
		list.setAdapter(this);
	}

	@Override
	public void onHttpError(HttpRequest request) {
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView text = new TextView(parent.getContext());
		text.setGravity(Gravity.CENTER);
		text.setPadding(24, 0, 24, 0);
		// Each item is as wide as its text and as tall as the list.
		text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return new RecyclerView.ViewHolder(text) {
		};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((TextView) holder.itemView).setText(phrases.optString(position));
	}

	@Override
	public int getItemCount() {
		return phrases.length();
	}
}
