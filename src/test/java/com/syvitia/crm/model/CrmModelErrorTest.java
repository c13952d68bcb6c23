package com.syvitia.crm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.IGGMessageManager;
import com.syvitia.crm.ext.message.MessageType;
import com.syvitia.crm.model.CrmModelTest.Answer;
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.bean.FAQType;
import com.syvitia.crm.model.message.bean.Message;
import com.syvitia.crm.model.message.bean.State;
import com.syvitia.crm.model.message.bean.Support;
import com.syvitia.crm.model.ticket.bean.CommitTicketRepose;
import com.syvitia.crm.model.ticket.bean.ReplyId;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.bean.PushCommonMessageInfo;
import com.syvitia.sdk.push.IGGNotificationMessageCenter;
import com.syvitia.stubs.crmserver.CrmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * What the pages get when the CRM server answers with an error code, with a body that is not JSON,
 * or not at all, and the requests the models refuse to send.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmModelErrorTest {

	/**
	 * The same singleton CrmModelTest uses, so model state can carry over between tests.
	 */
	ModelFacade models = ModelFacade.getInstance();

	@Before
	public void player() {
		// Requests go out over plain http, matching CrmServer.start(false) and the http-only
		// server bound below.
		IGGSDK.sharedInstance().setSwitchHttps(false);
		IGGCRM.sharedInstance(RuntimeEnvironment.getApplication()).setIGGCRMDelegate(CrmModelTest.player("10001"));
	}

	@Test
	public void errorCodeGivesNoDataAndTheCode() throws Exception {
		CrmServer server = CrmServer.start(false);
		try {
			Answer<FAQInfo> missing = new Answer<>();
			// An unknown FAQ id arrives through onSuccess with null, not through onError.
			models.getFaqModel().requestFaqInfo(999, missing.faq());
			assertNull(missing.get());

			// Player 10001 has ticket 1 open; the stand-in allows three open tickets.
			Answer<ArrayList<CommitTicketRepose>> reposes = null;
			// Ticket 1 plus the first two commits make three open tickets, so the third commit
			// gets a null list and code 5206.
			for (int i = 0; i < 3; i++) {
				reposes = new Answer<>();
				models.getTicketModule().commitTicket(CrmModelTest.param(11), reposes.reposes());
				// Waits for each commit before the next, so the open-ticket count is exact.
				reposes.get();
			}
			assertNull(reposes.get());
			assertEquals(5206, reposes.code);
		} finally {
			server.stop();
		}
	}

	@Test
	public void bodyThatIsNotJsonGivesNoData() throws Exception {
		// A literal address avoids any name lookup; port 80 is where the http requests land.
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 80), 0);
		busy.createContext("/", exchange -> {
			byte[] page = "<html>busy</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		busy.start();
		try {
			Answer<ArrayList<FAQType>> types = new Answer<>();
			models.faqModel().requestFaqCategories(-1, types.faqTypes());
			assertNull(types.get());

			Answer<ArrayList<CommitTicketRepose>> reposes = new Answer<>();
			models.getTicketModule().commitTicket(CrmModelTest.param(11), reposes.reposes());
			assertNull(reposes.get());
			// -1 differs from Answer's default of -2, which shows onCommitReposes was called with
			// -1.
			assertEquals(-1, reposes.code);

			Answer<State> state = new Answer<>();
			models.getMessageModel().loadState(state.state());
			assertNull(state.get());

			// A support push still reaches the listener, with no support data.
			CompletableFuture<Support> pushed = new CompletableFuture<>();
			// The manager is initialised before subscribing and stopped at the end, so the
			// listener does not outlive the test.
			IGGMessageManager.sharedMessageManager().init();
			IGGMessageManager.sharedMessageManager().subscribeMessage(MessageType.SUPPORT, new IGGMessageManager.IGGCRMExternalMessageListener() {
				public void onMessageReceive(boolean isPush, PushCommonMessageInfo info, Message message, Support support) {
					pushed.complete(support);
				}
			});
			IGGNotificationMessageCenter.sharedInstance().init(RuntimeEnvironment.getApplication());
			// The push arrives as a broadcast whose m_crm extra holds the message as JSON.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IGGNotificationMessageCenter.MESSAGE_ACTION)
					.putExtra("m_crm", "{\"code\":101,\"id\":0}"));
			// Delivers the broadcast. The listener may complete later, so the get below waits up
			// to 10 s.
			shadowOf(Looper.getMainLooper()).idle();
			// The support data is null because fetching it returned HTML.
			assertNull(pushed.get(10, TimeUnit.SECONDS));
			IGGMessageManager.sharedMessageManager().stop();
		} finally {
			busy.stop(0);
		}
	}

	@Test
	public void noServerGivesTheError() throws Exception {
		Answer<State> state = new Answer<>();
		// requestState with nothing listening completes the future exceptionally, and get() wraps
		// the IOException in an ExecutionException.
		models.getMessageModel().requestState(state.state());
		try {
			state.get();
			throw new AssertionError("answered without a server");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof java.io.IOException);
		}
	}

	@Test
	public void emptyArgumentsAreNotSent() throws Exception {
		CrmServer server = CrmServer.start(false);
		try {
			Answer<ReplyId> noTicket = new Answer<>();
			// A null ticket id, an empty picture path and a null vote: none of these calls may
			// reach the server.
			models.getTicketModel().replyTicket(null, "text", "hello", noTicket.reply());
			Answer<ReplyId> noPicture = new Answer<>();
			models.getTicketModel().replyTicketImage("1", "image", "", 2048, noPicture.reply());
			Answer<ArrayList<String>> noVote = new Answer<>();
			models.faqModel().submitFaqEvaluation(101, "evaluation", null, noVote.strings());

			// Runs last as a marker: once it answers, the server log must hold only its own
			// request.
			Answer<State> state = new Answer<>();
			models.getMessageModel().loadState(state.state());
			state.get();
			assertEquals(Arrays.asList("GET /v1/ping"), server.requests());
			// Not even onError fired for the three refused calls.
			assertFalse(noTicket.answered() || noPicture.answered() || noVote.answered());
		} finally {
			server.stop();
		}
	}
}
