/*
 * Records one video from camera 0 in portrait and returns its file, a JPEG thumbnail and its
 * length to the caller. onCreate picks the limit and output file and shows a preview surface with
 * a stop button. surfaceCreated opens the camera, starts the preview, hands the camera to a
 * MediaRecorder and schedules an automatic stop after maxSeconds. finishRecording, from the button
 * or that timer, stops and sets the result, while cancel, on any failure or on pause, deletes the
 * file and finishes with no result.
 */
package com.veldania.priritor.videorecord;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.priritor.image.helper.BitmapCompressor;
import com.veldania.priritor.ui.ToastHelper;
import com.veldania.priritor.utils.ImageUtils;

import java.io.File;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	private Camera camera;
	private MediaRecorder recorder;
	private File video;
	private long startTime;
	private int maxSeconds, orientation, width, height;
	/**
	 * The latest preview frame, used only when no thumbnail can be read from the video.
	 */
	private byte[] lastFrame;

	public static void invoke(Activity activity, int maxSeconds, boolean frontCamera, int requestCode) {
		// The limit travels as the "max" extra; the result reaches the caller's onActivityResult
		// under requestCode.
		activity.startActivityForResult(new Intent(activity, CameraActivity.class).putExtra("max", maxSeconds), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		maxSeconds = getIntent().getIntExtra("max", 15);
		// A new name per start under files/video; mkdirs creates that directory the first time.
		video = new File(getFilesDir(), "video/" + System.currentTimeMillis() + ".mp4");
		video.getParentFile().mkdirs();
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		setContentView(surface);
		Button button = new Button(this);
		button.setText("停止");
		button.setOnClickListener(v -> finishRecording());
		// -2 is WRAP_CONTENT for both sides, so the button keeps its natural size at the bottom
		// centre over the preview.
		addContentView(button, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			orientation = info.orientation;
			camera = Camera.open(0);
			Camera.Size size = camera.getParameters().getPreviewSize();
			width = size.width;
			height = size.height;
			camera.setDisplayOrientation(orientation);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback((data, c) -> lastFrame = data);
			camera.startPreview();
			// The camera must be unlocked before MediaRecorder.setCamera so the recorder can take
			// it over.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoSize(width, height);
			recorder.setOrientationHint(orientation);
			recorder.setOutputFile(video.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			startTime = SystemClock.elapsedRealtime();
			// If the button already stopped the recording, this call finds recorder null and
			// returns.
			new Handler().postDelayed(this::finishRecording, maxSeconds * 1000L);
		} catch (Exception e) {
			// Any failure from opening through start ends the activity with no result and no file
			// left behind.
			ToastHelper.showText(this, "无法打开相机");
			cancel();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen mid-recording discards the clip; after finishRecording the recorder
		// is null and nothing happens.
		if (recorder != null) {
			cancel();
		}
	}

	private void finishRecording() {
		if (recorder == null) {
			return;
		}
		// Elapsed time rounded to whole seconds and held within 1..maxSeconds: 7.6 s gives
		// (7600+500)/1000 = 8, 0.2 s gives 1, a timer landing at 15.03 s with max 15 gives 15.
		long seconds = Math.max(1, Math.min(maxSeconds, (SystemClock.elapsedRealtime() - startTime + 500) / 1000));
		try {
			recorder.stop();
			release();
			// The photo sits beside the video: .../123.mp4 becomes .../123.jpg.
			File photo = new File(video.getPath().replace(".mp4", ".jpg"));
			BitmapCompressor.compress(thumbnail(), photo, 90);
			setResult(RESULT_OK, new Intent().putExtra("local_video_path", video.getAbsolutePath())
					.putExtra("local_photo_path", photo.getAbsolutePath()).putExtra("video_sum_time", String.valueOf(seconds)));
			finish();
		} catch (Exception e) {
			ToastHelper.showText(this, "录制失败");
			// A failed stop or thumbnail deletes the video, so the caller sees a cancelled result.
			cancel();
		}
	}

	private Bitmap thumbnail() {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(video.getAbsolutePath());
			// The frame at time 0 is preferred; a null frame or any exception falls through to the
			// preview copy.
			Bitmap frame = retriever.getFrameAtTime(0);
			retriever.release();
			if (frame != null) {
				return frame;
			}
		} catch (Exception e) {
		}
		if (lastFrame == null) {
			// Lands in finishRecording's catch, which cancels the recording.
			throw new IllegalStateException("no preview frame");
		}
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// Only the first width*height bytes, the luminance plane of an NV21 preview frame, are
			// read; & 0xff turns a signed byte back into 0..255, and times 0x010101 copies it into
			// red, green and blue, so 0x80 becomes 0xFF808080.
			pixels[i] = 0xff000000 | (lastFrame[i] & 0xff) * 0x010101;
		}
		return ImageUtils.rotateBitmap(orientation, Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}

	private void cancel() {
		// No result is set, so the caller receives RESULT_CANCELED.
		release();
		video.delete();
		finish();
	}

	/**
	 * Nulling each field makes repeat calls harmless and tells onPause and finishRecording that
	 * nothing is recording.
	 */
	private void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
}
