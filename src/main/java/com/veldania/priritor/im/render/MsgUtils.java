/*
 * Keeps chat images under an images folder in the app's files dir, and saves a thumbnail whose
 * longer side is at most 200 px through BitmapCompressor at 85.
 */
package com.veldania.priritor.im.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.priritor.image.helper.BitmapCompressor;

import java.io.File;
import java.io.IOException;

public class MsgUtils {
	public static File getImageDir(Context context) {
		File dir = new File(context.getFilesDir(), "images");
		dir.mkdirs();
		return dir;
	}

	public static String saveThumbnail(Context context, String name, Bitmap bmp) throws IOException {
		int w = bmp.getWidth(), h = bmp.getHeight(), longer = Math.max(w, h);
		if (longer > 200) {
			// Keeps the aspect: 800x600 becomes 200x150; the max of 1 stops a very thin side from
			// reaching 0.
			bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, w * 200 / longer), Math.max(1, h * 200 / longer), true);
		}
		File file = new File(getImageDir(context), name + "_thumb.jpg");
		BitmapCompressor.compress(bmp, file, 85);
		return file.getAbsolutePath();
	}
}
