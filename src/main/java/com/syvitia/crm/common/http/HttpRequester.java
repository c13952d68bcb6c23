/*
 * Sends HTTP GET and POST requests through URLConnection and returns each response body as a byte
 * array. Callers either block, or use a fixed pool of three worker threads that report back
 * through a RequestCallback. Every request turns spaces in the URL into %20, sets the shared
 * static User-Agent, and applies the same timeouts before adding the caller's headers, which can
 * replace properties set earlier. Multipart requests write the text fields first and then each
 * image, compressed by ImageUtils with IGGConfigure's sample size and quality, between boundary
 * lines. shutdown stops the pool; after it, the executor rejects any further async submission.
 */
package com.syvitia.crm.common.http;

import com.syvitia.crm.common.ImageFormats;
import com.syvitia.crm.common.utils.FileNameUtils;
import com.syvitia.crm.common.utils.ImageUtils;
import com.syvitia.crm.ext.configure.IGGConfigure;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 简单的get post请求以及文件上传类。
 *
 */
public class HttpRequester {
	
	/**
	 * Line terminator required between multipart header lines and around each part body.
	 */
	private static final String crlf = "\r\n";
	/**
	 * Prefixed to the boundary at the start of each part, and appended again to close the body.
	 */
	private static final String boundaryDashes = "--";
	
	/**
	 * Static, so setUserAgent changes the header for every instance and for all requests built
	 * after the call.
	 */
	private static String userAgent = System.getProperty("http.agent");

	/**
	 * At most three async requests run at once; the executor queues further submissions until a
	 * thread is free.
	 */
	private ExecutorService workers = Executors.newFixedThreadPool(3);

	public static void setUserAgent(String userAgent)
	{
		HttpRequester.userAgent = userAgent;
	}

	public byte[] fetchBytes(final String url, final Map<String, String> requestHeaders) throws Exception {

		// Only spaces are escaped; every other character of the URL is passed to URL unchanged.
		String cleanUrl = url.replaceAll(" ", "%20");
		URLConnection connection = new URL(cleanUrl).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);

		applyTimeouts(connection);

		if(requestHeaders != null && requestHeaders.size() > 0){
			for(String key : requestHeaders.keySet()){
				connection.setRequestProperty(key, requestHeaders.get(key));
			}
		}

		connection.connect();
		// For HTTP URLs, an error status makes getInputStream throw, so the exception propagates
		// to the caller.
		InputStream inputStream = connection.getInputStream();
		return readStream(inputStream);

	}

	/**
	 * The form body comes from buildQuery, which writes keys and values exactly as given, joined
	 * by = and &.
	 */
	public byte[] postUrlEncoded(String url, Map<String, String> requestHeaders, Map<String, String> post) throws Exception {

		String cleanUrl = url.replaceAll(" ", "%20");
		URLConnection connection = new URL(cleanUrl).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);

		applyTimeouts(connection);

		if(requestHeaders != null && requestHeaders.size() > 0){
			for(String key : requestHeaders.keySet()){
				connection.setRequestProperty(key, requestHeaders.get(key));
			}
		}

		// setDoOutput must be set before getOutputStream is called; for HTTP it also turns the
		// request into a POST.
		connection.setDoOutput(true);
		connection.setDoInput(true);

		StringBuilder params = buildQuery(post);
		// PrintWriter encodes the text with the platform default charset.
		PrintWriter writer = new PrintWriter(connection.getOutputStream());
		writer.print(params.toString());
		writer.flush();

		InputStream inputStream = connection.getInputStream();
		return readStream(inputStream);

	}

	/**
	 * maxSizeKb and the IGGConfigure sample size and quality are passed to ImageUtils.compressImage
	 * for each file before it is written.
	 */
	public byte[] postMultipart(String url, Map<String, String> requestHeaders, Map<String, String> post,  Map<String, String> multipart, int maxSizeKb) throws Exception {

		String cleanUrl = url.replaceAll(" ", "%20");
		URLConnection connection = new URL(cleanUrl).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);

		applyTimeouts(connection);
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");

		// With the two-dash prefix, each part opens with -------igg---crm and the body ends with
		// -------igg---crm--, matching the boundary announced in Content-Type.
		String BOUNDARY = "-----igg---crm";
		connection.setRequestProperty("Content-Type", HttpConstants.ContentTypes.multipartFormData + ";boundary=" + BOUNDARY);
		connection.setDoOutput(true);
		connection.setDoInput(true);

		// Caller headers are applied after Content-Type, so a Content-Type entry here replaces the
		// multipart boundary header.
		if(requestHeaders != null && requestHeaders.size() > 0){
			for(String key : requestHeaders.keySet()){
				connection.setRequestProperty(key, requestHeaders.get(key));
			}
		}

		DataOutputStream output = new DataOutputStream(connection.getOutputStream());

		if(post != null && post.size() > 0){
			for(String key : post.keySet()){
				// Each part opens with the boundary; one closing delimiter follows the last part.
				output.writeBytes(boundaryDashes + BOUNDARY + crlf);
				output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";" + crlf);
				output.writeBytes(crlf);
				// Field values are encoded with the platform default charset.
				output.write(post.get(key).getBytes());
				output.writeBytes(crlf);
			}
		}

		if(multipart != null && multipart.size() > 0){
			for(String key : multipart.keySet()){
				output.writeBytes(boundaryDashes + BOUNDARY + crlf);
				// The filename sent here is the map value itself, which is also the path handed to
				// compressImage.
				output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";" + "filename=\"" + multipart.get(key) + "\"" + crlf);
				output.writeBytes(crlf);
				InputStream fis = ImageUtils.compressImage(multipart.get(key), maxSizeKb, IGGConfigure.sharedInstance().getInSampleSize(), IGGConfigure.sharedInstance().getQuality());
				// The compressed image is copied into an array sized by available() with a single
				// read call.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				output.write(buffer);
				fis.close();
				output.writeBytes(crlf);
			}
		}
		// The closing delimiter is written even when both maps are empty, giving a body made of
		// that line alone.
		output.writeBytes(boundaryDashes + BOUNDARY + boundaryDashes + crlf);

		output.flush();

		InputStream inputStream = connection.getInputStream();
		return readStream(inputStream);
	}

	public void postMultipartAsync(final String url, final Map<String, String> requestHeaders,
								final Map<String, String> post,
								final Map<String, String> multipart, final int maxSizeKb,
								final RequestCallback requestCallback) throws IOException {
		// Returns at once. The whole request runs on a pool thread, and any exception inside it is
		// printed and passed to onFailure, including one thrown by onSuccess itself.
		workers.submit(new Runnable() {
			@Override
			public void run() {
				try
				{
					String cleanUrl = url.replaceAll(" ", "%20");
					URLConnection connection = new URL(cleanUrl).openConnection();
					connection.setRequestProperty("User-Agent", userAgent);

					applyTimeouts(connection);
					connection.setUseCaches(false);
					connection.setDoOutput(true);
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Cache-Control", "no-cache");

					String BOUNDARY = "-----igg---crm";
					connection.setRequestProperty("Content-Type", HttpConstants.ContentTypes.multipartFormData + ";boundary=" + BOUNDARY);
					connection.setDoOutput(true);
					connection.setDoInput(true);

					if(requestHeaders != null && requestHeaders.size() > 0){
						for(String key : requestHeaders.keySet()){
							connection.setRequestProperty(key, requestHeaders.get(key));
						}
					}

					DataOutputStream output = new DataOutputStream(connection.getOutputStream());

					if(post != null && post.size() > 0){
						for(String key : post.keySet()){
							output.writeBytes(boundaryDashes + BOUNDARY + crlf);
							output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";" + crlf);
							output.writeBytes(crlf);
							output.write(post.get(key).getBytes());
							output.writeBytes(crlf);
						}
					}

					if(multipart != null && multipart.size() > 0){
						for(String key : multipart.keySet()){
							output.writeBytes(boundaryDashes + BOUNDARY + crlf);
							output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";" + "filename=\""
									+ FileNameUtils.getFileName(ImageFormats.ImageExtensions.jpgExtension, multipart.get(key)) + "\"" + crlf);
							output.writeBytes(crlf);
							//下面是处理图片大小
							InputStream ins =
									ImageUtils.compressImage(multipart.get(key), maxSizeKb, IGGConfigure.sharedInstance().getInSampleSize(), IGGConfigure.sharedInstance().getQuality());
							byte[] buffer = new byte[ins.available()];
							ins.read(buffer);
							output.write(buffer);
							ins.close();
							output.writeBytes(crlf);
						}
					}
					output.writeBytes(boundaryDashes + BOUNDARY + boundaryDashes + crlf);

					output.flush();

					InputStream inputStream = connection.getInputStream();
					byte[] response = readStream(inputStream);
					// The callback runs on the pool thread, not on the thread that submitted the
					// request.
					requestCallback.onSuccess(response);
				}catch (Exception e){
					e.printStackTrace();
					requestCallback.onFailure(e);
				}
			}
		});
	}

	public void postUrlEncodedAsync(final String url, final Map<String, String> requestHeaders, final Map<String, String> post,
							   final RequestCallback requestCallback) throws IOException {
		workers.submit(new Runnable() {
			@Override
			public void run() {
				try{
					String cleanUrl = url.replaceAll(" ", "%20");
					URLConnection connection = new URL(cleanUrl).openConnection();
					connection.setRequestProperty("User-Agent", userAgent);

					applyTimeouts(connection);

					if (requestHeaders != null && requestHeaders.size() > 0) {
						for (String key : requestHeaders.keySet()) {
							connection.setRequestProperty(key, requestHeaders.get(key));
						}
					}

					connection.setDoOutput(true);
					connection.setDoInput(true);

					StringBuilder params = buildQuery(post);
					PrintWriter writer = new PrintWriter(connection.getOutputStream());
					writer.print(params.toString());
					writer.flush();

					InputStream inputStream = connection.getInputStream();
					byte[] response = readStream(inputStream);
					requestCallback.onSuccess(response);
				}catch (Exception e){
					e.printStackTrace();
					requestCallback.onFailure(e);
				}
			}
		});
	}

	/**
	 * The body string is written as is, and no Content-Type is set unless the caller's headers
	 * supply one.
	 */
	public void postBodyAsync(final String url, final Map<String, String> requestHeaders,  final String body,
									final RequestCallback requestCallback) throws IOException {
		workers.submit(new Runnable() {
			@Override
			public void run() {
				try{
					String cleanUrl = url.replaceAll(" ", "%20");
					URLConnection connection = new URL(cleanUrl).openConnection();
					connection.setRequestProperty("User-Agent", userAgent);

					applyTimeouts(connection);

					if (requestHeaders != null && requestHeaders.size() > 0) {
						for (String key : requestHeaders.keySet()) {
							connection.setRequestProperty(key, requestHeaders.get(key));
						}
					}

					connection.setDoOutput(true);
					connection.setDoInput(true);

					PrintWriter writer = new PrintWriter(connection.getOutputStream());
					writer.print(body);
					writer.flush();

					InputStream inputStream = connection.getInputStream();
					byte[] response = readStream(inputStream);
					requestCallback.onSuccess(response);
				}catch (Exception e){
					e.printStackTrace();
					requestCallback.onFailure(e);
				}
			}
		});
	}

	public void fetchAsync(final String url, final Map<String, String> requestHeaders,
								final RequestCallback requestCallback) throws IOException {
		workers.submit(new Runnable() {
			@Override
			public void run() {
				try{
					String cleanUrl = url.replaceAll(" ", "%20");
					URLConnection connection = new URL(cleanUrl).openConnection();
					connection.setRequestProperty("User-Agent", userAgent);

					applyTimeouts(connection);

					if (requestHeaders != null && requestHeaders.size() > 0) {
						for (String key : requestHeaders.keySet()) {
							connection.setRequestProperty(key, requestHeaders.get(key));
						}
					}

					connection.connect();

					InputStream inputStream = connection.getInputStream();
					byte[] response = readStream(inputStream);
					requestCallback.onSuccess(response);
				}catch (Exception e){
					e.printStackTrace();
					requestCallback.onFailure(e);
				}
			}
		});

	}

	/**
	 * shutdownNow interrupts running requests and drops queued ones without invoking their
	 * callbacks.
	 */
	public void shutdown() {
		workers.shutdownNow();
	}

	/**
	 * Joins pairs in map iteration order and then drops the trailing ampersand; for example {a=1,
	 * b=2} gives a=1&b=2&, which becomes a=1&b=2, and a null or empty map gives an empty string.
	 */
	private StringBuilder buildQuery(Map<String, String> post){
		StringBuilder params = new StringBuilder("");

		if(post != null && post.size() > 0){
			for(String key : post.keySet()){
				params.append(key).append("=").append(post.get(key)).append("&");
			}
		}

		if(params.length() > 0)
			params.deleteCharAt(params.length() -1);

		return params;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes it, so the caller
	 * gets the whole body and must not reuse the stream.
	 */
	public byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			bs.write(buffer, 0, len);
		}
		bs.close();
		inputStream.close();
		return bs.toByteArray();
	}

	private void applyTimeouts(URLConnection connection){
		// Allows 10 seconds (10 × 1000 ms) to connect and 30 seconds between reads before a
		// timeout exception.
		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(30 * 1000);
	}

}
