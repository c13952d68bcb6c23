/*
 * Stand-in for the payment servers the store billing handlers post a purchase to for checking:
 * pay.example /amazon_mobile/callback.php (HandlerAmazonBilling) and pay.payments.example
 * /tstore/callback.php (HandlerTStoreBilling). It listens on 127.0.0.1 port 443 with the
 * self-signed certificate in stubs/resources/payserver/stand-in.p12; the code reaches it through
 * the JVM hosts file that maps those names to 127.0.0.1. It credits each receipt once. Amazon:
 * {"code", "sn": the receipt id}, code -1 without amazon_user_id, -2 without purchase_token, -3
 * without u_id, -99 for a receipt credited before, else 0. T store: {"code", "msg"}, code 1
 * without signdata or u_id or for a txid credited before, else 0. A test can take it out of
 * service (setDown), when it answers 503.
 */
package com.syvitia.stubs.payserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;


public class PayServer {
	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

	private final HttpsServer server;
	private final Set<String> credited = new HashSet<String>();
	private boolean down = false;
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

	public static PayServer start() throws Exception {
		return new PayServer();
	}

	private PayServer() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = PayServer.class.getResourceAsStream("/payserver/stand-in.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/amazon_mobile/callback.php", this::amazon);
		server.createContext("/tstore/callback.php", this::tstore);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** While down, each request is answered 503 with no body, as a server out of service. */
	public synchronized void setDown(boolean isDown) {
		down = isDown;
	}

	/** The query and form values of each request received, in order. */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<Map<String, String>>(requests);
	}

	private synchronized void amazon(HttpExchange exchange) throws IOException {
		Map<String, String> in = read(exchange);
		if (down) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		String receipt = value(in, "receipt_id");
		int code = 0;
		if (value(in, "amazon_user_id").isEmpty()) code = -1;
		else if (value(in, "purchase_token").isEmpty()) code = -2;
		else if (value(in, "u_id").isEmpty()) code = -3;
		else if (!credited.add("amazon " + receipt)) code = -99;
		JsonObject out = new JsonObject();
		out.addProperty("code", String.valueOf(code));
		out.addProperty("sn", receipt);
		answer(exchange, out);
	}

	private synchronized void tstore(HttpExchange exchange) throws IOException {
		Map<String, String> in = read(exchange);
		String msg = "ok";
		if (value(in, "signdata").isEmpty()) msg = "no receipt";
		else if (value(in, "u_id").isEmpty()) msg = "no igg id";
		else if (!credited.add("tstore " + value(in, "txid"))) msg = "txid already credited";
		JsonObject out = new JsonObject();
		out.addProperty("code", "ok".equals(msg) ? 0 : 1);
		out.addProperty("msg", msg);
		answer(exchange, out);
	}

	private Map<String, String> read(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), values);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		parse(body.toString(StandardCharsets.UTF_8), values);
		requests.add(values);
		return values;
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static String value(Map<String, String> values, String key) {
		String v = values.get(key);
		return v == null ? "" : v;
	}

	private static void answer(HttpExchange exchange, JsonObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
