/*
 * Replacement for the statistic server that com.nordetra.ctwifistatistic talks to (it can't be
 * had here). The app reaches it through the JVM's http.proxyHost / http.proxyPort, so it answers
 * the URLs that CtwifiStatistic names, whatever their host:
 *   /library/test/success.html   the connectivity page that checkConnectivity matches
 *   /wificp/AppNotifyService     takes one event: the parameters must be there and
 *                                token = md5(time_stamp + secret key); it answers JSON
 *                                result 0 when accepted, else a non-zero result and why
 * Usage: java -cp target/classes statisticserver.StatisticServer PORT SECRET_KEY
 */
package statisticserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class StatisticServer {

	static final String[] REQUIRED = { "app_name", "device_id", "pack_name", "sender_id", "time_stamp", "trade_type", "token" };

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("statistic server on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, final String secretKey) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, secretKey));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, String secretKey) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/library/test/success.html")) {
			answer(exchange, 200, "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>");
		} else if (path.equals("/wificp/AppNotifyService")) {
			answer(exchange, 200, notify(exchange.getRequestURI().getRawQuery(), secretKey));
		} else {
			answer(exchange, 404, "not found");
		}
	}

	static String notify(String query, String secretKey) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		for (String name : REQUIRED) {
			if (params.get(name) == null || params.get(name).isEmpty())
				return result(1, "missing " + name);
		}
		if (!md5Hex(params.get("time_stamp") + secretKey).equals(params.get("token")))
			return result(2, "bad token");
		String event = "1".equals(params.get("trade_type")) ? "active" : "2".equals(params.get("trade_type")) ? "register" : "trade_type " + params.get("trade_type");
		System.out.println("accepted " + event + " event: " + params);
		return result(0, "accepted");
	}

	private static String result(int code, String description) {
		return "{\"result\":" + code + ",\"description\":\"" + description + "\"}";
	}

	private static String md5Hex(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
