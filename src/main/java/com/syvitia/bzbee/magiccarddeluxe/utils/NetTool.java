package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Blocking HTTP calls to the game's servers; callers run them off the main thread.
 */
public class NetTool {
	public static final String TAG = "NetTool";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * GET; the body decoded with the given charset, or null when the server can't be reached or
	 * answers other than 200.
	 */
	public static String getHtml(String url, String encoding) {
		// A null form makes request send a GET.
		return request(url, null, encoding);
	}

	/**
	 * POST of the values as a form; the body, or "" when the server can't be reached or answers
	 * other than 200.
	 */
	public static String httpPost(String url, Map<String, String> data) {
		// Unlike getHtml, failures come back as "" rather than null, and the body is always
		// decoded as UTF-8.
		String result = request(url, encodeForm(data), "UTF-8");
		return result == null ? "" : result;
	}

	/**
	 * Reports the device's push registration id with what identifies the device and player. The
	 * callers hand the address URL-encoded.
	 */
	public static String registerGcmFromPost(String encodedUrl, String iggId, String gameId, String type,
			String regId, String timezone, String country, String lang, String adTrackingId, String androidId,
			String imei, String serial, String macAddress) {
		// LinkedHashMap keeps the fields in this order in the form body.
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("iggid", iggId);
		data.put("g_id", gameId);
		data.put("type", type);
		data.put("reg_id", regId);
		data.put("timezone", timezone);
		data.put("country", country);
		data.put("lang", lang);
		data.put("ad_tracking_id", adTrackingId);
		data.put("android_id", androidId);
		data.put("imei", imei);
		data.put("serial", serial);
		data.put("mac_address", macAddress);
		try {
			// The address is URL-decoded before use; a malformed encoding throws and gives "".
			return httpPost(URLDecoder.decode(encodedUrl, "UTF-8"), data);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Form encoding; a null value is sent empty.
	 */
	static String encodeForm(Map<String, String> data) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : data.entrySet()) {
				// Pairs are joined by '&', e.g. {a: "x y", b: null} gives "a=x+y&b=".
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	private static String request(String url, String form, String encoding) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// Only a form body makes this a POST; it is written before the response code is asked
			// for.
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any code but 200 gives null, other 2xx codes included.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, url + " answered " + conn.getResponseCode());
				return null;
			}
			// Decoded with the caller's charset; an unknown charset name throws and so gives null.
			return new String(readAll(conn.getInputStream()), encoding);
		} catch (Exception e) {
			Log.d(TAG, url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Reads to the end of the stream and closes it.
	 */
	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buf.write(chunk, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}
}
