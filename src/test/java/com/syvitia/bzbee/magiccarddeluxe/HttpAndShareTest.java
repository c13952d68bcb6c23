/*
 * Drives the game's HTTP-loading and share messages end to end: each test starts the launcher
 * activity, sends a request frame with GameFrames.send and reads the game's reply with
 * GameFrames.answer. The HTTP tests serve a fixed JSON body from a JDK HttpServer on a free
 * loopback port, or aim at port 1 and at an empty URL to get the failure replies. The share tests
 * grant INTERNET, catch the activity the game starts for a result and feed back a Facebook
 * protocol result intent through onActivityResult, so the reply code follows success, cancel or
 * error.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.answer;
import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.InetSocketAddress;

/** HTTP loading 10087 (answered with 10088) and platform share 10100 (answered with 10101). */
@RunWith(RobolectricTestRunner.class)
public class HttpAndShareTest {
	private MagicCardDeluxe m_game;

	@Before
	public void startGame() {
		// Binding the advertising-id service action fails at once, as on a device without Google
		// Play services.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		m_game = Robolectric.buildActivity(MagicCardDeluxe.class).setup().get();
		// Drains the frames sent during startup so answer() only meets replies to this test's
		// messages.
		DataLayer.takeFrames();
	}

	@Test
	public void httpLoadingAnswersTheBodyTheUrlServes() throws Exception {
		// Port 0 lets the system choose a free port; the URL is then built from the bound address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/notice.json", exchange -> {
			byte[] body = "{\"notice\":1}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice.json";
		try {
			send(10087, url, "");
			assertEquals("1|" + url + "|{\"notice\":1}", answer(10088, 2));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpLoadingFailsForAnUnreachableUrlAndForNone() throws Exception {
		// Nothing listens on port 1, giving code 2 with the URL and an empty body; an empty URL
		// gives code 3 with neither.
		send(10087, "http://127.0.0.1:1/notice.json", "");
		assertEquals("2|http://127.0.0.1:1/notice.json|", answer(10088, 2));
		send(10087, "", "");
		assertEquals("3||", answer(10088, 2));
	}

	/** Shares the link; the Facebook dialog's activity, played here, ends with this result. */
	private String share(int resultCode, Bundle results, FacebookException error) throws Exception {
		shadowOf(m_game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		send(10100, "https://game.example/invite");
		// Its request code and intent are passed back below so the result matches the request the
		// game made.
		IntentForResult dialog = shadowOf(m_game).getNextStartedActivityForResult();
		m_game.onActivityResult(dialog.requestCode, resultCode,
				NativeProtocol.createProtocolResultIntent(dialog.intent, results, error));
		return answer(10101, 1);
	}

	@Test
	public void platformShareAnswersTheDialogsSuccess() throws Exception {
		Bundle posted = new Bundle();
		posted.putString("post_id", "10_20");
		assertEquals("0|", share(Activity.RESULT_OK, posted, null));
	}

	@Test
	public void platformShareAnswersTheDialogsCancelAndError() throws Exception {
		assertEquals("2|", share(Activity.RESULT_CANCELED, null, new FacebookOperationCanceledException()));
		assertEquals("1|network down", share(Activity.RESULT_CANCELED, null, new FacebookException("network down")));
	}
}
