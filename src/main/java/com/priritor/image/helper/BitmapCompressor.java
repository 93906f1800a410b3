/*
 * Writes a bitmap as a JPEG file at the given quality, creating any missing parent folders first.
 */
package com.priritor.image.helper;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCompressor {
	public static void compress(Bitmap bmp, File file, int quality) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A false return from compress becomes an IOException, and try-with-resources closes
			// the stream either way.
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				throw new IOException("cannot write " + file);
			}
		}
	}
}
