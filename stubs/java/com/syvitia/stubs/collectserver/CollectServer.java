/*
 * Stand-in for the two servers the game reports to: the crash-dump server that DumpFileUploader
 * posts each dump to (game setting 2, http://dump.example/dump/upload, on 127.0.0.5 port 80) and
 * the sign-up tracking server HandlerMisc.sendAFSignupToDOT calls once per install
 * (https://collect.example/client_tracking_callback.php, on 127.0.0.5 port 443 with
 * stubs/resources/collectserver/stand-in.p12, issued by the CRM stand-in's key, so the tests' trust
 * store serves). The JVM hosts file maps both names to 127.0.0.5.
 * POST /dump/upload takes a multipart form and keeps each file part's name and bytes (200); a
 * request with no file part is refused (400). GET /client_tracking_callback.php keeps the report
 * and answers error code 0 when g_id and iggid are given and not empty, else code 1 with a message.
 */
package com.syvitia.stubs.collectserver;

import static com.syvitia.stubs.StandInRequest.answer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.syvitia.stubs.StandInRequest;
import com.syvitia.stubs.StandInTls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


public class CollectServer {

	private final HttpServer http;
	private final HttpsServer https;
	private final Map<String, byte[]> dumps = new LinkedHashMap<>();
	private final List<Map<String, String>> reports = new ArrayList<>();

	public static CollectServer start() throws Exception {
		return new CollectServer();
	}

	private CollectServer() throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 5});
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/dump/upload", this::upload);
		http.start();
		https = StandInTls.createServer(new InetSocketAddress(loopback, 443), "/collectserver/stand-in.p12");
		https.createContext("/client_tracking_callback.php", this::track);
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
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
		StandInRequest request = new StandInRequest(exchange);
		if (!"POST".equals(exchange.getRequestMethod()) || request.files.isEmpty()) {
			answer(exchange, 400, "{\"error\":\"no file part\"}");
			return;
		}
		for (String part : request.files.keySet()) {
			dumps.put(request.fileNames.get(part), request.files.get(part));
		}
		answer(exchange, 200, "{\"taken\":" + request.files.size() + "}");
	}

	private synchronized void track(HttpExchange exchange) throws IOException {
		Map<String, String> report = new StandInRequest(exchange).params;
		reports.add(report);
		String gameId = report.get("g_id");
		String iggId = report.get("iggid");
		if (gameId == null || gameId.isEmpty() || iggId == null || iggId.isEmpty()) {
			answer(exchange, 200, "{\"error\":{\"code\":1,\"message\":\"g_id and iggid are required\"}}");
		} else {
			answer(exchange, 200, "{\"error\":{\"code\":0,\"message\":\"\"}}");
		}
	}
}
