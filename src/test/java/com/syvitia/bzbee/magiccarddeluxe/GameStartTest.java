/*
 * Robolectric tests of the activity's start-up and of the static queries the native game calls.
 * setUp saves language setting 7 and clears the fields the ad and tracking SDK classes set on
 * start, so each test sees only its own start; tearDown restores the language. start resets
 * Initializer's m_initialized so device set-up runs again, then builds and sets up the activity.
 * The tests read DataLayer values, started services and SDK fields, and for the device id they
 * drive storage permission result 130 with a shared igg.log file under external storage.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.syvitia.crm.IGGCRM;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;
import com.tapcash.sdk.TapcashSDK;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/** Start-up, the calls the game makes into Java, and the device id cached on the storage permission (130). */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	private String m_lang;

	@Before
	public void setUp() {
		m_lang = DataLayer.GetData(7);
		// A device without Google Play services: binding its advertising-id service fails at once.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// These fields are static, so without a reset a value left by an earlier start would pass
		// the asserts.
		Tapjoy.sdkKey = null;
		TapcashSDK.launched = false;
		Chartboost.appId = null;
		AppsFlyerLib.getInstance().customerUserId = null;
	}

	@After
	public void tearDown() {
		DataLayer.putData(7, m_lang);
	}

	private static MagicCardDeluxe start(String lang, Intent launch) {
		DataLayer.putData(7, lang);
		// Initializer sets the device up once per process; each start here is a new process.
		ReflectionHelpers.setField(Initializer.getInstance(), "m_initialized", false);
		return Robolectric.buildActivity(MagicCardDeluxe.class, launch).setup().get();
	}

	@Test
	public void startUpHandsTheDeviceFactsOnAndStartsTheServices() {
		// Model and ANDROID_ID are set before start, since start-up copies them into DataLayer.
		ShadowBuild.setModel("Model-T");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
		MagicCardDeluxe game = start("en_us", new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?x=1")));
		assertEquals("Model-T", DataLayer.getValue("DeviceModel"));
		assertEquals("aid-1", DataLayer.getValue("AndroidId"));
		assertEquals(game.getPackageName(), DataLayer.getValue("PackageName"));
		Intent push;
		// Several services start; the push service is the one with DUMP_FILE_DIR, whose value must
		// equal DataLayer's DumpFilePath.
		do push = shadowOf(game).getNextStartedService(); while (!push.hasExtra("DUMP_FILE_DIR"));
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		assertEquals(DataLayer.getValue("DumpFilePath"), push.getStringExtra("DUMP_FILE_DIR"));
		assertNotNull(game.m_shareDialog);
		assertEquals(Config.getTapjoySecretKey(), Tapjoy.sdkKey);
		assertTrue(TapcashSDK.launched);
		// AppsFlyer's customer user id is a JSON object holding the game id; Chartboost stays
		// unset for English.
		assertEquals("{\"g_id\":\"1051019902\"}", AppsFlyerLib.getInstance().customerUserId);
		assertNull(Chartboost.appId);
		// The launch intent's data is kept as the deep-link string.
		assertEquals("game://open?x=1", game.m_deep_link);
	}

	@Test
	public void chartboostStartsForFrench() {
		start("fr", null);
		// French starts Chartboost with its French app id.
		assertEquals("YOUR_CHARTBOOST_APP_ID_FR", Chartboost.appId);
	}

	@Test
	public void networkClipboardAndPackageQueriesAnswerTheGame() throws Exception {
		MagicCardDeluxe game = start("en_us", null);
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// getNetworkType returns the active network's type, and 0 when there is no active network.
		assertEquals(ConnectivityManager.TYPE_WIFI, MagicCardDeluxe.getNetworkType());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, MagicCardDeluxe.getNetworkType());
		assertTrue(MagicCardDeluxe.isPackageInstalled(game.getPackageName()));
		assertFalse(MagicCardDeluxe.isPackageInstalled("com.absent.example"));

		((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("code", "GIFT-42"));
		// getClipboardString runs on a worker thread while this thread keeps idling the main
		// looper until the task is done, so any work the call posts to the main looper can run.
		FutureTask<String> clip = new FutureTask<String>(MagicCardDeluxe::getClipboardString);
		new Thread(clip).start();
		while (!clip.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("GIFT-42", clip.get());
		// A clip of a link, not of text, is handed on as the link's text.
		((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://gift.example/42")));
		// Same worker-thread and looper loop as above, for the link clip.
		clip = new FutureTask<String>(MagicCardDeluxe::getClipboardString);
		new Thread(clip).start();
		while (!clip.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("https://gift.example/42", clip.get());
	}

	@Test
	public void storagePermissionCachesTheDeviceIdFromTheSharedFile() throws Exception {
		MagicCardDeluxe game = start("en_us", null);
		// The uuid is stored some time after start; the loop idles the main looper and polls until
		// it appears.
		while (PreferencesMgr.getInstance().getString("uuid", null) == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// No advertising id on this device: the CRM pages, set up by role info, are given the stored uuid.
		GameFrames.send(10029, "7001", "key");
		assertEquals(PreferencesMgr.getInstance().getString("uuid", null), IGGCRM.getIGGCRMDelegate().getDeviceRegisterId());
		// igg.log, in a folder named after the package under public external storage, is the
		// shared file read when permission 130 is granted.
		File log = new File(Environment.getExternalStoragePublicDirectory(""), game.getPackageName() + "/igg.log");
		log.getParentFile().mkdirs();
		// An empty advertising id stored, as a device reads it back from the preferences file (an
		// empty string of its own, not the literal), and none in the shared file: the device id
		// stays the stored uuid; then the shared file's advertising id is taken.
		PreferencesMgr.getInstance().setString("adid", null);
		PreferencesMgr.getInstance().setString("adid", new String(""));
		FileWriter out = new FileWriter(log);
		out.write("{\"adid\":\"\",\"uuid\":\"uu-1\"}");
		out.close();
		// 0 is PERMISSION_GRANTED; with an empty stored adid and an empty one in the file,
		// DeviceId stays the stored uuid and not the file's uu-1.
		game.onRequestPermissionsResult(130, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		assertEquals(PreferencesMgr.getInstance().getString("uuid", null), DataLayer.getValue("DeviceId"));
		out = new FileWriter(log);
		out.write("{\"adid\":\"ad-1\",\"uuid\":\"uu-1\"}");
		out.close();
		// The file now holds ad-1, which becomes both DeviceId and GoogleAdvertisingId and is
		// still in the file afterwards.
		game.onRequestPermissionsResult(130, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		assertEquals("ad-1", DataLayer.getValue("DeviceId"));
		assertEquals("ad-1", DataLayer.getValue("GoogleAdvertisingId"));
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("\"adid\":\"ad-1\""));
	}
}
