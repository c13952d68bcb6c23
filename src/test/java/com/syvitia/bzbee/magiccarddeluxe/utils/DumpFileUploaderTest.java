/*
 * Runs uploadDumpFiles against a local HttpServer that answers 200 to every post except the one
 * naming refused.dmp, which gets 500. The test checks that only the .dmp files are posted, each as
 * a multipart file part, and that only the accepted file is deleted. The upload runs off the test
 * thread, so the test waits on a latch for both posts and then polls for the deletion.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DumpFileUploaderTest {
	@Test
	public void dumpsTheServerTookAreDeletedTheOthersStay() throws Exception {
		File dir = Files.createTempDirectory("dumps").toFile();
		write(new File(dir, "taken.dmp"), "crash one");
		write(new File(dir, "refused.dmp"), "crash two");
		write(new File(dir, "cache.txt"), "not a dump");
		final StringBuilder received = new StringBuilder();
		// One count per .dmp file; cache.txt must never be posted.
		final CountDownLatch posts = new CountDownLatch(2);
		// Port 0 lets the system choose a free port, which getAddress() reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dump/upload", exchange -> {
			String body = new String(NetTool.readAll(exchange.getRequestBody()), "UTF-8");
			received.append(body);
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(body.contains("refused.dmp") ? 500 : 200, -1);
			exchange.close();
			posts.countDown();
		});
		server.start();
		try {
			DumpFileUploader.getInstance().uploadDumpFiles(dir.getPath(),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/dump/upload");
			assertTrue(posts.await(10, TimeUnit.SECONDS));
			// The file may be deleted after the response arrives, so this polls up to 100 × 50 ms
			// = 5 s.
			for (int i = 0; i < 100 && new File(dir, "taken.dmp").exists(); i++) Thread.sleep(50);
		} finally {
			server.stop(0);
		}
		assertFalse(new File(dir, "taken.dmp").exists());
		assertTrue(new File(dir, "refused.dmp").exists());
		assertTrue(new File(dir, "cache.txt").exists());
		// Exact multipart layout: field name and filename, octet-stream type, a blank line, the
		// raw content, then CRLF.
		assertTrue(received.toString().contains("name=\"file\"; filename=\"taken.dmp\"\r\nContent-Type: application/octet-stream\r\n\r\ncrash one\r\n"));
		// The text file's content must not appear in any request.
		assertEquals(-1, received.indexOf("not a dump"));
	}

	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
