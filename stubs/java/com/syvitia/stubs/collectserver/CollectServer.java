/*
 * Stand-in for the two plain-http servers the game reports to: the crash-dump server that
 * DumpFileUploader posts each dump to (game setting 2, http://dump.example/dump/upload) and the
 * sign-up tracking server HandlerMisc.sendAFSignupToDOT calls once per install
 * (http://collect.example/client_tracking_callback.php). It listens on 127.0.0.5 port 80; the
 * JVM hosts file maps both names there.
 * POST /dump/upload takes a multipart form and keeps each file part's name and bytes (200); a
 * request with no file part is refused (400). GET /client_tracking_callback.php keeps the report
 * and answers error code 0 when g_id and iggid are given and not empty, else code 1 with a message.
 */
package com.syvitia.stubs.collectserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class CollectServer {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final HttpServer http;
	private final Map<String, byte[]> dumps = new LinkedHashMap<>();
	private final List<Map<String, String>> reports = new ArrayList<>();

	public static CollectServer start() throws Exception {
		return new CollectServer();
	}

	private CollectServer() throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 5});
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/dump/upload", this::upload);
		http.createContext("/client_tracking_callback.php", this::track);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The dump files taken, by file name, in the order they came. */
	public synchronized Map<String, byte[]> dumps() {
		return new LinkedHashMap<>(dumps);
	}

	/** The sign-up reports taken, each as its query's names and values, oldest first. */
	public synchronized List<Map<String, String>> reports() {
		return new ArrayList<>(reports);
	}

	private synchronized void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
		if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
			answer(exchange, 400, "expected a multipart POST");
			return;
		}
		// ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int taken = 0;
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = FILENAME.matcher(end < 0 ? "" : part.substring(0, end));
			if (!name.find()) continue;
			String data = part.substring(end + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			dumps.put(name.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
			taken++;
		}
		if (taken == 0) {
			answer(exchange, 400, "no file part");
		} else {
			answer(exchange, 200, "ok");
		}
	}

	private synchronized void track(HttpExchange exchange) throws IOException {
		Map<String, String> report = query(exchange.getRequestURI().getRawQuery());
		reports.add(report);
		String gameId = report.get("g_id");
		String iggId = report.get("iggid");
		if (gameId == null || gameId.isEmpty() || iggId == null || iggId.isEmpty()) {
			answer(exchange, 200, "{\"error\":{\"code\":1,\"message\":\"g_id and iggid are required\"}}");
		} else {
			answer(exchange, 200, "{\"error\":{\"code\":0,\"message\":\"\"}}");
		}
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> values = new LinkedHashMap<>();
		if (raw == null) return values;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
