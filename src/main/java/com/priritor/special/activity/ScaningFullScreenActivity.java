/*
 * A full-screen QR scanner. Once camera permission is held, it opens the first camera onto a
 * surface preview and decodes preview frames on background threads, one at a time. On a match it
 * shows the text, opens it if it is an http or https link, and finishes. The camera preview starts
 * only when both permission and surface are ready, whichever comes last, and onPause releases the
 * camera so onResume opens it again. A camera failure or a denied permission shows a toast and
 * closes the screen.
 */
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


public class ScaningFullScreenActivity extends BaseAppCompat implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceHolder holder;
	private Camera camera;
	private boolean surfaceReady;
	/**
	 * Decode threads write it and the preview callback reads it, hence volatile. While it is true,
	 * new frames do not start another decode.
	 */
	private volatile boolean decoding;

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
			startCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
			fail();
		}
	}

	private void startCamera() {
		try {
			if (camera == null) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0, info);
				camera = Camera.open(0);
				// Combines the sensor's mounting angle with the screen rotation. For example, a
				// sensor at 90 with rotation value 1 (90 degrees) gives (90 - 90 + 360) % 360 = 0.
				camera.setDisplayOrientation((info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360);
				camera.setPreviewCallback(this);
			}
			// If the surface is not ready yet, the preview waits, and surfaceCreated calls back
			// here once the camera is open.
			if (surfaceReady) {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			fail();
		}
	}

	private void fail() {
		ToastHelper.showText(this, getString(R.string.camera_failed));
		finish();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (decoding) {
			return;
		}
		// A successful decode leaves this flag set, so no more frames are decoded before the
		// screen finishes.
		decoding = true;
		Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread(() -> {
			try {
				// The first width×height bytes of the frame are read as luminance for the whole
				// preview, with no cropping.
				String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
						data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
				runOnUiThread(() -> onDecoded(text));
			} catch (ReaderException | IllegalArgumentException e) {
				// A frame with no readable code only clears the flag, so the next frame is tried.
				decoding = false;
			}
		}).start();
	}

	private void onDecoded(String text) {
		// The result comes from another thread and may arrive after the screen has started
		// closing.
		if (isFinishing()) {
			return;
		}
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
			startCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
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
}
