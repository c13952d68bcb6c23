/*
 * Part of the stand-in servers (CRM, payment, push, sending.io, crash-dump and tracking): a request
 * as they read it (query, form or multipart values, uploaded files, or the plain body) and the JSON
 * answer they give.
 */
package com.syvitia.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInRequest {
	private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	public final Map<String, String> params = new HashMap<>();
	/** The uploaded files by part name, and the name each was sent under. */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, String> fileNames = new HashMap<>();
	public final HttpExchange exchange;
	public final String host;
	public String body = "";

	public StandInRequest(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.host = exchange.getRequestHeaders().getFirst("Host");
		parseQuery(exchange.getRequestURI().getRawQuery());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		byte[] bytes = out.toByteArray();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("multipart/form-data")) {
			parseMultipart(bytes, contentType.substring(contentType.indexOf("boundary=") + 9));
		} else if (contentType.startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(bytes, StandardCharsets.UTF_8));
		} else {
			body = new String(bytes, StandardCharsets.UTF_8);
		}
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String param(String name) {
		return params.get(name);
	}

	public int intParam(String name, int otherwise) {
		String value = params.get(name);
		return value == null ? otherwise : Integer.parseInt(value);
	}

	/** A JSON answer on a connection that closes after it. */
	public static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void parseQuery(String query) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Each part between boundary lines, up to the closing line ("--boundary--"); what follows it is
	 * not read, as a server reads it.
	 */
	private void parseMultipart(byte[] bytes, String boundary) {
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			if (part.startsWith("--")) {
				break;
			}
			int headEnd = part.indexOf("\r\n\r\n");
			if (!part.startsWith("\r\n") || headEnd < 0) {
				continue;
			}
			String head = part.substring(2, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher name = PART_NAME.matcher(head);
			if (!name.find()) {
				continue;
			}
			byte[] value = content.getBytes(StandardCharsets.ISO_8859_1);
			Matcher fileName = FILE_NAME.matcher(head);
			if (fileName.find()) {
				files.put(name.group(1), value);
				fileNames.put(name.group(1), fileName.group(1));
			} else {
				params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
	}
}
