/*
 * Stand-in for the CRM server: the maker's customer-support API that IGGURLHelper.getCRMApiURL()
 * names (FAQ, tickets, message state, in-app events, repayments). It serves the paths the CRM
 * models call, on 127.0.0.1 port 80 (http) or 443 (https, with the self-signed certificate in
 * stubs/resources/crmserver/stand-in.p12); the code reaches it through the JVM hosts file that maps
 * the CRM host names to 127.0.0.1. FAQ entries, categories, seeded tickets and repayments come from
 * the data file it is given (stubs/resources/crmserver/crm.json by default); tickets, replies,
 * evaluations, votes and events posted to it are kept in memory. The player is the Iggid header
 * (else Deviceid); the message state lists the player's tickets with support replies not yet read.
 */
package com.syvitia.stubs.crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import com.syvitia.stubs.StandInRequest;
import com.syvitia.stubs.StandInTls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class CrmServer {

	public static final String DATA_RESOURCE = "/crmserver/crm.json";
	private static final String KEYSTORE_RESOURCE = "/crmserver/stand-in.p12";

	private final HttpServer server;
	private final boolean https;
	private final JsonObject data;
	private final List<JsonObject> tickets = new ArrayList<>();
	private final Map<String, int[]> votes = new HashMap<>();
	private final List<JsonElement> events = new ArrayList<>();
	private final List<byte[]> images = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private int lastTicketId;

	/** Starts the server on the bundled data file. */
	public static CrmServer start(boolean https) throws Exception {
		return start(CrmServer.class.getResourceAsStream(DATA_RESOURCE), https);
	}

	public static CrmServer start(InputStream dataFile, boolean https) throws Exception {
		return new CrmServer(dataFile, https);
	}

	private CrmServer(InputStream dataFile, boolean https) throws Exception {
		this.https = https;
		try (InputStreamReader reader = new InputStreamReader(dataFile, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		for (JsonElement ticket : data.getAsJsonArray("tickets")) {
			tickets.add(ticket.getAsJsonObject().deepCopy());
			lastTicketId = Math.max(lastTicketId, ticket.getAsJsonObject().get("id").getAsInt());
		}
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), https ? 443 : 80);
		if (https) {
			HttpsServer httpsServer = StandInTls.createServer(address, KEYSTORE_RESOURCE);
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** "METHOD /path" of each request received, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized JsonObject ticket(String id) {
		return findTicket(id);
	}

	public synchronized int votes(int questionId, String vote) {
		int[] counts = votes.get(String.valueOf(questionId));
		return counts == null ? 0 : counts["useful".equals(vote) ? 0 : 1];
	}

	public synchronized List<JsonElement> events() {
		return new ArrayList<>(events);
	}

	public synchronized byte[] image(int number) {
		return images.get(number);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		requests.add(method + " " + path);
		StandInRequest request = new StandInRequest(exchange);
		byte[] body;
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		try {
			Object answer = route(method, path, request);
			if (answer == null) {
				status = 404;
				body = "not found".getBytes(StandardCharsets.UTF_8);
			} else if (answer instanceof byte[]) {
				body = (byte[]) answer;
				contentType = "image/jpeg";
			} else {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// One exchange per connection, so no client keeps a connection to a stopped server.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The answer of a route: a JSON envelope, image bytes, or null for an unknown path. */
	private Object route(String method, String path, StandInRequest request) {
		String[] p = path.split("/");
		String route = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#");
		switch (route) {
			case "GET /v1/ping":
				return ping(request);
			case "GET /v1/faq/categories":
				return ok(children(data.getAsJsonArray("faq_categories"), request.param("parent_id"), "id", "name"));
			case "GET /v1/faq/category/#/questions":
				return faqQuestions(Integer.parseInt(p[4]), request);
			case "GET /v1/faq/question/#": {
				JsonObject question = find(data.getAsJsonArray("faq_questions"), p[4]);
				return question == null ? fail(404, "no such question") : ok(question);
			}
			case "GET /v1/faq/questions":
				return searchQuestions(request.param("keywords"));
			case "POST /v1/faq/question/#/reply":
				return voteQuestion(p[4], request);
			case "GET /v1/support/categories":
				return ok(children(data.getAsJsonArray("support_categories"), request.param("parent_id"), "id", "key", "name"));
			case "GET /v1/support/category/#": {
				JsonObject category = find(data.getAsJsonArray("support_categories"), p[4]);
				return category == null ? fail(404, "no such category") : ok(copy(category, "id", "faq_ids", "form_fields"));
			}
			case "GET /v1/support/tickets":
				return ticketList(request);
			case "GET /v1/support/ticket/last": {
				JsonObject last = null;
				for (JsonObject ticket : tickets) {
					if (isOwner(ticket, request)) {
						last = ticket;
					}
				}
				return last == null ? fail(404, "no ticket") : ok(detail(last, 10));
			}
			case "GET /v1/support/ticket/#": {
				JsonObject ticket = ownTicket(p[4], request);
				return ticket == null ? fail(404, "no such ticket") : ok(detail(ticket, request.intParam("amount", 10)));
			}
			case "GET /v1/support/ticket/#/context": {
				JsonObject ticket = ownTicket(p[4], request);
				return ticket == null ? fail(404, "no such ticket") : ok(context(ticket, request));
			}
			case "POST /v1/support/ticket/new":
				return newTicket(request);
			case "POST /v1/support/ticket/#/reply":
				return reply(ownTicket(p[4], request), request);
			case "GET /v1/support/image/#": {
				int number = Integer.parseInt(p[4]);
				return number < images.size() ? images.get(number) : null;
			}
			case "POST /v1/in_app_event/new":
				events.add(JsonParser.parseString(request.body));
				return ok(status("ok"));
			case "GET /api/repayment_verify.php": {
				JsonObject repayments = data.getAsJsonObject("repayments");
				JsonElement repayment = repayments.get(String.valueOf(request.param("rmid")));
				return envelope(0, "", repayment);
			}
			default:
				return null;
		}
	}

	private JsonObject ping(StandInRequest request) {
		JsonArray news = new JsonArray();
		for (JsonObject ticket : tickets) {
			if (isOwner(ticket, request) && ticket.has("unread") && ticket.get("unread").getAsBoolean()) {
				news.add(copy(ticket, "id", "state", "confirm_state"));
			}
		}
		JsonObject support = new JsonObject();
		support.add("tickets", news);
		JsonObject state = new JsonObject();
		state.add("support", support);
		return ok(state);
	}

	private JsonObject faqQuestions(int categoryId, StandInRequest request) {
		int from = request.intParam("from", 0);
		int amount = request.intParam("amount", 10);
		JsonArray page = new JsonArray();
		int index = 0;
		for (JsonElement element : data.getAsJsonArray("faq_questions")) {
			JsonObject question = element.getAsJsonObject();
			if (question.get("category_id").getAsInt() == categoryId && index++ >= from && page.size() < amount) {
				page.add(question);
			}
		}
		return ok(page);
	}

	/** The questions whose title or content holds every word of the keywords. */
	private JsonObject searchQuestions(String keywords) {
		if (keywords == null || keywords.trim().isEmpty()) {
			return fail(400, "no keywords");
		}
		JsonArray matches = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("faq_questions")) {
			String text = (element.getAsJsonObject().get("title").getAsString() + " "
					+ element.getAsJsonObject().get("content").getAsString()).toLowerCase();
			boolean all = true;
			for (String word : keywords.trim().toLowerCase().split("\\s+")) {
				all &= text.contains(word);
			}
			if (all) {
				matches.add(element);
			}
		}
		JsonObject result = new JsonObject();
		result.add("questions", matches);
		return ok(result);
	}

	private JsonObject voteQuestion(String id, StandInRequest request) {
		if (find(data.getAsJsonArray("faq_questions"), id) == null) {
			return fail(404, "no such question");
		}
		String vote = content(request).getAsString();
		if (!"evaluation".equals(request.param("type")) || !("useful".equals(vote) || "useless".equals(vote))) {
			return fail(400, "a vote is useful or useless");
		}
		int[] counts = votes.computeIfAbsent(id, k -> new int[2]);
		counts["useful".equals(vote) ? 0 : 1]++;
		return ok(status("ok"));
	}

	/**
	 * The player's tickets (and, with an email, those sent with it) that pass the filter, sorted by
	 * id, from after the cursor id "from" (0: from the start), at most "amount" of them.
	 */
	private JsonObject ticketList(StandInRequest request) {
		String filter = request.param("filter");
		String email = request.param("email");
		boolean descending = "desc".equals(request.param("sort"));
		int from = request.intParam("from", 0);
		int amount = request.intParam("amount", 10);
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject ticket : tickets) {
			boolean mine = isOwner(ticket, request)
					|| (email != null && !email.isEmpty() && ticket.has("email") && email.equals(ticket.get("email").getAsString()));
			int id = ticket.get("id").getAsInt();
			boolean afterCursor = from == 0 || (descending ? id < from : id > from);
			if (mine && afterCursor && passes(ticket, filter)) {
				list.add(ticket);
			}
		}
		list.sort((a, b) -> (descending ? -1 : 1) * Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
		JsonArray briefs = new JsonArray();
		for (JsonObject ticket : list.subList(0, Math.min(amount, list.size()))) {
			briefs.add(copy(ticket, "id", "title", "state", "confirm_state", "time"));
		}
		return ok(briefs);
	}

	private static boolean passes(JsonObject ticket, String filter) {
		boolean resolved = "Resolved".equals(ticket.get("state").getAsString());
		int confirm = ticket.get("confirm_state").getAsInt();
		if (filter == null) {
			return true;
		}
		switch (filter) {
			case "unresolved":
				return !resolved;
			case "resolved":
				return resolved;
			case "unconfirmed":
				return resolved && confirm == 0;
			case "unevaluated":
				return confirm == 1;
			case "unfinish":
				return confirm < 2;
			case "resolved_and_unevaluated":
				return resolved && confirm < 2;
			case "finish":
				return confirm == 2;
			default:
				return true;
		}
	}

	private JsonObject detail(JsonObject ticket, int amount) {
		ticket.addProperty("unread", false);
		JsonObject detail = copy(ticket, "id", "state", "confirm_state", "auto_response", "time", "form_fields");
		JsonArray context = ticket.getAsJsonArray("context");
		JsonArray latest = new JsonArray();
		for (int i = Math.max(0, context.size() - amount); i < context.size(); i++) {
			latest.add(context.get(i));
		}
		detail.add("context", latest);
		return detail;
	}

	/**
	 * Chat entries after ("asc") or before ("desc") the entry with id "from" written by "type"; with
	 * no such entry, the first (asc) or the latest (desc) ones.
	 */
	private JsonArray context(JsonObject ticket, StandInRequest request) {
		ticket.addProperty("unread", false);
		JsonArray context = ticket.getAsJsonArray("context");
		String from = request.param("from");
		String type = request.param("type");
		boolean descending = "desc".equals(request.param("sort"));
		int amount = request.intParam("amount", 10);
		int anchor = -1;
		for (int i = 0; i < context.size(); i++) {
			JsonObject entry = context.get(i).getAsJsonObject();
			if (entry.get("id").getAsString().equals(from) && (type == null || type.equals(entry.get("type").getAsString()))) {
				anchor = i;
			}
		}
		int start;
		int end;
		if (descending) {
			end = anchor < 0 ? context.size() : anchor;
			start = Math.max(0, end - amount);
		} else {
			start = anchor + 1;
			end = Math.min(context.size(), start + amount);
		}
		JsonArray page = new JsonArray();
		for (int i = start; i < end; i++) {
			page.add(context.get(i));
		}
		return page;
	}

	private JsonObject newTicket(StandInRequest request) {
		JsonObject category = find(data.getAsJsonArray("support_categories"), request.param("category_id"));
		if (category == null) {
			return fail(400, "no such category");
		}
		int open = 0;
		for (JsonObject ticket : tickets) {
			if (isOwner(ticket, request) && ticket.get("confirm_state").getAsInt() < 2) {
				open++;
			}
		}
		if (open >= data.get("max_open_tickets").getAsInt()) {
			return fail(5206, "too many open tickets");
		}
		JsonArray form = new JsonArray();
		String formData = request.param("form_data");
		if (formData != null) {
			form = JsonParser.parseString(formData).getAsJsonArray();
		}
		String title = category.get("name").getAsString();
		for (JsonElement element : form) {
			JsonObject field = element.getAsJsonObject();
			String value = field.has("value") ? field.get("value").getAsString() : "";
			if ("file".equals(field.get("type").getAsString())) {
				List<String> urls = new ArrayList<>();
				for (String key : value.split(",")) {
					if (request.files.containsKey(key)) {
						urls.add(storeImage(request, request.files.get(key)));
					}
				}
				field.addProperty("value", String.join(",", urls));
			} else if (title.equals(category.get("name").getAsString()) && !value.isEmpty()) {
				title = value;
			}
		}
		JsonObject ticket = new JsonObject();
		ticket.addProperty("id", String.valueOf(++lastTicketId));
		ticket.addProperty("owner", owner(request));
		if (request.param("email") != null) {
			ticket.addProperty("email", request.param("email"));
		}
		ticket.addProperty("category_id", category.get("id").getAsInt());
		ticket.addProperty("title", title);
		ticket.addProperty("time", System.currentTimeMillis() / 1000);
		ticket.addProperty("state", "Pending");
		ticket.addProperty("confirm_state", 0);
		ticket.addProperty("unread", false);
		if (category.has("auto_response")) {
			ticket.add("auto_response", category.get("auto_response"));
		}
		ticket.add("form_fields", form);
		ticket.add("context", new JsonArray());
		for (String field : new String[] {"server_id", "vip_level", "device_info", "game_info", "iggid"}) {
			if (request.param(field) != null) {
				ticket.addProperty(field, request.param(field));
			}
		}
		tickets.add(ticket);
		JsonArray answer = new JsonArray();
		answer.add(copy(ticket, "id", "auto_response"));
		return ok(answer);
	}

	/**
	 * A text or image reply becomes a chat entry (answer: its id); a confirmation sets the ticket
	 * resolved (solved, useful) or open again (unsolved, useless); an evaluation is kept and
	 * finishes the ticket.
	 */
	private JsonObject reply(JsonObject ticket, StandInRequest request) {
		if (ticket == null) {
			return fail(404, "no such ticket");
		}
		String type = String.valueOf(request.param("type"));
		JsonElement content = content(request);
		switch (type) {
			case "text":
			case "image": {
				String text = content.getAsString();
				if ("image".equals(type)) {
					byte[] image = request.files.get("image");
					if (image == null) {
						return fail(400, "no image");
					}
					text = storeImage(request, image);
				}
				JsonArray context = ticket.getAsJsonArray("context");
				int id = 0;
				for (JsonElement entry : context) {
					id = Math.max(id, entry.getAsJsonObject().get("id").getAsInt());
				}
				JsonObject entry = new JsonObject();
				entry.addProperty("id", String.valueOf(id + 1));
				entry.addProperty("type", "user");
				entry.addProperty("content_type", type);
				entry.addProperty("content", text);
				entry.addProperty("time", System.currentTimeMillis() / 1000);
				// Every chat entry carries the sum paid with it, "0" when none.
				entry.addProperty("amount", "0");
				context.add(entry);
				ticket.addProperty("state", "Pending");
				JsonObject replyId = new JsonObject();
				replyId.addProperty("id", String.valueOf(id + 1));
				return ok(replyId);
			}
			case "confirmation": {
				String answer = content.getAsString();
				boolean solved = "solved".equals(answer) || "useful".equals(answer);
				if (!solved && !"unsolved".equals(answer) && !"useless".equals(answer)) {
					return fail(400, "a confirmation is solved, unsolved, useful or useless");
				}
				ticket.addProperty("state", solved ? "Resolved" : "Pending");
				ticket.addProperty("confirm_state", solved ? 1 : 0);
				return ok(status("ok"));
			}
			case "evaluation":
				ticket.add("evaluation", content.getAsJsonObject());
				ticket.addProperty("confirm_state", 2);
				return ok(status("ok"));
			default:
				return fail(400, "unknown reply type");
		}
	}

	private String storeImage(StandInRequest request, byte[] image) {
		images.add(image);
		return (https ? "https://" : "http://") + request.host + "/v1/support/image/" + (images.size() - 1);
	}

	/** The "content" of the form field "values", a JSON object such as {"content":"useful"}. */
	private static JsonElement content(StandInRequest request) {
		return JsonParser.parseString(request.param("values")).getAsJsonObject().get("content");
	}

	private JsonObject ownTicket(String id, StandInRequest request) {
		JsonObject ticket = findTicket(id);
		return ticket != null && isOwner(ticket, request) ? ticket : null;
	}

	private JsonObject findTicket(String id) {
		for (JsonObject ticket : tickets) {
			if (ticket.get("id").getAsString().equals(id)) {
				return ticket;
			}
		}
		return null;
	}

	private static boolean isOwner(JsonObject ticket, StandInRequest request) {
		return ticket.get("owner").getAsString().equals(owner(request));
	}

	private static String owner(StandInRequest request) {
		String iggId = request.header("Iggid");
		return iggId == null || iggId.isEmpty() ? String.valueOf(request.header("Deviceid")) : iggId;
	}

	/** The entries whose parent_id is the given one (none given: those without a parent). */
	private static JsonArray children(JsonArray all, String parentId, String... fields) {
		JsonArray result = new JsonArray();
		for (JsonElement element : all) {
			JsonObject item = element.getAsJsonObject();
			String parent = item.has("parent_id") ? item.get("parent_id").getAsString() : null;
			if (parentId == null ? parent == null : parentId.equals(parent)) {
				result.add(copy(item, fields));
			}
		}
		return result;
	}

	private static JsonObject find(JsonArray all, String id) {
		for (JsonElement element : all) {
			if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject copy(JsonObject from, String... fields) {
		JsonObject to = new JsonObject();
		for (String field : fields) {
			if (from.has(field)) {
				to.add(field, from.get(field).deepCopy());
			}
		}
		return to;
	}

	private static JsonArray status(String text) {
		JsonArray list = new JsonArray();
		list.add(text);
		return list;
	}

	private static JsonObject ok(JsonElement data) {
		return envelope(0, "", data);
	}

	private static JsonObject fail(int code, String message) {
		return envelope(code, message, new JsonArray());
	}

	private static JsonObject envelope(int code, String message, JsonElement data) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject envelope = new JsonObject();
		envelope.add("error", error);
		envelope.add("data", data);
		return envelope;
	}
}
