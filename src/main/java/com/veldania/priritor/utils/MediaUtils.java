/*
 * Turns a media Uri into a file path, and tests whether any installed activity can answer an
 * intent.
 */
package com.veldania.priritor.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtils {
	public static String getPath(Uri uri, Context context) {
		if (uri == null) {
			return null;
		}
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		try (Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			// Null when the provider gives no cursor or no row; try-with-resources closes the
			// cursor in every case.
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	public static boolean canHandleIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
