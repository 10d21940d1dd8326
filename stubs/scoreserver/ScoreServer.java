/*
 * Stand-in for PocketM's score server (a game's server, not rebuilt here), on the JDK's HTTP server.
 * POST /score/ keeps a posted score in memory; GET /listscore lists the kept scores, one a line, as
 * name||level||time, higher level first, then shorter time. Run: java -cp target/classes
 * scoreserver.ScoreServer PORT
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	public final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/score/", this::score);
		server.createContext("/listscore", this::list);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void score(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			answer(exchange, 405, "POST only");
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty())
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		try {
			Integer.parseInt(form.get("level"));
			Integer.parseInt(form.get("time"));
		} catch (NumberFormatException e) {
			answer(exchange, 400, "level and time must be numbers");
			return;
		}
		synchronized (scores) {
			scores.add(form);
		}
		answer(exchange, 200, "OK");
	}

	private void list(HttpExchange exchange) throws IOException {
		StringBuilder text = new StringBuilder();
		synchronized (scores) {
			List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(scores);
			sorted.sort(Comparator.<Map<String, String>>comparingInt(s -> -Integer.parseInt(s.get("level")))
					.thenComparingInt(s -> Integer.parseInt(s.get("time"))));
			for (Map<String, String> s : sorted)
				text.append(s.get("name")).append("||").append(s.get("level")).append("||")
						.append(s.get("time")).append("\n");
		}
		answer(exchange, 200, text.toString());
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
		System.out.println("Score server on http://127.0.0.1:" + server.port() + "/");
	}
}
