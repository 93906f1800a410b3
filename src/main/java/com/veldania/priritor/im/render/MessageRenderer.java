/*
 * Builds and rebinds the chat list's rows, and carries outgoing media messages to the server.
 * getView creates a row's views once, keeps them in a Holder set as the view's tag, and on every
 * call resets and refills them from a ChatMsgEntity. The send methods go through saveAndSend,
 * which stores the row with ImService to get its UUId. deliver then runs on the BackgroundExecutor
 * thread: it uploads local files, rewrites the message text with their urls and sends it. Status
 * changes reach the screen through the RefreshListener.
 */
package com.veldania.priritor.im.render;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldania.priritor.R;
import com.veldania.priritor.common.utils.JsonUtils;
import com.veldania.priritor.im.download.ImDownloader;
import com.veldania.priritor.im.module.MsgContent;
import com.veldania.priritor.im.services.ImService;
import com.veldania.priritor.module.ChatMsgEntity;
import com.veldania.priritor.module.ImageUrlInfo;
import com.veldania.priritor.net.HttpResponse;
import com.veldania.priritor.utils.BackgroundExecutor;
import com.veldania.priritor.utils.SettingsPrefs;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

import audiomode.AudioModeListener;
import http.HttpRequest;
import http.RequestManager;
import voice.VoicePlayer;

// Draws the chat's rows and sends the user's media messages: stored, shown, uploaded, then sent.
public class MessageRenderer {
	public interface RefreshListener {
		void refresh(ChatMsgEntity msgEntity);
	}

	private final Context context;
	private final long chatId;
	private final int chatType;
	private final ImDownloader downloader;
	/**
	 * When false, load shows only files already on the device and fetches nothing by url.
	 */
	private boolean autoDownload;
	/**
	 * Told of every status change; release sets it to null, and refresh then skips it, so work
	 * finishing later changes no screen.
	 */
	private RefreshListener refreshListener;

	public MessageRenderer(Context context, long chatId, int chatType) {
		this.context = context;
		this.chatId = chatId;
		this.chatType = chatType;
		downloader = new ImDownloader(context);
	}

	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void release() {
		VoicePlayer.getInstance().stop();
		refreshListener = null;
	}

	/**
	 * Views of one row, built once in getView and found again through the row view's tag when the
	 * list recycles it.
	 */
	private static class Holder {
		TextView time, unread, content, failed, whisper;
		ImageView avatar, image;
		LinearLayout row;
	}

	private TextView addText(LinearLayout parent, String text, int color) {
		TextView t = new TextView(context);
		t.setText(text);
		t.setTextColor(color);
		t.setGravity(Gravity.CENTER);
		parent.addView(t);
		return t;
	}

	public View getView(final ChatMsgEntity e, View convertView, ViewGroup parent) {
		Holder h = convertView == null ? null : (Holder) convertView.getTag();
		if (h == null) {
			h = new Holder();
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			h.time = addText(root, null, Color.GRAY);
			h.unread = addText(root, "以下为新消息", Color.BLUE);
			h.row = new LinearLayout(context);
			root.addView(h.row);
			int size = (int) (40 * context.getResources().getDisplayMetrics().density);
			h.avatar = new ImageView(context);
			h.avatar.setBackgroundColor(Color.LTGRAY);
			h.row.addView(h.avatar, new LinearLayout.LayoutParams(size, size));
			h.content = addText(h.row, null, Color.BLACK);
			h.image = new ImageView(context);
			h.image.setAdjustViewBounds(true);
			h.image.setMaxWidth(size * 4);
			h.image.setMaxHeight(size * 4);
			h.row.addView(h.image);
			h.whisper = addText(h.row, null, Color.RED);
			h.failed = addText(h.row, "!", Color.RED);
			convertView = root;
			convertView.setTag(h);
		}
		// A whisper message that has run out is gone from the chat.
		convertView.setVisibility(e.isWhisperDelete() ? View.GONE : View.VISIBLE);
		h.time.setVisibility(e.isShowTime() ? View.VISIBLE : View.GONE);
		h.time.setText(DateFormat.format("MM-dd HH:mm", e.getDate()));
		h.unread.setVisibility(e.isShowUnreadLine() ? View.VISIBLE : View.GONE);
		h.row.setLayoutDirection(e.isComMsg() ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
		// Recycled views still hold the previous message's image and listeners, so each is reset
		// before the new message is bound.
		h.avatar.setImageDrawable(null);
		load(e.getIconUrl(), h.avatar);
		h.image.setImageDrawable(null);
		h.image.setVisibility(View.GONE);
		h.content.setOnClickListener(null);
		h.content.setOnLongClickListener(null);
		// Media messages keep their details as JSON in the text; null or non-JSON text gives an
		// empty object, so the optString calls below yield empty strings.
		JSONObject c = parse(e.getText());
		int type = e.getType();
		// Voice: tapping plays the url through the shared VoicePlayer, and a long press switches
		// between earpiece and speaker.
		if (type == 12 || type == 1210) {
			final String url = c.optString("url");
			h.content.setText("语音 " + c.optString("length") + "\"");
			h.content.setOnClickListener(v -> VoicePlayer.getInstance().play(url));
			h.content.setOnLongClickListener(v -> switchAudioMode());
		} else if (type == 15 || type == 1510 || type == 36) {
			h.content.setText(type == 36 ? "视频 " + c.optString("time") + "\"" : null);
			h.image.setVisibility(View.VISIBLE);
			String local = c.optString(type == 36 ? "localPhotoUrl" : "localPath");
			// Image and video rows prefer the local file while it still exists and fall back to
			// the uploaded url; a video shows its cover photo.
			load(new File(local).isFile() ? local : c.optString(type == 36 ? "ossPhotoUrl" : "url"), h.image);
		} else if (type == 27) {
			// Type 27 carries MsgContent JSON whose text is shown; a null result from Gson leaves
			// the row empty.
			MsgContent tip = JsonUtils.getGson().fromJson(e.getText(), MsgContent.class);
			h.content.setText(tip == null ? null : tip.getText());
		} else {
			h.content.setText(e.getText());
		}
		boolean counting = e.isSendWhisperType() && e.getWhisperTimestamp() > 0;
		h.whisper.setVisibility(counting ? View.VISIBLE : View.GONE);
		h.whisper.setText(e.getTimerLength() + "s");
		h.failed.setVisibility(e.status == 2 ? View.VISIBLE : View.GONE);
		// Tapping the failed mark sets status 3, shows it and delivers again without storing a new
		// row.
		h.failed.setOnClickListener(v -> {
			// Resend: the chat tracks it again as sending.
			e.status = 3;
			refresh(e);
			deliver(e);
		});
		return convertView;
	}

	private static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception ex) {
			return new JSONObject();
		}
	}

	private void load(String pathOrUrl, ImageView view) {
		// An empty path shows nothing; without autoDownload only an existing local file is passed
		// to the downloader.
		if (TextUtils.isEmpty(pathOrUrl) || (!autoDownload && !new File(pathOrUrl).isFile())) {
			return;
		}
		// The tag records what the view now wants, and the callback draws only if it still
		// matches, so a late download for a recycled view is dropped.
		view.setTag(pathOrUrl);
		downloader.download(pathOrUrl, file -> {
			if (file != null && pathOrUrl.equals(view.getTag())) {
				view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			}
		});
	}

	private boolean switchAudioMode() {
		// Flips the stored earpiece setting and tells a hosting AudioModeListener to show or hide
		// its title icon and a tip; returning true consumes the long press so no click follows.
		boolean earpiece = !SettingsPrefs.getBoolean("showIcon", false);
		SettingsPrefs.putBoolean("showIcon", earpiece);
		if (context instanceof AudioModeListener) {
			AudioModeListener listener = (AudioModeListener) context;
			if (earpiece) {
				listener.showTitleIcon();
			} else {
				listener.hideTitleIcon();
			}
			listener.showTipsText(earpiece ? R.string.audio_mode_earpiece : R.string.audio_mode_speaker);
		}
		return true;
	}

	private void refresh(ChatMsgEntity e) {
		if (refreshListener != null) {
			refreshListener.refresh(e);
		}
	}

	private void saveAndSend(ChatMsgEntity e) {
		// The stored row's uuid becomes UUId, which deliver and ImService.sendMessage use to find
		// the row; status 0 marks it sending.
		e.UUId = ImService.getInstance().saveOutgoingMessage(chatType, chatId, e.getType(), e.getText(), e.getRetry());
		e.status = 0;
		refresh(e);
		deliver(e);
	}

	public void sendVoice(ChatMsgEntity e, int length) {
		saveAndSend(e);
	}

	public void sendImage(ChatMsgEntity e, String localUrl, boolean isVertical, float width, float height) {
		saveAndSend(e);
	}

	public void sendVideo(ChatMsgEntity e, String localVideoUrl, String localPhotoUrl, String timeLength) {
		saveAndSend(e);
	}

	// Sends images that are already stored and shown, from index from on.
	public void sendImages(List<ImageUrlInfo> infos, int from) {
		// These entities skip saveAndSend, so each must already carry the UUId of a stored row; a
		// from equal to the size sends nothing.
		for (int i = from; i < infos.size(); i++) {
			deliver(infos.get(i).getChatMsgEntity());
		}
	}

	// Pairs of content keys: the local file, and where its uploaded url goes.
	private static String[] uploadKeys(int type) {
		// Voice uses the same key for both, so the local path in url is replaced in place by the
		// uploaded url; video uploads two files.
		if (type == 12 || type == 1210) {
			return new String[] { "url", "url" };
		} else if (type == 15 || type == 1510) {
			return new String[] { "localPath", "url" };
		} else if (type == 36) {
			return new String[] { "localVideoUrl", "ossVideoUrl", "localPhotoUrl", "ossPhotoUrl" };
		}
		return new String[0];
	}

	private void deliver(final ChatMsgEntity e) {
		BackgroundExecutor.getInstance().execute(() -> {
			try {
				JSONObject content = new JSONObject(e.getText());
				String[] keys = uploadKeys(e.getType());
				// Keys come in pairs, so i steps by 2: the file is read from keys[i] and its url
				// is written into keys[i + 1].
				for (int i = 0; i < keys.length; i += 2) {
					// A target already holding an http url was uploaded earlier, so a resend
					// uploads only what is still local.
					if (!content.optString(keys[i + 1]).startsWith("http")) {
						content.put(keys[i + 1], upload(new File(content.getString(keys[i])), e.UUId));
					}
				}
				e.setText(content.toString());
				ImService.getInstance().sendMessage(context, e.UUId, e.getText());
			} catch (Exception ex) {
				new Handler(Looper.getMainLooper()).post(() -> {
					e.setFailed();
					refresh(e);
				});
			}
		});
	}

	private static String upload(File file, String uuid) throws Exception {
		HttpRequest request = new HttpRequest("/upload", null);
		// The server name joins uuid and file name: uuid abc and photo.jpg give abc_photo.jpg.
		request.addParam("name", uuid + "_" + file.getName());
		request.setUploadFile(file);
		// A missing file and a failed request both throw, which deliver turns into a failed
		// message.
		if (!file.isFile() || !RequestManager.getInstance().execute(request)) {
			throw new java.io.IOException("upload failed: " + file);
		}
		// The body is JSON whose url field is the uploaded file's address; without that field
		// getString throws.
		return new JSONObject(((HttpResponse) request.getResponse()).getBody()).getString("url");
	}
}
