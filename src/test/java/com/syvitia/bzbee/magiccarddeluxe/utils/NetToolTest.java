/*
 * Exercises NetTool's HTTP helpers against a local HttpServer with one context that records each
 * request body and answers with a fixed JSON body. A new server starts on a free port before each
 * test and is stopped after it; m_base holds its address.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetToolTest {
	private HttpServer m_server;
	/**
	 * Filled on the server's thread; read only after the client call has returned.
	 */
	private final List<String> m_bodies = new ArrayList<String>();
	private String m_base;

	@Before
	public void startServer() throws Exception {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/api/register_device.php", exchange -> {
			m_bodies.add(new String(NetTool.readAll(exchange.getRequestBody()), "UTF-8"));
			byte[] answer = "{\"error\":{\"code\":0}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	@Test
	public void registrationGoesToTheAddressTheCallersEncodeAsAForm() throws Exception {
		// The address is passed URL-encoded and still reaches the server, so registerGcmFromPost
		// decodes it before posting.
		String result = NetTool.registerGcmFromPost(URLEncoder.encode(m_base + "/api/register_device.php", "UTF-8"),
				"7", "1051019902", "3", "reg 1", "8.0", "TW", "zh", "", "a1", "", "s1", null);
		assertEquals("{\"error\":{\"code\":0}}", result);
		// Fields come in argument order; a space is sent as '+', and both empty and null arguments
		// become empty values.
		assertEquals("iggid=7&g_id=1051019902&type=3&reg_id=reg+1&timezone=8.0&country=TW&lang=zh"
				+ "&ad_tracking_id=&android_id=a1&imei=&serial=s1&mac_address=", m_bodies.get(0));
	}

	@Test
	public void failureIsNullForAPageAndEmptyForAPost() {
		// An unknown path fails the GET, and getHtml returns null.
		assertNull(NetTool.getHtml(m_base + "/missing", "UTF-8"));
		// With the server stopped the post cannot connect, and httpPost returns an empty string
		// rather than null.
		m_server.stop(0);
		assertEquals("", NetTool.httpPost(m_base + "/api/register_device.php", new java.util.HashMap<String, String>()));
	}
}
