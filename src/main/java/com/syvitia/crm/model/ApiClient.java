package com.syvitia.crm.model;

import com.syvitia.crm.common.http.HttpRequester;
import com.syvitia.crm.common.http.RequestCallback;
import com.syvitia.sdk.IGGURLHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the CRM API at IGGURLHelper.getCRMApiURL() + version + path, run by an
 * HttpRequester; each answer's body reaches the callback as text.
 */
public class ApiClient {

	/**
	 * Created lazily, and set back to null by release.
	 */
	private static ApiClient instance;

	private HttpRequester requester = new HttpRequester();

	/**
	 * Synchronized so two threads cannot each create a client.
	 */
	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * Query values go into the URL as given: a caller encodes what needs it. Null values are left
	 * out.
	 */
	public void get(String version, String path, Map<String, String> headers, Map<String, String> query,
			ApiCallback callback) throws IOException {
		StringBuilder url = new StringBuilder(getUrl(version, path));
		// The separator becomes '&' only after a value is appended. Skipped nulls leave no stray
		// '&': {a=1, b=null, c=2} gives path?a=1&c=2, in the map's iteration order.
		char separator = '?';
		if (query != null) {
			for (Map.Entry<String, String> entry : query.entrySet()) {
				if (entry.getValue() != null) {
					url.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
					separator = '&';
				}
			}
		}
		// The callback runs on a worker thread, so a page must switch to the UI thread before
		// touching views.
		requester.fetchAsync(url.toString(), headers, toRequestCallback(callback));
	}

	/**
	 * Sends the fields form-urlencoded (UTF-8); null values are left out.
	 */
	public void post(String version, String path, Map<String, String> headers, Map<String, String> params,
			ApiCallback callback) throws IOException {
		requester.postUrlEncodedAsync(getUrl(version, path), headers, encode(params), toRequestCallback(callback));
	}

	public void postJson(String version, String path, Map<String, String> headers, String body,
			ApiCallback callback) throws IOException {
		requester.postBodyAsync(getUrl(version, path), headers, body, toRequestCallback(callback));
	}

	/**
	 * Sends the fields and the pictures (file paths) as multipart form data; each picture is
	 * shrunk to at most maxSizeKb kilobytes first.
	 */
	public void upload(String version, String path, Map<String, String> headers, Map<String, String> params,
			Map<String, String> files, int maxSizeKb, ApiCallback callback) throws IOException {
		requester.postMultipartAsync(getUrl(version, path), headers, params, files, maxSizeKb, toRequestCallback(callback));
	}

	/**
	 * Stops the requests under way; the next getInstance starts a new client.
	 */
	public void release() {
		// This is the same monitor getInstance locks, since it is static synchronized, so release
		// and getInstance cannot interleave.
		synchronized (ApiClient.class) {
			requester.shutdown();
			// Only the current client clears the field; an older client released later must not
			// drop a newer one.
			if (instance == this) {
				instance = null;
			}
		}
	}

	private String getUrl(String version, String path) {
		return IGGURLHelper.getCRMApiURL() + version + path;
	}

	/**
	 * The non-null entries, keys and values URL-encoded (UTF-8).
	 */
	static Map<String, String> encode(Map<String, String> params) throws IOException {
		// Always a map, empty when params is null, so callers can iterate it directly.
		Map<String, String> encoded = new HashMap<>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					// Form-style encoding turns a space into '+': "a b&c" becomes "a+b%26c". The
					// "UTF-8" name overload can throw UnsupportedEncodingException, an
					// IOException, which is why the method declares it.
					encoded.put(URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		}
		return encoded;
	}

	static RequestCallback toRequestCallback(final ApiCallback callback) {
		return new RequestCallback() {
			@Override
			public void onSuccess(byte[] response) {
				// Decoded as UTF-8 whatever charset the answer names.
				callback.onResponse(new String(response, StandardCharsets.UTF_8));
			}

			@Override
			public void onFailure(Exception exception) {
				callback.onFailure(exception);
			}
		};
	}
}
