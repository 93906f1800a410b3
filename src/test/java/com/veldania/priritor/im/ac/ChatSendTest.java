package com.veldania.priritor.im.ac;

import static android.graphics.Bitmap.*;
import static android.provider.MediaStore.*;
import static com.youyougou.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import com.veldania.priritor.utils.*;
import com.youyougou.R;
import java.io.*;
import java.util.*;
import org.junit.*;

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class ChatSendTest {
	{ startServer(); group(1, "g", 0); }
	org.robolectric.android.controller.ActivityController<AnXunIMChatActivity> a = openChat(1);
	AnXunIMChatActivity c = a.get();
	View r = c.findViewById(R.id.btn_anxun_voice_record);
	String d = c.getFilesDir() + "/";
	// isFastDoubleClick uses real time
	void tap(int id) throws Exception { Thread.sleep(1000); c.findViewById(id).performClick(); }
	Intent next() { return shadowOf(c).getNextStartedActivity(); }
	void idle(int ms) { shadowOf(c.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }
	void toast(String s) { assertEquals(s, org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
	String jpeg(String p) throws IOException {
		com.priritor.image.helper.BitmapCompressor.compress(createBitmap(4, 3, Config.RGB_565), new File(p), 90); return p;
	}
	void back(String s, int code, Intent data) {
		var i = next(); assertTrue((i + "").contains(s));
		a.pause().resume(); shadowOf(c).receiveResult(i, code, data);
	}
	void say() throws IOException {
		touch(r, 1, 1); jpeg(new File(d, "voice").listFiles()[0] + "");
		r.dispatchTouchEvent(MotionEvent.obtain(0, 0, 1, 1, 1, 0));
	}
	void is(String e) {
		var s = "";
		for (var i = 0; i < rows(c).size(); i++)
			s += " " + entity(c, i).getType() + "/" + entity(c, i).status + "/" + ((rows(c).get(i) + "").split("http").length - 1);
		assertEquals(e, s);
	}

	@Test public void voice() throws Exception {
		say(); assertEquals(0, entity(c, 0).status);
		flush(); is(" 12/1/1");
		assertNotEquals(0, entity(c, 0).getSessionOrd());
		touch(r, 1, 1, 1, 1); toast("录音失败"); is(" 12/1/1");
	}
	@Test public void photos() throws Exception {
		tap(R.id.btn_anxun_im_photo);
		var f = new java.util.concurrent.CompletableFuture<>();
		BackgroundExecutor.getInstance().execute(f::join);
		back("SelImg", 512, new Intent().putStringArrayListExtra("imgseldata", new ArrayList<>(List.of(jpeg(d + "a"), jpeg(d + "b"), "/c"))));
		waitFor(() -> rows(c).size() == 2); is(" 15/0/0 15/0/0");
		f.complete(f); flush(); is(" 15/1/1 15/1/1");
		toast("无法选择此图片");
	}
	@Test public void camera() throws Exception {
		tap(R.id.btn_anxun_im_camera); toast(c.getString(R.string.dont_have_camera_app));
		shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_IMAGE_CAPTURE), new android.content.pm.ResolveInfo());
		tap(R.id.btn_anxun_im_camera);
		jpeg(MediaUtils.getPath(shadowOf(c).peekNextStartedActivity().getParcelableExtra(EXTRA_OUTPUT), c));
		back(ACTION_IMAGE_CAPTURE, -1, null); flush(); is(" 15/1/1");
	}
	@Test public void video() throws Exception {
		tap(R.id.btn_anxun_im_video_record);
		idle(499); assertNull(next()); idle(1);
		back("CameraActivity", -1, new Intent().putExtra("local_video_path", jpeg(d + "v")).putExtra("local_photo_path", jpeg(d + "p")));
		flush(); is(" 36/1/2");
	}
	@Test public void offline() throws Exception {
		var n = shadowOf(c.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo());
		n.setConnectionStatus(false);
		say(); flush(); idle(2999); is(" 12/0/1");
		idle(1); is(" 12/2/1");
		n.setConnectionStatus(true);
		var m = new ArrayList<View>();
		list(c).findViewsWithText(m, "!", View.FIND_VIEWS_WITH_TEXT);
		m.get(0).performClick(); flush(); is(" 12/1/1");
	}
	@Test public void whisper() throws Exception {
		c.whisperMode = true; say(); flush();
		assertEquals(10, entity(c, 0).getTimerLength());
		insert("message", "myid", ME, "chat_id", 1, "chat_type", 1, "content_type", 1210, "retry", "u", "whisper_time", System.currentTimeMillis() - 20000);
		c = openChat(1).get();
		assertTrue(entity(c, 1).isWhisperDelete());
		idle(12000); is(" 1210/0/0");
		c = openChat(1).get(); is("");
	}
	@Test public void guards() throws Exception {
		tap(R.id.btn_anxun_im_photo);
		c.findViewById(R.id.btn_anxun_im_photo).performClick();
		assertNotNull(next()); assertNull(next());
		touch(r, 1, 1); tap(R.id.btn_anxun_im_camera);
		toast("正在录制语音，请稍后...");
	}
}
