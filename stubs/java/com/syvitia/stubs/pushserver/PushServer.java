/*
 * Stand-in for the push servers the device registers with: the SDK's (IGGURLHelper
 * getDeviceRegisterAPI, https) and the game's own (HandlerGcm, https; HandlerAdm, http). It serves
 * /api/register_device.php, /api/unregister_device.php and /api/update_message_state.php on
 * 127.0.0.3 ports 80 and 443 (with the CRM stand-in's self-signed certificate,
 * stubs/resources/crmserver/stand-in.p12); the code reaches it through the JVM hosts file that maps
 * the push host names to 127.0.0.3. Registered devices (by reg_id, with the form they were posted
 * with) and message states are kept in memory. Answers {"error":{"code":0,...},"data":{...}}.
 */
package com.syvitia.stubs.pushserver;

import static com.syvitia.stubs.StandInRequest.answer;

import com.google.gson.JsonObject;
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


public class PushServer {

	private static final String KEYSTORE_RESOURCE = "/crmserver/stand-in.p12";

	private final HttpServer http;
	private final HttpsServer https;
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
	private final List<String> messageStates = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();

	public static PushServer start() throws Exception {
		return new PushServer();
	}

	private PushServer() throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 3});
		https = StandInTls.createServer(new InetSocketAddress(loopback, 443), KEYSTORE_RESOURCE);
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", this::handle);
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** "METHOD host path" of each request received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** The form each registered device was posted with, by reg_id. */
	public synchronized Map<String, Map<String, String>> devices() {
		return new LinkedHashMap<>(devices);
	}

	/** "m_qid action m_state" of each message state reported, in order. */
	public synchronized List<String> messageStates() {
		return new ArrayList<>(messageStates);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + " " + path);
		Map<String, String> form = new StandInRequest(exchange).params;
		String regId = form.get("reg_id");
		JsonObject data = new JsonObject();
		int code = 0;
		String message = "";
		switch (path) {
			case "/api/register_device.php":
				if (regId == null || regId.isEmpty()) {
					code = 1;
					message = "no reg_id";
				} else {
					devices.put(regId, form);
					data.addProperty("reg_id", regId);
				}
				break;
			case "/api/unregister_device.php":
				if (devices.remove(regId) == null) {
					code = 1;
					message = "no such device";
				}
				break;
			case "/api/update_message_state.php":
				if (form.get("m_qid") == null || form.get("m_qid").isEmpty()) {
					code = 1;
					message = "no m_qid";
				} else {
					messageStates.add(form.get("m_qid") + " " + form.get("action") + " " + form.get("m_state"));
				}
				break;
			default:
				answer(exchange, 404, "not found");
				return;
		}
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject envelope = new JsonObject();
		envelope.add("error", error);
		envelope.add("data", data);
		answer(exchange, 200, envelope.toString());
	}
}
