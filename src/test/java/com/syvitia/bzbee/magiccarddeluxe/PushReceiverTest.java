/*
 * Follows remote push messages from the system broadcast to the shown notification and to the
 * local push server's log of message states. The GCM and ADM tests broadcast a RECEIVE intent, run
 * the main looper so the receivers fire, then build the started service by hand and poll with
 * sleeps for the notification it posts. Opening the GCM notification's content intent in a new
 * launcher activity adds the opened state. The last test calls onRegistered through reflection
 * while the server is down and again once it is back, to show the failed id is sent on the next
 * registration.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvitia.sdk.push.IGGADMIntentService;
import com.syvitia.stubs.pushserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
	/**
	 * Replaced by the last test after it stops the first server, so stopServer stops whichever
	 * instance is current.
	 */
	private PushServer m_server;

	@Before
	public void startServer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		m_server = PushServer.start();
	}

	@After
	public void stopServer() {
		m_server.stop();
	}

	@Test
	public void aGcmMessageIsShownAndBothItsArrivalAndItsOpeningReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The category is the app's package; msg is the text shown and m_qid the message id that
		// the server log records.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message_type", "gcm").putExtra("msg", "Come back").putExtra("m_qid", "q:7"));
		shadowOf(Looper.getMainLooper()).idle();
		// The game's receiver shows it at once and starts PushService; the SDK's hands it to IGGGCMService.
		assertEquals("Come back", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		// The order is fixed: PushService first, then IGGGCMService.
		Intent first = shadowOf(app).getNextStartedService();
		Intent second = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), first.getComponent().getClassName());
		assertEquals(IGGGCMService.class.getName(), second.getComponent().getClassName());

		// Only the SDK's service is built here; its notification appears under id 7, the number in
		// the message id q:7.
		Robolectric.buildService(IGGGCMService.class, second).create().startCommand(0, 1);
		Notification shown = null;
		// Polls up to 600 times 50 ms, about 30 s.
		for (int i = 0; i < 600 && (shown = shadowOf(nm).getNotification(7)) == null; i++) Thread.sleep(50);
		assertEquals("Come back", shadowOf(shown).getContentText());
		// The PendingIntent's saved intent is what a tap would launch.
		Intent opening = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MagicCardDeluxe.class.getName(), opening.getComponent().getClassName());
		// Tapping it opens the game, which reports the message opened.
		Robolectric.buildActivity(MagicCardDeluxe.class, opening).setup();
		// Waits up to about 10 s for both states, received and opened, each tagged app_in_killed.
		for (int i = 0; i < 200 && m_server.messageStates().size() < 2; i++) Thread.sleep(50);
		assertEquals(Arrays.asList("q:7 received app_in_killed", "q:7 opened app_in_killed"), m_server.messageStates());
	}

	@Test
	public void eachGcmNotificationOpensItsOwnMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		IGGGCMService service = Robolectric.buildService(IGGGCMService.class).create().get();
		// Two messages in a row must keep separate notifications, ids 7 and 9, each with its own
		// messageId extra, so the second does not replace the first's intent.
		service.generateNotification(app, "Come back", "q:7", "app_in_killed", MagicCardDeluxe.class);
		service.generateNotification(app, "Energy full", "q:9", "app_in_killed", MagicCardDeluxe.class);
		assertEquals("q:7", shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent().getStringExtra("messageId"));
		assertEquals("q:9", shadowOf(shadowOf(nm).getNotification(9).contentIntent).getSavedIntent().getStringExtra("messageId"));
	}

	@Test
	public void anAdmMessageReachesIGGADMServiceAndIsShownAndReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("msg", "Energy full").putExtra("m_qid", "q:8"));
		shadowOf(Looper.getMainLooper()).idle();
		// The game's ADM receiver hands it to IGGADMService, which shows it under the SDK's fixed id 0.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IGGADMService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(IGGADMService.class, started).create().startCommand(0, 1);
		Notification shown = null;
		for (int i = 0; i < 200 && (shown = shadowOf(nm).getNotification(0)) == null; i++) Thread.sleep(50);
		assertEquals("Energy full", shadowOf(shown).getContentText());
		// The title is the app name from the deckheroes_tw resources.
		assertEquals(app.getString(com.syvitia.bzbee.deckheroes_tw.R.string.app_name), shadowOf(shown).getContentTitle());
		for (int i = 0; i < 200 && m_server.messageStates().isEmpty(); i++) Thread.sleep(50);
		assertEquals(Arrays.asList("q:8 received app_in_killed"), m_server.messageStates());
	}

	@Test
	public void anAdmIdTheServerFailedToRegisterIsSentAgainOnTheNextRegistration() throws Exception {
		IGGADMService service = Robolectric.buildService(IGGADMService.class).create().get();
		// Stopping the server first makes the first registration fail.
		m_server.stop();
		ReflectionHelpers.callInstanceMethod(IGGADMIntentService.class, service, "onRegistered", ClassParameter.from(String.class, "adm-1"));
		// Ten rounds of looper and 50 ms sleeps give the failed attempt time to finish before the
		// server returns.
		for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		m_server = PushServer.start();
		ReflectionHelpers.callInstanceMethod(IGGADMIntentService.class, service, "onRegistered", ClassParameter.from(String.class, "adm-1"));
		for (int i = 0; i < 200 && m_server.devices().isEmpty(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		// Only adm-1 is recorded, and only through the second onRegistered call.
		assertEquals("[adm-1]", m_server.devices().keySet().toString());
	}
}
