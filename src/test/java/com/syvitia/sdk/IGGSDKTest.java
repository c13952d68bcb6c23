/*
 * Runs IGGSDK startup under Robolectric and checks the device register id it resolves, how that id
 * is stored, and the CRM API URL chosen from regional centre, family and the https switch.
 * freshProcess clears the static instance field of IGGSDK, IGGAppProfile and
 * IGGNotificationMessageCenter before each test and between startups inside one test. The next
 * sharedInstance therefore starts as in a new process, while the application's storage survives.
 * startSdk sets every option the tests need, then blocks until initialize calls finish.
 */
package com.syvitia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.syvitia.sdk.IGGSDK.IGGDeviceIdInfo;
import com.syvitia.sdk.IGGSDKConstant.IGGFamily;
import com.syvitia.sdk.IGGSDKConstant.IGGIDC;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.bean.IGGCharacter;
import com.syvitia.sdk.bean.IGGServerInfo;
import com.syvitia.sdk.push.IGGNotificationMessageCenter;
import com.syvitia.util.LocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IGGSDKTest {
	private Application app;

	@Before
	public void freshProcess() {
		app = RuntimeEnvironment.getApplication();
		for (Class<?> c : new Class<?>[] {IGGSDK.class, IGGAppProfile.class, IGGNotificationMessageCenter.class}) {
			// ReflectionHelpers writes the static field by name, so each of these classes must
			// keep a static field called instance or every test fails here.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
	}

	/** As MagicCardDeluxe.initIGGSDK configures the SDK, then initialize; returns once finish ran. */
	private IGGSDK startSdk(IGGIDC centre) throws InterruptedException {
		IGGSDK sdk = IGGSDK.sharedInstance();
		sdk.setGameDelegate(new IGGGameDelegate() {
			public IGGCharacter getCharacter() { return new IGGCharacter(); }
			public IGGServerInfo getServerInfo() { return new IGGServerInfo(); }
		});
		sdk.setDevicePermissionsDelegate(new IGGDevicePermissionsDelegate() {
			public void requestDeviceIdPermissions(Runnable callback) {}
		});
		sdk.setFamily(IGGFamily.IGG);
		sdk.setGameId("1051029902");
		sdk.setSecretKey("key");
		sdk.setEnhancedSecretKey("key");
		sdk.setPaymentKey("payKey");
		sdk.setGCMSenderId("YOUR_GCM_SENDER_ID");
		sdk.setPushMessageCustomHandle(app, false);
		sdk.setRegionalCenter(centre);
		sdk.setDataCenter(centre);
		sdk.setChinaMainland(false);
		sdk.setUseExternalStorage(false);
		sdk.setSwitchHttps(true);
		sdk.setApplication(app);
		// initialize answers through its listener, so a latch turns it into a blocking call; await
		// gives false after 20 seconds and the assertion fails.
		final CountDownLatch finished = new CountDownLatch(1);
		sdk.initialize(new IGGSDK.IGGSDKinitFinishListener() {
			public void finish() { finished.countDown(); }
		});
		assertTrue("finish ran", finished.await(20, TimeUnit.SECONDS));
		return sdk;
	}

	@Test
	public void initializeResolvesAndKeepsTheDeviceIdAndGivesTheCrmUrl() throws Exception {
		IGGDeviceIdInfo id = startSdk(IGGIDC.TW).getDeviceRegisterId();
		// No Google Play services here, so no advertising id: a uuid is made and kept.
		assertTrue(id.uuid.length() > 0);
		// With only a uuid known, the guest id is "uuid=" followed by that uuid.
		assertEquals("uuid=" + id.uuid, id.toGuestDeviceId());
		// The id is stored in its JSON form.
		assertEquals(id.toJson(), new IGGDeviceStorage(app).currentDeviceUID());
		assertEquals("https://crm-tw.vendor.example", IGGURLHelper.getCRMApiURL());

		freshProcess();
		// Storage was kept, so the second startup must read back the same id rather than make a
		// new uuid.
		assertEquals(id.toJson(), startSdk(IGGIDC.TW).getDeviceRegisterId().toJson());
	}

	@Test
	public void onAnEmulatorTheIdIsTheUuidAlone() throws Exception {
		PackageInfo bluestacks = new PackageInfo();
		bluestacks.packageName = "com.bluestacks";
		// A package named com.bluestacks installed in Robolectric's package manager is what this
		// test expects the SDK to treat as an emulator.
		shadowOf(app.getPackageManager()).installPackage(bluestacks);

		IGGDeviceIdInfo id = startSdk(IGGIDC.SND).getDeviceRegisterId();
		assertTrue(id.isEmulator);
		assertEquals("uuid=" + id.uuid, id.toGuestDeviceId());
		// The emulator flag is also written to device storage.
		assertTrue(new IGGDeviceStorage(app).getEmulatorFlag());
	}

	@Test
	public void aStoredOldFormIdIsKeptInJsonFormAndTheFirstRunDropsTheSession() throws Exception {
		LocalStorage session = new LocalStorage(app, IGGAccountSession.STORAGE_FILE);
		session.writeString(IGGAccountSession.PROPERTY_IGGID, "900001");
		session.writeString(IGGAccountSession.PROPERTY_ACCESSKEY, "ak");
		// Seeds a saved session for IGG id 900001 and the comma-separated form of a device id.
		new IGGDeviceStorage(app).setDeviceUID("uuid=u1,gaid=g1,mac=m1");

		// First run: the session is dropped and the id is built again, from the stored one.
		assertEquals("gaid=g1,mac=m1", startSdk(IGGIDC.SND).getDeviceRegisterId().toGuestDeviceId());
		assertFalse(IGGAccountSession.currentSession.isValid());

		freshProcess();
		new IGGDeviceStorage(app).setDeviceUID("uuid=u2,gaid=g2");
		IGGDeviceIdInfo id = startSdk(IGGIDC.SND).getDeviceRegisterId();
		// Only the first startup drops the session; the next startup on the same storage leaves it
		// valid.
		assertTrue(IGGAccountSession.currentSession.isValid());
		assertEquals("gaid=g2", id.toGuestDeviceId());
		// The comma form is rewritten as JSON, with is_emulator first and only the parts that were
		// given, so there is no mac here.
		assertEquals("{\"is_emulator\":false,\"uuid\":\"u2\",\"gaid\":\"g2\"}", new IGGDeviceStorage(app).currentDeviceUID());

		// An empty value or a part without "=" is read as empty.
		freshProcess();
		new IGGDeviceStorage(app).setDeviceUID("uuid=,gaid=g3,mac");
		assertEquals("gaid=g3", startSdk(IGGIDC.SND).getDeviceRegisterId().toGuestDeviceId());
	}

	@Test
	public void crmUrlFollowsTheRegionalCentreAndFamily() {
		// There is no startSdk here, and the URL is worked out again from the current settings on
		// each call; with no centre set, the host carries no centre suffix.
		IGGSDK sdk = IGGSDK.sharedInstance();
		sdk.setSwitchHttps(true);
		assertEquals("https://crm.vendor.example", IGGURLHelper.getCRMApiURL());
		sdk.setRegionalCenter(IGGIDC.SND);
		assertEquals("https://crm-snd.vendor.example", IGGURLHelper.getCRMApiURL());
		sdk.setRegionalCenter(IGGIDC.EU);
		assertEquals("https://crm-eu.vendor.example", IGGURLHelper.getCRMApiURL());
		sdk.setRegionalCenter(IGGIDC.TW);
		sdk.setFamily(IGGFamily.FP);
		// Family FP changes the domain, while the centre still picks the crm-tw prefix.
		assertEquals("https://crm-tw.partner.example", IGGURLHelper.getCRMApiURL());
		sdk.setRegionalCenter(IGGIDC.SG);
		sdk.setSwitchHttps(false);
		// Turning https off changes only the scheme.
		assertEquals("http://crm-sg.vendor.example", IGGURLHelper.getCRMApiURL());
	}
}
