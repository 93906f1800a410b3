/*
 * Sends HttpRequests over HttpURLConnection and stores each answer's body in the request. add runs
 * execute on a cached thread pool, then posts the outcome to the main looper, where the listener
 * gets onHttpResponse or onHttpError; execute can also be called directly off the main thread.
 */
package http;

import android.os.Handler;
import android.os.Looper;

import com.veldania.priritor.net.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs requests in the background; the listener is called back on the main thread.
public class RequestManager {
	private static final RequestManager instance = new RequestManager();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static RequestManager getInstance() {
		return instance;
	}

	public void add(final HttpRequest request) {
		// Bound to the main looper, so the callback lands on the main thread whichever thread
		// called add.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			boolean ok = execute(request);
			mainHandler.post(() -> {
				if (ok) {
					request.listener.onHttpResponse(request);
				} else {
					request.listener.onHttpError(request);
				}
			});
		});
	}

	// Runs the request on the calling thread: true for a 2xx answer.
	public boolean execute(HttpRequest request) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			if (request.uploadFile != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// With a file set the request becomes a POST whose body is the raw file bytes;
				// otherwise it stays the default GET.
				try (OutputStream out = conn.getOutputStream(); InputStream file = new FileInputStream(request.uploadFile)) {
					copy(file, out);
				}
			}
			int code = conn.getResponseCode();
			// For error codes the error stream is read, which can be null, leaving the body empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, body);
				in.close();
			}
			// Stored for error codes too, so onHttpError can read the body; an IOException leaves
			// the response unset.
			request.setResponse(new HttpResponse(body.toString("UTF-8")));
			// Only 2xx counts: 204 gives true, 304 and 404 false.
			return code / 100 == 2;
		} catch (IOException e) {
			return false;
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Stops when read returns -1 at end of stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
