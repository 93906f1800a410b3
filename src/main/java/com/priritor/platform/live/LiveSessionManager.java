package com.priritor.platform.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import livesdk.LiveVideoService;

/** The live room beside the chat: which room, whether it streams, and polling that re-joins it. */
public class LiveSessionManager {
	public static boolean roomEntering;
	private static LiveSessionManager instance;
	private static LiveViewCallback view;
	private final Context app;
	private final LiveVideoService service = new LiveVideoService();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int roomId;
	private boolean streaming, playbackReady, polling;
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (!polling || streaming || roomId == 0) {
				polling = false;
				return;
			}
			if (!roomEntering) {
				join();
			}
			handler.postDelayed(this, 1000);
		}
	};

	private LiveSessionManager(Context app) {
		this.app = app;
	}

	public static LiveSessionManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// a new Application (each Robolectric test has one) gets a fresh manager
		if (instance == null || instance.app != app) {
			if (instance != null) {
				releaseLive();
			}
			instance = new LiveSessionManager(app);
			roomEntering = false;
		}
		return instance;
	}

	public static LiveSessionManager getReadyInstance() {
		return instance;
	}

	public static void enterRoom(int room) {
		if (instance == null) {
			return;
		}
		instance.roomId = room;
		com.veldania.priritor.im.ac.AnXunIMChatActivity.lastEnterRoomTime = System.currentTimeMillis();
		instance.join();
	}

	public static int getCurrentRoomId() {
		return instance == null ? 0 : instance.roomId;
	}

	/** Pauses the stream while the microphone or camera is needed elsewhere; the room is kept. */
	public static void resetRoom() {
		if (instance != null) {
			instance.pause();
		}
	}

	public static void suspendLive() {
		resetRoom();
	}

	public static void refreshLive() {
		if (instance != null && instance.roomId != 0) {
			instance.join();
		}
	}

	public static void releaseLive() {
		if (instance == null) {
			return;
		}
		instance.pause();
		instance.service.leave();
		instance.roomId = 0;
		instance.playbackReady = false;
		roomEntering = false;
	}

	public static void startPolling() {
		if (instance != null && !instance.polling) {
			instance.polling = true;
			instance.handler.post(instance.poll);
		}
	}

	public static boolean isStreaming() {
		return instance != null && instance.streaming;
	}

	public static boolean isPlaybackReady() {
		return instance != null && instance.playbackReady;
	}

	public static boolean isCameraOn() {
		return instance != null && instance.service.isCameraOn();
	}

	public static void attachView(LiveViewCallback callback) {
		view = callback;
	}

	public static void showOverlayPermissionDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("开启悬浮窗权限")
				.setMessage("直播悬浮窗需要“显示在其他应用上层”的权限，请在设置中开启。")
				.setPositiveButton("去设置", (dialog, which) -> activity.startActivity(new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()))))
				.setNegativeButton("取消", null).show();
	}

	private void join() {
		roomEntering = true;
		setStreaming(false);
		service.join(roomId, room -> {
			roomEntering = false;
			playbackReady = true;
			setStreaming(true);
		});
	}

	private void pause() {
		service.pause();
		polling = false;
		handler.removeCallbacks(poll);
		setStreaming(false);
	}

	private void setStreaming(boolean on) {
		if (streaming != on) {
			streaming = on;
			if (view != null) {
				view.showChangeToLocalButton(on);
			}
		}
	}
}
