/*
 * Feeds a chat list from a caller-owned list of message entities and hands each row's view to a
 * MessageRenderer. The list is read live, so changes show once the adapter is notified, and each
 * row's position serves as its item id.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldania.priritor.im.render.MessageRenderer;
import com.veldania.priritor.module.ChatMsgEntity;

import java.util.List;

import voice.VoicePlayer;

public class ChatMessageAdapter extends BaseAdapter {
	private final List<ChatMsgEntity> messages;
	/**
	 * Null until setRenderer is called, and getView needs it before the list first draws a row.
	 */
	private MessageRenderer renderer;

	public ChatMessageAdapter(Context context, List<ChatMsgEntity> messages) {
		this.messages = messages;
	}

	public void setRenderer(MessageRenderer renderer) {
		this.renderer = renderer;
	}

	// True while a voice message plays.
	public boolean isBusy() {
		// Reads the shared VoicePlayer, so any voice playing anywhere counts.
		return VoicePlayer.getInstance().isPlaying();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public ChatMsgEntity getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return renderer.getView(messages.get(position), convertView, parent);
	}
}
