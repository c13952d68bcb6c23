/*
 * Robolectric tests that start the game activity, feed it action frames with id 10200 through
 * GameFrames.send, and check what follows: the events AppsFlyerLib and MobileAppTracker record,
 * the deep-link reward dialog, dump upload to a local collect server, and the GET_ACCOUNTS request
 * with its 10201 answers. Setting 7 holds the game language, which start overwrites. Each start
 * resets Initializer's m_initialized flag, grants storage so start-up asks for nothing, and drains
 * the start-up frames so later answers see only frames caused by the test.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.answer;
import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.mobileapptracker.MobileAppTracker;
import com.syvitia.stubs.collectserver.CollectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Actions 10200: tracking per action and its language gates, lobby entry, dump upload 119, account permission 120. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	private String m_lang;
	private MagicCardDeluxe m_game;

	@Before
	public void setUp() {
		// Saved before start overwrites setting 7, so tearDown can put the value back.
		m_lang = DataLayer.GetData(7);
		// A device without Google Play services: binding its advertising-id service fails at once.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// AppsFlyerLib is reached through getInstance, so events from an earlier test would
		// otherwise lead the tracked list.
		AppsFlyerLib.getInstance().trackedEvents.clear();
	}

	@After
	public void tearDown() {
		DataLayer.putData(7, m_lang);
	}

	private void start(String lang, Intent launch) {
		DataLayer.putData(7, lang);
		// Initializer sets the device up once per process; each start here is a new process.
		ReflectionHelpers.setField(Initializer.getInstance(), "m_initialized", false);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		m_game = Robolectric.buildActivity(MagicCardDeluxe.class, launch).setup().get();
		DataLayer.takeFrames();
	}

	/**
	 * data1 and data3 are declared long, so send boxes them as Long and writes eight bytes each,
	 * between the action int and the data2 string.
	 */
	private static void action(int action, long data1, String data2, long data3) {
		send(10200, action, data1, data2, data3);
	}

	private static List<String> tracked() {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Map<String, Object>> event : AppsFlyerLib.getInstance().trackedEvents) names.add(event.getKey());
		return names;
	}

	@Test
	public void milestonesAreTrackedOnceAndTheirStagesAndLevelsPicked() throws Exception {
		start("en_us", null);
		action(0, 10, "", 0);
		action(0, 11, "", 0);
		action(2, 0, "", 0);
		action(101, 3, "", 8);
		action(101, 3, "", 6);
		action(102, 0, "", 0);
		action(102, 0, "", 0);
		// Of the two level reports only 10 yields an event, of the two stage reports only stage 3
		// level 8, and action 102, sent twice, yields one event.
		assertEquals(Arrays.asList("REACH_CHARACTERLV10", "DAY2_RETENTION", "EXPLORERS_GATE_3_8_COMPLETION", "DRAW_CREATURE"), tracked());
	}

	@Test
	public void japaneseGameMeasuresWithMatAndSkipsTheEnglishOnlyEvents() throws Exception {
		start("jp", null);
		send(10029, "7001", "pay-key");
		send(10029, "7001", "pay-key");
		action(1, 0, "", 0);
		action(6, 9, "guild-9", 0);
		action(102, 0, "", 0);
		action(2, 0, "", 0);
		// With language jp, role info sent twice measures registration once, and actions 1 and 6
		// measure tutorial and guild join; AppsFlyer gets only SIGN_UP and DAY2_RETENTION, and
		// action 102, tracked as DRAW_CREATURE in English, is absent.
		assertEquals(Arrays.asList("registration", "tutorial_complete", "guildin"), MobileAppTracker.getInstance().measured);
		assertEquals(Arrays.asList("SIGN_UP", "DAY2_RETENTION"), tracked());
	}

	@Test
	public void lobbyEntryOpensTheRewardOfTheLaunchDeepLink() throws Exception {
		// The reward link comes from the launch intent; action 4 carries the signed key that ends
		// up in the reward page's URL.
		start("en_us", new Intent(Intent.ACTION_VIEW, Uri.parse("com.syvitia.bzbee.deckheroes_tw://rewards?id=5")));
		action(4, 0, "signed-1", 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog is cast to DialogWebView to reach its web view, whose last loaded URL carries
		// the game id and the signed key from action 4.
		assertEquals("https://event.example/deeplink/rewards.php?g_id=1051019902&signed_key=signed-1",
				shadowOf(((DialogWebView) dialog).m_webView).getLastLoadedUrl());
	}

	@Test
	public void dumpsGoToTheUrlAndFromTheFolderThePushServiceWasGiven() throws Exception {
		CollectServer collect = CollectServer.start();
		try {
			start("en_us", null);
			Intent push;
			// Started services are polled until the one carrying DUMP_FILE_DIR, the folder
			// start-up chose for dumps.
			do push = shadowOf(m_game).getNextStartedService(); while (!push.hasExtra("DUMP_FILE_DIR"));
			File dump = new File(push.getStringExtra("DUMP_FILE_DIR"), "game.dmp");
			FileWriter out = new FileWriter(dump);
			out.write("crash");
			out.close();
			// The push service is built from that same intent, so it gets the same DUMP_FILE_DIR
			// extra.
			ServiceController<PushService> service = Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
			action(119, 0, "", 0);
			// Upload does not finish on the test thread; waiting up to 10 s (200 tries of 50 ms)
			// for the dump file to disappear marks its end before the collect server is asked.
			for (int i = 0; i < 200 && dump.exists(); i++) Thread.sleep(50);
			assertEquals("crash", new String(collect.dumps().get("game.dmp"), "UTF-8"));
			service.destroy();
		} finally {
			// Stopped in finally so a failed assertion does not leave the collect server running.
			collect.stop();
		}
	}

	@Test
	public void accountPermissionIsAskedWithThePickerAndAnswered() throws Exception {
		start("en_us", null);
		action(120, 0, "", 0);
		assertEquals(129, shadowOf(m_game).getNextStartedActivityForResult().requestCode);
		assertEquals(129, shadowOf(m_game).getLastRequestedPermission().requestCode);
		// -1 is PERMISSION_DENIED and is answered with result 1; 0 is PERMISSION_GRANTED and is
		// answered with 0, after which the account list in DataLayer holds the added account.
		m_game.onRequestPermissionsResult(129, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {-1});
		assertEquals("1", answer(10201, 0));
		shadowOf(AccountManager.get(m_game)).addAccount(new Account("player@example.com", "com.google"));
		m_game.onRequestPermissionsResult(129, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {0});
		assertEquals("0", answer(10201, 0));
		assertEquals("player@example.com", DataLayer.getValue("Accounts"));
		// A picker result after the grant answers 10201 with 0 once more.
		m_game.onActivityResult(129, Activity.RESULT_OK, null);
		assertEquals("0", answer(10201, 0));
	}
}
