/*
 * Decodes an image file scaled down by a power of two so its longer side is at most 1280 pixels,
 * and throws IOException if it cannot be decoded.
 */
package com.priritor.image.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

public class BitmapLoader {
	public static Bitmap load(File file) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		o.inSampleSize = 1;
		// Example: 4000×3000 tries sample sizes 1, 2 and 4, and stops at 4 because 4000 ≤ 5120,
		// giving about 1000×750.
		while (Math.max(o.outWidth, o.outHeight) > 1280 * o.inSampleSize) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), o);
		if (bmp == null) {
			throw new IOException("cannot decode " + file);
		}
		return bmp;
	}
}
