/*
 * Holds a request's path, ordered query parameters, optional upload file and, once run, its
 * response; RequestManager reads the URL and file and sets the response.
 */
package http;

import com.veldania.priritor.MainApplication;
import com.youyougou.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

// A GET of the app's server (the server_url setting), or a POST of a file when one is set.
public class HttpRequest {
	private final String path;
	final HttpListener listener;
	/**
	 * Insertion order is kept, so parameters reach the URL as added; adding a key again replaces
	 * its value in place.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	File uploadFile;
	private Object response;

	public HttpRequest(String path, HttpListener listener) {
		this.path = path;
		this.listener = listener;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public String getUrl() {
		StringBuilder url = new StringBuilder(MainApplication.getInstance().getString(R.string.server_url)).append(path);
		char sep = '?';
		try {
			for (Map.Entry<String, String> p : params.entrySet()) {
				// Values are URL-encoded and keys are not: path /video/cates with package "a b"
				// gives server_url + /video/cates?package=a+b.
				url.append(sep).append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	public void setUploadFile(File uploadFile) {
		this.uploadFile = uploadFile;
	}

	public Object getResponse() {
		return response;
	}

	void setResponse(Object response) {
		this.response = response;
	}
}
