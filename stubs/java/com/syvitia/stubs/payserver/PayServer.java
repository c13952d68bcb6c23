/*
 * Stand-in for the payment servers a purchase is posted to for checking: pay.example
 * /amazon_mobile/callback.php (HandlerAmazonBilling), pay.payments.example /tstore/callback.php
 * (HandlerTStoreBilling) and the SDK's gateway pay-app.vendor.example /api/purchase_notify.php
 * (Play purchases, IGGPaymentGateway). It listens on 127.0.0.2 port 443 with the certificate in
 * stubs/resources/payserver/stand-in.p12, issued for those names by the CRM stand-in's key, which
 * the tests' JVM trusts (re-issue it, keytool -gencert -alias crm, when that key changes); the
 * code reaches it through the JVM hosts file that maps the names to
 * 127.0.0.2. It credits each purchase once. Amazon: {"code", "sn": the receipt id}, code -1
 * without amazon_user_id, -2 without purchase_token, -3 without u_id, -99 for a receipt credited
 * before, else 0. T store: {"code", "msg"}, code 1 without signdata or u_id or for a txid credited
 * before, else 0. Gateway: {"error": {"code"}, "data": {"notified"}}, code 1 without iggid or
 * data, else 0, notified only the first time an order is posted. A test can take it out of
 * service (setDown): it then answers 503.
 */
package com.syvitia.stubs.payserver;

import static com.syvitia.stubs.StandInRequest.answer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.syvitia.stubs.StandInRequest;
import com.syvitia.stubs.StandInTls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class PayServer {

	private final HttpsServer server;
	private final Set<String> credited = new HashSet<String>();
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private boolean down = false;

	public static PayServer start() throws Exception {
		return new PayServer();
	}

	private PayServer() throws Exception {
		server = StandInTls.createServer(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 2}), 443), "/payserver/stand-in.p12");
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setDown(boolean isDown) {
		down = isDown;
	}

	/** The query and form values of each request received, in order. */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<Map<String, String>>(requests);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> in = new StandInRequest(exchange).params;
		requests.add(in);
		String path = exchange.getRequestURI().getPath();
		JsonObject out = null;
		if (down) {
			out = null;
		} else if (path.equals("/amazon_mobile/callback.php")) {
			out = amazon(in);
		} else if (path.equals("/tstore/callback.php")) {
			out = tstore(in);
		} else if (path.equals("/api/purchase_notify.php")) {
			out = gateway(in);
		}
		if (out == null) {
			exchange.sendResponseHeaders(down ? 503 : 404, -1);
			exchange.close();
		} else {
			answer(exchange, 200, out.toString());
		}
	}

	private JsonObject amazon(Map<String, String> in) {
		String receipt = value(in, "receipt_id");
		int code = 0;
		if (value(in, "amazon_user_id").isEmpty()) code = -1;
		else if (value(in, "purchase_token").isEmpty()) code = -2;
		else if (value(in, "u_id").isEmpty()) code = -3;
		else if (!credited.add("amazon " + receipt)) code = -99;
		JsonObject out = new JsonObject();
		out.addProperty("code", String.valueOf(code));
		out.addProperty("sn", receipt);
		return out;
	}

	private JsonObject tstore(Map<String, String> in) {
		String msg = "ok";
		if (value(in, "signdata").isEmpty()) msg = "no receipt";
		else if (value(in, "u_id").isEmpty()) msg = "no igg id";
		else if (!credited.add("tstore " + value(in, "txid"))) msg = "txid already credited";
		JsonObject out = new JsonObject();
		out.addProperty("code", "ok".equals(msg) ? 0 : 1);
		out.addProperty("msg", msg);
		return out;
	}

	private JsonObject gateway(Map<String, String> in) {
		JsonObject error = new JsonObject();
		JsonObject data = new JsonObject();
		boolean refused = value(in, "iggid").isEmpty() || value(in, "data").isEmpty();
		error.addProperty("code", refused ? 1 : 0);
		if (!refused) {
			String order = JsonParser.parseString(value(in, "data")).getAsJsonObject().get("orderId").getAsString();
			data.addProperty("notified", credited.add("play " + order));
		}
		JsonObject out = new JsonObject();
		out.add("error", error);
		out.add("data", data);
		return out;
	}

	private static String value(Map<String, String> values, String key) {
		String v = values.get(key);
		return v == null ? "" : v;
	}
}
