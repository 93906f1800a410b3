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
		int longer = Math.max(o.outWidth, o.outHeight);
		o.inSampleSize = 1;
		while ((longer + o.inSampleSize - 1) / o.inSampleSize > 1280) {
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
