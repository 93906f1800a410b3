/*
 * Small image helpers: a file's base name, saving through BitmapCompressor at 90, EXIF-based
 * rotation, and a size-only check that a file decodes as an image.
 */
package com.veldania.priritor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.priritor.image.helper.BitmapCompressor;

import java.io.File;
import java.io.IOException;

public class ImageUtils {
	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// photo.jpg gives photo; a name whose only dot comes first, such as .nomedia, stays whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static File saveBitmap(Context context, Bitmap bmp, File dir, String name) throws IOException {
		File file = new File(dir, name);
		BitmapCompressor.compress(bmp, file, 90);
		return file;
	}

	public static Bitmap rotateBitmap(int degree, Bitmap bmp) {
		if (degree == 0 || bmp == null) {
			return bmp;
		}
		Matrix m = new Matrix();
		m.postRotate(degree);
		// Returns a new, filtered, rotated bitmap; 0 degrees or null gives back the input itself.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	public static int readPictureDegree(String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			// Only the three plain rotations map to degrees; flips, a missing tag and read errors
			// give 0.
			return o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public static void ensureReadable(String path) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixels are loaded; an unreadable or non-image file
		// leaves the size unset and the check throws.
		o.inJustDecodeBounds = true;
		if (path != null && new File(path).canRead()) {
			BitmapFactory.decodeFile(path, o);
		}
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			throw new IOException("unreadable image: " + path);
		}
	}
}
