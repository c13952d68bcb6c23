/*
 * Checks a set of one-off game messages, each sent as a frame with GameFrames.send, by what the
 * game does in answer: the activity it starts, a process kill or finish, state set in the SDK and
 * tracking libraries, the requests the local servers record, or a reply frame read with answer or
 * body. Each test starts from a freshly set-up launcher activity, with startup frames, started
 * activities and tracked AppsFlyer events cleared. started() drains the whole queue of started
 * activities on each call, so a test calls it once after each message it checks.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.answer;
import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.body;
import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.JsonObject;
import com.sponsorpay.SponsorPay;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.crm.IGGCRM;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.stubs.collectserver.CollectServer;
import com.syvitia.stubs.sendingserver.SendingServer;
import com.tapjoy.Tapjoy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Update 10017, role info 10029, exit 10085, restart 10086, email 10038, sending.io 10024, live support 10141, Tapjoy 10120, package check 10151. */
@RunWith(RobolectricTestRunner.class)
public class MiscMessagesTest {
	private MagicCardDeluxe m_game;

	@Before
	public void startGame() {
		// A device without Google Play services: binding its advertising-id service fails at once.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// getInstance returns a shared instance, so events from earlier tests would otherwise add
		// to the sign-up test's count.
		AppsFlyerLib.getInstance().trackedEvents.clear();
		m_game = Robolectric.buildActivity(MagicCardDeluxe.class).setup().get();
		// Drains activities started during setup, permission requests among them, so a test's
		// first started() sees only what its own message started.
		started();
		DataLayer.takeFrames();
	}

	/** The last activity the game started since the last call, leaving out permission requests. */
	private Intent started() {
		Intent intent, last = null;
		while ((intent = shadowOf(m_game).getNextStartedActivity()) != null)
			if (last == null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) last = intent;
		return last;
	}

	@Test
	public void updateOpensTheUrlThenEndsTheProcess() throws Exception {
		send(10017, "https://store.example/update");
		assertEquals("https://store.example/update", started().getDataString());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void roleInfoStartsTheServicesAndSignsUpOncePerInstall() throws Exception {
		CollectServer collect = CollectServer.start();
		try {
			// Role info for player 7001 with payment key pay-key; the same message is sent again
			// below to show the sign-up report and event go out once.
			send(10029, "7001", "pay-key");
			// The sign-up report goes once the tracking server, which serves it over https only, has taken it.
			for (int i = 0; i < 500 && !PreferencesMgr.getInstance().getBoolean("af_signup_event_to_dot", false); i++) Thread.sleep(10);
			send(10029, "7001", "pay-key");
			// One report after two role-info messages: the flag set after the first keeps the
			// second from reporting again.
			assertEquals(1, collect.reports().size());
			// The report's game id matches the one the SDK holds below, and iggid is the player id
			// from the message.
			assertEquals("1051019902", collect.reports().get(0).get("g_id"));
			assertEquals("7001", collect.reports().get(0).get("iggid"));
		} finally {
			collect.stop();
		}
		assertEquals("1051019902", IGGSDK.sharedInstance().getGameId());
		assertEquals("pay-key", IGGSDK.sharedInstance().getPaymentKey());
		assertEquals("7001", IGGCRM.getIGGCRMDelegate().getIGGId());
		assertEquals("7001", SponsorPay.userId);
		assertEquals("7001", Tapjoy.userId);
		assertEquals(1, AppsFlyerLib.getInstance().trackedEvents.size());
		assertEquals("SIGN_UP", AppsFlyerLib.getInstance().trackedEvents.get(0).getKey());
	}

	@Test
	public void exitFinishesAndRestartStartsTheLauncherAgain() throws Exception {
		// Restart (10086) must start the launcher class with FLAG_ACTIVITY_CLEAR_TOP set; exit
		// (10085) then leaves the activity finishing.
		send(10086);
		Intent intent = started();
		assertEquals(MagicCardDeluxe.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		send(10085);
		assertTrue(m_game.isFinishing());
	}

	@Test
	public void sendEmailAnswersThatNoEmailToolExistsElseOpensTheMailUrl() throws Exception {
		send(10038, "mailto:help@example.com", "Hi", "Text");
		// With no activity resolving a message/rfc822 send intent, the game answers with 10039
		// instead of starting anything.
		assertNotNull(body(10039));
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.mail.example";
		mail.activityInfo.name = "Compose";
		// Registering one mail activity for that intent makes the second attempt start an activity
		// carrying the mailto data and the subject and text extras.
		shadowOf(m_game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
		send(10038, "mailto:help@example.com", "Hi", "Text");
		Intent intent = started();
		assertEquals("mailto:help@example.com", intent.getDataString());
		assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sendingIoSignsThePlayerUpAndAnswersTheServersVerdict() throws Exception {
		SendingServer server = SendingServer.start();
		try {
			// Fields: a boolean, player id 77 as a long, then three strings ending with the email
			// address.
			send(10024, false, 77L, "Ann", "f", "ann@example.com");
			assertEquals("0|{\"id\":1,\"email\":\"ann@example.com\"}", answer(10025, 1));
			JsonObject user = server.users().get(0);
			// The recorded user shows the request reached the sending.io host with the player id
			// and the configured app id as offer_id.
			assertEquals("api.sending.io", user.get("host").getAsString());
			assertEquals("77", user.get("publisher_user_id").getAsString());
			assertEquals(Config.getSendingAppId(), user.get("offer_id").getAsString());
			// An address without an at sign is refused; the reply starts with code 1 and the
			// server's error JSON.
			send(10024, true, 78L, "Bob", "m", "bob");
			assertTrue(answer(10025, 1).startsWith("1|{\"error\":\"email invalid\"}"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void liveSupportAnswersTheChatsError() throws Exception {
		send(10141, "{\"iggid\":\"7001\"}");
		// Live support's reply 10142 holds just the code 2.
		assertEquals("2", answer(10142, 0));
	}

	@Test
	public void tapjoyActionIsReportedAndPackageCheckAnswered() throws Exception {
		send(10120, "ACTION-1");
		assertEquals("ACTION-1", Tapjoy.completedActions.get(Tapjoy.completedActions.size() - 1));
		// The game's own package is installed, so the reply echoes the name with true; an unknown
		// package gets false.
		send(10151, m_game.getPackageName());
		RawDataInputStream in = body(10152);
		assertEquals(m_game.getPackageName(), in.readString());
		assertTrue(in.readBoolean());
		send(10151, "com.absent.example");
		in = body(10152);
		assertEquals("com.absent.example", in.readString());
		assertFalse(in.readBoolean());
	}
}
