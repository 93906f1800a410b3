/*
 * Resolves a message media URL to a local file. Local paths and file URIs are passed straight
 * back. http and https URLs are downloaded once into the app cache, named by the URL's hash and
 * its cleaned last path segment, and reused after that.
 */
package com.veldania.priritor.im.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import http.RequestManager;

public class ImDownloader {
	public interface Callback {
		void onDownloaded(File file);
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImDownloader(Context context) {
		this.context = context;
	}

	public void download(String url, Callback cb) {
		if (url == null || !url.startsWith("http://") && !url.startsWith("https://")) {
			// These results are delivered at once on the caller's thread, and a null url gives a
			// null file.
			cb.onDownloaded(url == null ? null : new File(url.startsWith("file://") ? Uri.parse(url).getPath() : url));
			return;
		}
		String last = String.valueOf(Uri.parse(url).getLastPathSegment()).replaceAll("[^\\w.-]", "_");
		File file = new File(context.getCacheDir(), "im/" + Integer.toHexString(url.hashCode()) + "_" + last);
		// A length of 0, which includes a file never written, counts as not cached.
		if (file.length() > 0) {
			cb.onDownloaded(file);
			return;
		}
		new Thread(() -> {
			File result = null;
			file.getParentFile().mkdirs();
			try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
				RequestManager.copy(in, out);
				result = file;
			} catch (Exception e) {
				// A failed download deletes the partial file and reports null, on the main thread.
				file.delete();
			}
			File answer = result;
			mainHandler.post(() -> cb.onDownloaded(answer));
		}).start();
	}
}
