package com.veldania.priritor.im.ac;

import static com.youyougou.R.id.*;
import static com.youyougou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.priritor.image.helper.BitmapCompressor;
import com.veldania.priritor.utils.BackgroundExecutor;
import com.veldania.priritor.utils.MediaUtils;
import com.youyougou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {
	ActivityController<AnXunIMChatActivity> controller = open();
	AnXunIMChatActivity chat = controller.get();
	View record = chat.findViewById(btn_anxun_voice_record);
	String dir = chat.getFilesDir() + "/";

	static ActivityController<AnXunIMChatActivity> open() {
		StubServer.start();
		group(1, "g", 0);
		return openChat(1);
	}

	// A tap past the double-tap guard, which goes by real time.
	void tap(int button) throws InterruptedException {
		Thread.sleep(1000);
		chat.findViewById(button).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void idle(int ms) {
		shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String jpeg(String path) throws IOException {
		BitmapCompressor.compress(Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565), new File(path), 90);
		return path;
	}

	// The screen the chat started answers; the chat has come back to the front.
	void answer(String screen, int resultCode, Intent data) {
		Intent started = shadowOf(chat).getNextStartedActivity();
		assertTrue(started.toString().contains(screen));
		controller.pause().resume();
		shadowOf(chat).receiveResult(started, resultCode, data);
	}

	// Holds the record button, speaks into the new voice file, and lets go.
	void speak() throws IOException {
		touch(record, 1, 1);
		jpeg(new File(dir + "voice").listFiles()[0].getPath());
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	// Each row as type/status/uploaded urls.
	void assertRows(String... expected) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < rows(chat).size(); i++) {
			rows.add(entity(chat, i).getType() + "/" + entity(chat, i).status + "/" + (String.valueOf(rows(chat).get(i)).split("http").length - 1));
		}
		assertEquals(Arrays.asList(expected), rows);
	}

	@Test
	public void holdToTalkSendsVoice() throws Exception {
		speak();
		assertEquals(0, entity(chat, 0).status);
		flush();
		assertRows("12/1/1");
		assertNotEquals(0, entity(chat, 0).getSessionOrd());
		touch(record, 1, 1, 1, 1);
		assertEquals("录音失败", toast());
		assertRows("12/1/1");
	}

	@Test
	public void pickedPhotosShowThenSend() throws Exception {
		tap(btn_anxun_im_photo);
		CompletableFuture<Object> held = new CompletableFuture<Object>();
		BackgroundExecutor.getInstance().execute(held::join);
		answer("CircleSelImgGroupActivity", 512, new Intent().putStringArrayListExtra("imgseldata",
				new ArrayList<String>(Arrays.asList(jpeg(dir + "a"), jpeg(dir + "b"), "/missing"))));
		waitFor(() -> rows(chat).size() == 2);
		assertRows("15/0/0", "15/0/0");
		held.complete(null);
		flush();
		assertRows("15/1/1", "15/1/1");
		assertEquals("无法选择此图片", toast());
	}

	@Test
	public void cameraPhotoIsSent() throws Exception {
		tap(btn_anxun_im_camera);
		assertEquals(chat.getString(R.string.dont_have_camera_app), toast());
		shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResolveInfo());
		tap(btn_anxun_im_camera);
		jpeg(MediaUtils.getPath(shadowOf(chat).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT), chat));
		answer(MediaStore.ACTION_IMAGE_CAPTURE, -1, null);
		flush();
		assertRows("15/1/1");
	}

	@Test
	public void recordedVideoIsSentWithUploadedUrls() throws Exception {
		tap(btn_anxun_im_video_record);
		idle(499);
		assertNull(shadowOf(chat).peekNextStartedActivity());
		idle(1);
		answer("CameraActivity", -1, new Intent().putExtra("local_video_path", jpeg(dir + "v"))
				.putExtra("local_photo_path", jpeg(dir + "p")).putExtra("video_sum_time", "3"));
		flush();
		assertRows("36/1/2");
	}

	@Test
	public void sendWithoutNetworkFailsAndResendsOnTap() throws Exception {
		ShadowNetworkInfo network = shadowOf(chat.getSystemService(ConnectivityManager.class).getActiveNetworkInfo());
		network.setConnectionStatus(false);
		speak();
		flush();
		idle(2999);
		assertRows("12/0/1");
		idle(1);
		assertRows("12/2/1");
		network.setConnectionStatus(true);
		ArrayList<View> failedMark = new ArrayList<View>();
		list(chat).findViewsWithText(failedMark, "!", View.FIND_VIEWS_WITH_TEXT);
		failedMark.get(0).performClick();
		flush();
		assertRows("12/1/1");
	}

	@Test
	public void whisperCountsDownAndLeaves() throws Exception {
		chat.whisperMode = true;
		speak();
		flush();
		assertEquals(10, entity(chat, 0).getTimerLength());
		insert("message", "myid", ME, "chat_id", 1, "chat_type", 1, "content_type", 1210, "retry", "u",
				"whisper_time", System.currentTimeMillis() - 20000);
		chat.finish();
		chat = openChat(1).get();
		// run out while away: dropped on reopening
		assertTrue(entity(chat, 1).isWhisperDelete());
		idle(12000);
		assertRows("1210/0/0");
		chat = openChat(1).get();
		assertRows();
	}

	@Test
	public void doubleTapsAndTapsWhileRecordingDoNothing() throws Exception {
		tap(btn_anxun_im_photo);
		chat.findViewById(btn_anxun_im_photo).performClick();
		assertNotNull(shadowOf(chat).getNextStartedActivity());
		assertNull(shadowOf(chat).getNextStartedActivity());
		touch(record, 1, 1);
		tap(btn_anxun_im_camera);
		assertEquals("正在录制语音，请稍后...", toast());
	}
}
