/*
 * Checks that role info makes the game register its push id with two servers, both answered by the
 * local push server, which records each request's method, host and path. setUp saves the platform
 * value in DataLayer slot 3, clears the two push singletons so each test registers as in a fresh
 * process, and sets an android id; tearDown restores the slot and clears the preset registration
 * ids. Each test presets a GCM or ADM id, then roleInfo sets the platform, starts the launcher and
 * sends 10029.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.sdk.push.IGGADMPushNotification;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.stubs.pushserver.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Role info (10029) registers the device for remote push: through GCM on platform "2", ADM on "5". */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private String m_platform;
	private PushServer m_server;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// Saved so tearDown can put the original platform back for later tests.
		m_platform = DataLayer.GetData(3);
		m_server = PushServer.start();
		// A fresh process, on a device with an android id (kept in the secure settings).
		ReflectionHelpers.setStaticField(IGGGCMPushNotification.class, "instance", null);
		ReflectionHelpers.setStaticField(IGGADMPushNotification.class, "instance", null);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1f0");
	}

	@After
	public void tearDown() {
		m_server.stop();
		GoogleCloudMessaging.setRegistrationId(null);
		ADM.setRegistrationId(null);
		DataLayer.putData(3, m_platform);
	}

	/** The registrations posted once the game on this platform got the role info. */
	private List<String> roleInfo(String platform) throws Exception {
		DataLayer.putData(3, platform);
		Robolectric.buildActivity(MagicCardDeluxe.class).setup();
		send(10029, "7001", "key");
		// Polls up to 400 times 25 ms, running the main looper each time, until two requests have
		// arrived.
		for (int i = 0; i < 400 && m_server.requests().size() < 2; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return m_server.requests();
	}

	@Test
	public void gcmRegistersWithTheSdksServerAndTheGames() throws Exception {
		GoogleCloudMessaging.setRegistrationId("gcm-1");
		List<String> posts = roleInfo("2");
		assertTrue(posts.toString(), posts.contains("POST push.vendor.example /api/register_device.php"));
		assertTrue(posts.toString(), posts.contains("POST push.example /api/register_device.php"));
		Map<String, String> device = m_server.devices().get("gcm-1");
		assertEquals("7001", device.get("iggid"));
		// GCM devices are recorded with type 3 next to the player id from role info.
		assertEquals("3", device.get("type"));
	}

	@Test
	public void admRegistersWithTheSdksServerAndTheGames() throws Exception {
		ADM.setRegistrationId("adm-1");
		List<String> posts = roleInfo("5");
		assertTrue(posts.toString(), posts.contains("POST push.vendor.example /api/register_device.php"));
		// On ADM the game's own registration goes to a different host than on GCM.
		assertTrue(posts.toString(), posts.contains("POST push.gamestudio.example /api/register_device.php"));
		assertEquals("7001", m_server.devices().get("adm-1").get("iggid"));
	}
}
