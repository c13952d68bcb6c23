/*
 * Part of the stand-in servers (CRM, payment, push, sending.io, sign-up tracking): the HTTPS server
 * each of them listens with, serving the self-signed certificate in the keystore it names (password
 * "standin"), which the tests' JVM trusts.
 */
package com.syvitia.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInTls {
	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

	public static HttpsServer createServer(InetSocketAddress address, String keystoreResource) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = StandInTls.class.getResourceAsStream(keystoreResource)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return server;
	}
}
