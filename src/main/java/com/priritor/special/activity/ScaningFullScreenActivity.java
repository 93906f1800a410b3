package com.priritor.special.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veldania.priritor.ui.ToastHelper;
import com.youyougou.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Full-screen camera preview; its frames are searched for a QR code off the main thread.
public class ScaningFullScreenActivity extends BaseAppCompat implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	private SurfaceHolder holder;
	private Camera camera;
	private int width, height;
	private boolean decoding, surfaceReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		holder = preview.getHolder();
		holder.addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (permissionCheck2(new String[] { Manifest.permission.CAMERA })) {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
			fail();
		}
	}

	private void openCamera() {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			camera = Camera.open(0);
			camera.setDisplayOrientation((info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360);
			Camera.Size size = camera.getParameters().getPreviewSize();
			width = size.width;
			height = size.height;
			camera.setPreviewCallback(this);
		} catch (RuntimeException e) {
			fail();
			return;
		}
		if (surfaceReady) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			fail();
		}
	}

	private void fail() {
		ToastHelper.showText(this, getString(R.string.camera_failed));
		finish();
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding) {
			return;
		}
		decoding = true;
		final int w = width, h = height;
		decoder.execute(() -> {
			String text = null;
			try {
				text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
						new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)))).getText();
			} catch (ReaderException | IllegalArgumentException e) {
				// no code in this frame
			}
			final String found = text;
			runOnUiThread(() -> {
				decoding = false;
				if (found != null && !isFinishing()) {
					onDecoded(found);
				}
			});
		});
	}

	private void onDecoded(String text) {
		ToastHelper.showText(this, text);
		if (text.matches("(?i)https?://.+")) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
			} catch (ActivityNotFoundException e) {
				// nothing can open it; the text has been shown
			}
		}
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceReady = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		decoder.shutdownNow();
	}
}
