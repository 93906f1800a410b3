/*
 * Callbacks for a finished HttpRequest; RequestManager.add calls exactly one of them, on the main
 * thread.
 */
package http;

public interface HttpListener {
	void onHttpResponse(HttpRequest request);

	void onHttpError(HttpRequest request);
}
