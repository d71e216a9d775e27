/*
 * Stand-in for the dispensaries' own feed server, which can't be had: a small working
 * replacement on this machine (localhost) for the URLs of res/raw/settings.xml.
 *
 *   java stubs/FeedServer.java [port] [folder]      (defaults: 8089 stubs/feed)
 *
 * GET of a path under the folder returns that file (a missing one is a 404), so a new menu
 * or deal is a new file. /login answers the app's device login, asking for the email until
 * that uuid has answered the sign-up; /register records the answer and prints it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FeedServer {
	private static final Set<String> mAnswered = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/feed");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/login", exchange -> {
			String uuid = query(exchange).get("uuid");
			reply(exchange, 200, "text/xml", "<response><success>true</success><ask_for_email>"
					+ !mAnswered.contains(uuid) + "</ask_for_email></response>");
		});
		server.createContext("/register", exchange -> {
			Map<String, String> q = query(exchange);
			mAnswered.add(q.get("uuid"));
			System.out.println("register uuid=" + q.get("uuid") + " response=" + q.get("response")
					+ " email=" + q.get("email") + " name=" + q.get("name"));
			reply(exchange, 200, "text/plain", "OK");
		});
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				String type = file.toString().endsWith(".png") ? "image/png" : "text/xml";
				reply(exchange, 200, type, Files.readAllBytes(file));
			} else {
				reply(exchange, 404, "text/plain", "Not found");
			}
		});
		server.start();
		System.out.println("FeedServer serving " + folder + " on http://localhost:" + port + "/");
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
