/*
 * Stand-in for sending.io's user API that SendingIO posts a player's sign-up to: POST /users with a
 * JSON body, on https://api.sending.io (127.0.0.4 port 443, with stubs/resources/sendingserver/
 * stand-in.p12, issued by the CRM stand-in's key, so the tests' trust store serves) and on the test
 * host http://test.sending.io (port 80); the code reaches it through the JVM hosts file that maps
 * both names to 127.0.0.4. A user needs an offer id and an email with an "@" (else 422 with the
 * error); an email already signed up for the offer is refused (409). Users taken are kept.
 */
package com.syvitia.stubs.sendingserver;

import static com.syvitia.stubs.StandInRequest.answer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.syvitia.stubs.StandInTls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


public class SendingServer {

	private static final String KEYSTORE_RESOURCE = "/sendingserver/stand-in.p12";

	private final HttpServer http;
	private final HttpsServer https;
	private final List<JsonObject> users = new ArrayList<>();

	public static SendingServer start() throws Exception {
		return new SendingServer();
	}

	private SendingServer() throws Exception {
		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 4});
		https = StandInTls.createServer(new InetSocketAddress(loopback, 443), KEYSTORE_RESOURCE);
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/users", this::handle);
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The users taken, as posted, oldest first; each with "host" added, the host it was posted to. */
	public synchronized List<JsonObject> users() {
		return new ArrayList<>(users);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "{\"error\":\"method not allowed\"}");
			return;
		}
		JsonObject user;
		try {
			user = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			answer(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
			return;
		}
		String email = user.has("email") ? user.get("email").getAsString() : "";
		String offer = user.has("offer_id") ? user.get("offer_id").getAsString() : "";
		if (offer.isEmpty() || !email.contains("@")) {
			answer(exchange, 422, "{\"error\":\"" + (offer.isEmpty() ? "offer_id missing" : "email invalid") + "\"}");
			return;
		}
		for (JsonObject taken : users) {
			if (taken.get("email").getAsString().equalsIgnoreCase(email) && taken.get("offer_id").getAsString().equals(offer)) {
				answer(exchange, 409, "{\"error\":\"email already signed up\"}");
				return;
			}
		}
		user.addProperty("host", exchange.getRequestHeaders().getFirst("Host"));
		users.add(user);
		JsonObject created = new JsonObject();
		created.addProperty("id", users.size());
		created.addProperty("email", email);
		answer(exchange, 200, created.toString());
	}
}
