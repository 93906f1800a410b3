/*
 * Keeps one live-video room session for the whole process in static state. enterRoom stores a room
 * and joins it, and the join callback marks playback ready and streaming. While a room is set but
 * not streaming, a one-second main-thread poll joins again. resetRoom and suspendLive pause
 * without leaving the room, releaseLive leaves it and clears everything, and an attached
 * LiveViewCallback hears only real changes of the streaming flag.
 */
package com.priritor.platform.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.veldania.priritor.im.ac.AnXunIMChatActivity;

import livesdk.LiveVideoService;

// The state is static; the instance marks the Application that set it up.
public class LiveSessionManager {
	/**
	 * True while a join is in flight, which makes pollRoom skip starting another join.
	 */
	public static boolean roomEntering;
	private static final LiveVideoService service = new LiveVideoService();
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single shared Runnable, so one removeCallbacks call cancels every pending poll.
	 */
	private static final Runnable poll = LiveSessionManager::pollRoom;
	private static LiveSessionManager instance;
	private static LiveViewCallback view;
	private static int roomId;
	/**
	 * playbackReady stays true through a pause and is cleared only by releaseLive.
	 */
	private static boolean streaming, playbackReady;
	private final Context app;

	private LiveSessionManager(Context app) {
		this.app = app;
	}

	public static LiveSessionManager getInstance(Context context) {
		// a new Application (each Robolectric test has one) starts afresh
		if (instance == null || instance.app != context.getApplicationContext()) {
			// Releasing first drops the room and any pending polls left by the previous
			// Application.
			releaseLive();
			instance = new LiveSessionManager(context.getApplicationContext());
		}
		return instance;
	}

	public static LiveSessionManager getReadyInstance() {
		return instance;
	}

	public static void enterRoom(int room) {
		roomId = room;
		AnXunIMChatActivity.lastEnterRoomTime = System.currentTimeMillis();
		join();
	}

	public static int getCurrentRoomId() {
		return roomId;
	}

	// Only pauses the stream: the room is kept.
	public static void resetRoom() {
		service.pause();
		handler.removeCallbacks(poll);
		setStreaming(false);
	}

	public static void suspendLive() {
		resetRoom();
	}

	public static void refreshLive() {
		// A room id of 0 means no room, so nothing is joined.
		if (roomId != 0) {
			join();
		}
	}

	public static void releaseLive() {
		resetRoom();
		service.leave();
		roomId = 0;
		playbackReady = false;
		roomEntering = false;
	}

	public static void startPolling() {
		handler.removeCallbacks(poll);
		handler.post(poll);
	}

	public static boolean isStreaming() {
		return streaming;
	}

	public static boolean isPlaybackReady() {
		return playbackReady;
	}

	public static boolean isCameraOn() {
		return service.isCameraOn();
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

	private static void pollRoom() {
		// The poll stops rescheduling itself once streaming starts or the room is cleared, and
		// startPolling restarts it.
		if (!streaming && roomId != 0) {
			if (!roomEntering) {
				join();
			}
			handler.postDelayed(poll, 1000);
		}
	}

	private static void join() {
		roomEntering = true;
		// The view is told false until the service calls back.
		setStreaming(false);
		service.join(roomId, room -> {
			roomEntering = false;
			playbackReady = true;
			setStreaming(true);
		});
	}

	private static void setStreaming(boolean on) {
		// Only a real change reaches the view, so repeated calls with the same value send nothing.
		if (streaming != on) {
			streaming = on;
			if (view != null) {
				view.showChangeToLocalButton(on);
			}
		}
	}
}
