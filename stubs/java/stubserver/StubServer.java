package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server, on this machine (the app's server_url setting points here).
 * Answers from stubs/data/server.json: the video categories of a package name, a category's
 * videos, the videos whose title holds a keyword, and a group's binding details with its reply
 * phrases; stores uploaded files under target/stub-files and serves them back.
 */
public class StubServer {
	public static final int PORT = 8765;
	private static final File DATA = new File("stubs/data/server.json");
	private static final File FILES = new File("target/stub-files");
	private static HttpServer server;

	public static synchronized void start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.createContext("/", StubServer::handle);
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		JsonObject data;
		try (Reader r = new FileReader(DATA, StandardCharsets.UTF_8)) {
			data = new Gson().fromJson(r, JsonObject.class);
		}
		JsonElement answer = null;
		if (path.equals("/video/cates")) {
			answer = data.getAsJsonObject("packages").get(q.getOrDefault("package", ""));
		} else if (path.equals("/video/list") || path.equals("/video/search")) {
			JsonArray found = new JsonArray();
			for (JsonElement v : data.getAsJsonArray("videos")) {
				JsonObject video = v.getAsJsonObject();
				if (path.equals("/video/list") ? video.get("cid").getAsString().equals(q.get("cid"))
						: video.get("title").getAsString().contains(q.getOrDefault("keyword", "\0"))) {
					found.add(video);
				}
			}
			answer = found;
		} else if (path.equals("/group/detail")) {
			answer = data.getAsJsonObject("groups").get(q.getOrDefault("group_id", ""));
		} else if (path.equals("/upload") && q.containsKey("name")) {
			String name = new File(q.get("name")).getName();
			FILES.mkdirs();
			Files.copy(ex.getRequestBody(), new File(FILES, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			JsonObject url = new JsonObject();
			url.addProperty("url", "http://localhost:" + PORT + "/files/" + name);
			answer = url;
		} else if (path.startsWith("/files/")) {
			File file = new File(FILES, new File(path).getName());
			if (file.isFile()) {
				reply(ex, 200, Files.readAllBytes(file.toPath()));
				return;
			}
		}
		if (answer == null) {
			reply(ex, 404, "{}".getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
