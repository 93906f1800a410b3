/*
 * Asks the server's /video/cates path for categories; setPackageName adds the package query
 * parameter.
 */
package request;

import http.HttpListener;
import http.HttpRequest;

// The video categories of a package name; id is the caller's request code.
public class VideoCatesRequest extends HttpRequest {
	public VideoCatesRequest(int id, HttpListener listener) {
		super("/video/cates", listener);
	}

	public void setPackageName(String packageName) {
		addParam("package", packageName);
	}
}
