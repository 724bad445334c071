/*
 * Sends plain HTTP GET requests and returns the status and UTF-8 body in an HttpResponse. The
 * response keeps the connection so the caller can disconnect it with close. The static get goes
 * through one shared client with 5-second connect and read timeouts. Failures become status -1
 * with a null body instead of exceptions.
 */
package com.nordetra.ctwifistatistic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpClient {

	private static final HttpClient defaultClient = new HttpClient("CtwifiStatistic", 5000, 5000);
	private final String userAgent;
	private final int connectTimeout;
	private final int readTimeout;

	HttpClient(String userAgent, int connectTimeout, int readTimeout) {
		this.userAgent = userAgent;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	static HttpResponse get(String url, boolean followRedirects) {
		return defaultClient.send(url, followRedirects);
	}

	/** GET url; the answer's status is -1 when none came */
	HttpResponse send(String url, boolean followRedirects) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setInstanceFollowRedirects(followRedirects);
			conn.setRequestProperty("User-Agent", userAgent);
			int status = conn.getResponseCode();
			// For 4xx and 5xx codes getInputStream would throw, so the error stream is read
			// instead. It may be null, which leaves the body empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;)
					body.write(buf, 0, n);
				in.close();
			}
			return new HttpResponse(conn, status, body.toString("UTF-8"));
		} catch (Exception e) {
			// conn is still null here if the URL was malformed, which is why close checks it.
			return new HttpResponse(conn, -1, null);
		}
	}

	static final class HttpResponse {
		private final HttpURLConnection conn;
		private final int statusCode;
		private final String body;

		HttpResponse(HttpURLConnection conn, int statusCode, String body) {
			this.conn = conn;
			this.statusCode = statusCode;
			this.body = body;
		}

		int getStatusCode() {
			return statusCode;
		}

		String getBody() {
			return body;
		}

		void close() {
			if (conn != null)
				conn.disconnect();
		}
	}
}
