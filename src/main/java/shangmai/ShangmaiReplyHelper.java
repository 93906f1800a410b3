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

import java.util.ArrayList;
import java.util.List;

import http.HttpListener;
import http.HttpRequest;
import http.RequestManager;

/** A group's binding details and its quick-reply phrases, from the server. */
public class ShangmaiReplyHelper implements HttpListener {
	private final DetailChangeListener listener;
	private final RecyclerView list;
	private final long groupId;
	private final String orgAlias;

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
		JSONObject o;
		final List<String> phrases = new ArrayList<String>();
		try {
			o = new JSONObject(((HttpResponse) request.getResponse()).getBody());
			JSONArray replies = o.optJSONArray("replies");
			for (int i = 0; replies != null && i < replies.length(); i++) {
				phrases.add(replies.getString(i));
			}
		} catch (JSONException e) {
			return;
		}
		String alias = o.optString("org_alias");
		listener.isBindSns(o.optInt("type"), o.optString("open_invite"), o.optString("open_check"),
				o.optString("entry_condition"), alias.isEmpty() ? orgAlias : alias, o.optString("alias_name"),
				o.optString("role"));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				TextView text = new TextView(parent.getContext());
				text.setGravity(Gravity.CENTER);
				text.setPadding(24, 0, 24, 0);
				text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				return new RecyclerView.ViewHolder(text) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				((TextView) holder.itemView).setText(phrases.get(position));
			}

			@Override
			public int getItemCount() {
				return phrases.size();
			}
		});
	}

	@Override
	public void onHttpError(HttpRequest request) {
	}
}
