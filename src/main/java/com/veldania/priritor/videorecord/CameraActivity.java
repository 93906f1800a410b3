package com.veldania.priritor.videorecord;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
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

import com.veldania.priritor.ui.ToastHelper;
import com.veldania.priritor.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	private final Handler handler = new Handler();
	private final Runnable stopper = this::finishRecording;
	private Camera camera;
	private MediaRecorder recorder;
	private File video;
	private long startTime;
	private int orientation = 90, width, height;
	private byte[] lastFrame;

	public static void invoke(Activity activity, int maxSeconds, boolean frontCamera, int requestCode) {
		activity.startActivityForResult(new Intent(activity, CameraActivity.class).putExtra("max", maxSeconds).putExtra("front", frontCamera), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		FrameLayout root = new FrameLayout(this);
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		root.addView(surface);
		Button button = new Button(this);
		button.setText("停止");
		button.setOnClickListener(v -> finishRecording());
		root.addView(button, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			return;
		}
		try {
			boolean front = getIntent().getBooleanExtra("front", false);
			int id = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
					id = i;
					orientation = info.orientation;
					break;
				}
			}
			camera = Camera.open(id);
			Camera.Size size = camera.getParameters().getPreviewSize();
			width = size.width;
			height = size.height;
			camera.setDisplayOrientation(front ? (360 - orientation) % 360 : orientation);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback((data, c) -> lastFrame = data);
			camera.startPreview();
			video = new File(getFilesDir(), "video/" + System.currentTimeMillis() + ".mp4");
			video.getParentFile().mkdirs();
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
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
			startTime = SystemClock.elapsedRealtime();
			handler.postDelayed(stopper, getIntent().getIntExtra("max", 15) * 1000L);
		} catch (Exception e) {
			ToastHelper.showText(this, "无法打开相机");
			release();
			finish();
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
		if (recorder != null) {
			release();
			video.delete();
			finish();
		}
	}

	private void finishRecording() {
		if (recorder == null) {
			return;
		}
		long seconds = Math.max(1, Math.min(getIntent().getIntExtra("max", 15), (SystemClock.elapsedRealtime() - startTime + 500) / 1000));
		try {
			recorder.stop();
			release();
			File photo = ImageUtils.saveBitmap(this, thumbnail(), video.getParentFile(), ImageUtils.getFileName(video.getPath()) + ".jpg");
			setResult(RESULT_OK, new Intent().putExtra("local_video_path", video.getAbsolutePath())
					.putExtra("local_photo_path", photo.getAbsolutePath()).putExtra("video_sum_time", String.valueOf(seconds)));
		} catch (Exception e) {
			release();
			video.delete();
			ToastHelper.showText(this, "录制失败");
		}
		finish();
	}

	private Bitmap thumbnail() {
		Bitmap bmp = null;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(video.getAbsolutePath());
			bmp = retriever.getFrameAtTime(0);
			retriever.release();
		} catch (Exception e) {
		}
		if (bmp == null && lastFrame != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (new YuvImage(lastFrame, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, out)) {
					bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
				} else {
					// YuvImage could not encode the frame: its luma plane as a gray picture
					int[] px = new int[width * height];
					for (int i = 0; i < px.length; i++) {
						px[i] = 0xff000000 | (lastFrame[i] & 0xff) * 0x010101;
					}
					bmp = Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
				}
				bmp = ImageUtils.rotateBitmap(orientation, bmp);
			} catch (Exception e) {
			}
		}
		// no frame from either source: a black picture of the video's size stands in
		return bmp != null ? bmp : Bitmap.createBitmap(Math.max(1, height), Math.max(1, width), Bitmap.Config.RGB_565);
	}

	private void release() {
		handler.removeCallbacks(stopper);
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.lock();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
