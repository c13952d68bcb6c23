/*
 * Sends form-encoded GET and POST requests, each on a new thread, and delivers the outcome to a
 * listener on the main thread. getRequest puts the encoded parameters in the query string and
 * postRequest sends them as the body. Both go through request, which reads the response with read
 * and turns the status into an IGGError.
 */
package com.syvitia.sdk.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvitia.sdk.error.IGGError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP requests to the SDK's servers. Each runs on its own thread; the listener is called on the
 * main thread with the status code and the body. An error is reported when the request fails or
 * the status is not 200.
 */
public class IGGService {

    private static final String TAG = "IGGService";
    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    public interface GeneralRequestListener {
        void onGeneralRequestFinished(IGGError error, Integer respCode, String data);
    }

    public void getRequest(String url, Map<String, String> params, GeneralRequestListener listener) {
        String query = encode(params);
        request("GET", query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, listener);
    }

    public void postRequest(String url, Map<String, String> params, GeneralRequestListener listener) {
        request("POST", url, encode(params), listener);
    }

    private void request(final String method, final String url, final String body, final GeneralRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IGGError error;
                Integer code = null;
                String data = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    code = connection.getResponseCode();
                    // Statuses of 400 and above carry their body in the error stream. Any status
                    // other than 200, such as 204 or 404, still gives a remote error with that
                    // status as its code, and the body is handed on as well.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    data = in != null ? read(in) : "";
                    connection.disconnect();
                    error = code == 200 ? IGGError.NoneError() : IGGError.remoteError(null, code);
                } catch (Exception e) {
                    Log.e(TAG, method + " " + url + " failed: " + e);
                    // A thrown exception leaves code and data null and gives a remote error with
                    // code 0.
                    error = IGGError.remoteError(e);
                }
                final IGGError finalError = error;
                final Integer finalCode = code;
                final String finalData = data;
                // The listener is posted to the main looper whether the request succeeded or
                // failed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGeneralRequestFinished(finalError, finalCode, finalData);
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until read reports no more bytes, then decodes the whole body as UTF-8 at once, so
        // multi-byte characters split across buffers stay intact.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                try {
                    // A null value is sent as an empty value; the pairs come in the map's
                    // iteration order.
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this is not expected to happen.
                    throw new RuntimeException(e);
                }
            }
        }
        return builder.toString();
    }
}
