package com.syvitia.crm.model;

import com.syvitia.crm.common.http.HttpRequester;
import com.syvitia.sdk.IGGURLHelper;

import java.io.IOException;
import java.util.Map;

/**
 * Requests to the CRM host's unversioned /api pages (repayments, pay items), with the body handed to
 * the callback as text.
 */
public class HttpManager {

	private static HttpManager instance;

	private HttpRequester requester = new HttpRequester();

	public static synchronized HttpManager getInstance() {
		if (instance == null) {
			instance = new HttpManager();
		}
		return instance;
	}

	/**
	 * Query values are URL-encoded (UTF-8); null values are left out.
	 */
	public void get(String path, Map<String, String> headers, Map<String, String> params, ApiCallback callback)
			throws IOException {
		// Unlike ApiClient there is no version segment; path carries everything after the API URL.
		StringBuilder url = new StringBuilder(IGGURLHelper.getCRMApiURL() + path);
		char separator = '?';
		// Unlike ApiClient.get, values are encoded here, so pass them raw: {q="a b"} gives ?q=a+b.
		// Null params give the bare URL.
		for (Map.Entry<String, String> entry : ApiClient.encode(params).entrySet()) {
			url.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
			separator = '&';
		}
		requester.fetchAsync(url.toString(), headers, ApiClient.toRequestCallback(callback));
	}

	public void post(String path, Map<String, String> headers, Map<String, String> params, ApiCallback callback)
			throws IOException {
		// Encoded the same way as ApiClient.post, with null values dropped.
		requester.postUrlEncodedAsync(IGGURLHelper.getCRMApiURL() + path, headers, ApiClient.encode(params),
				ApiClient.toRequestCallback(callback));
	}
}
