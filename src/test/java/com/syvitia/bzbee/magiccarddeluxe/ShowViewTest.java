/*
 * Drives the game activity's show-view, notice-view and activity-view messages through
 * GameFrames.send and checks the result of each: a web dialog, an intent to another app, an
 * offer-wall call, or a permission request. Each test gets a new activity from startGame, which
 * drains the intents started at launch, so later started() calls see only what the message under
 * test caused. started() reads the shadow activity's queue of started intents, and shown() reads
 * the latest recorded dialog and the last URL its web view loaded. Within a test, sends build on
 * earlier ones; for example, the id "7001" set by message 10029 is the user id every wall later
 * receives.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.sponsorpay.publisher.SponsorPayPublisher;
import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.module.IGGContainerActivity;
import com.tapcash.sdk.TapcashSDK;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Show view 10023 (each kind of URL), notice view 10089, activity view 10092 and its close button 10140. */
@RunWith(RobolectricTestRunner.class)
public class ShowViewTest {
	/**
	 * Permissions the support pages need. Tests pass them to onRequestPermissionsResult with grant
	 * results matched by index, or grant them outright so no request is made.
	 */
	private static final String[] CRM_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Activity under test, rebuilt before every test.
	 */
	private MagicCardDeluxe m_game;

	@Before
	public void startGame() {
		// A device without Google Play services: binding its advertising-id service fails at once.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// Granted before the activity is built, so startup already holds storage write access.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup() takes the activity through create, start and resume before it is returned.
		m_game = Robolectric.buildActivity(MagicCardDeluxe.class).setup().get();
		// Empties the launch intents so the first started() in a test reports only that test's
		// own.
		started();
	}

	/** The last activity the game started since the last call, leaving out permission requests. */
	private Intent started() {
		// Drains the whole queue every time, so the next call starts empty. The first intent that
		// is not a permission request is kept and later ones are dropped; the result is null when
		// none remain.
		Intent intent, last = null;
		while ((intent = shadowOf(m_game).getNextStartedActivity()) != null)
			if (last == null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) last = intent;
		return last;
	}

	/** The dialog last shown, with the page its web view loads. */
	private static DialogWebView shown(Class<?> kind, String url) {
		// Robolectric records every dialog shown; this is the most recent one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Exact class match, so a DialogNoticeView does not pass where DialogWebView is expected,
		// even though both are cast to DialogWebView below.
		assertEquals(kind, dialog.getClass());
		assertTrue(dialog.isShowing());
		// The shadow remembers the last URL handed to loadUrl on the dialog's web view.
		assertEquals(url, shadowOf(((DialogWebView) dialog).m_webView).getLastLoadedUrl());
		return (DialogWebView) dialog;
	}

	@Test
	public void pageOpensInTheWebDialogUnderItsTitle() throws Exception {
		// With the flag false the page stays in the game's own dialog, titled with the last
		// argument.
		send(10023, "https://news.example/1", false, "News");
		assertEquals("News", shown(DialogWebView.class, "https://news.example/1").m_title.getText().toString());
	}

	@Test
	public void externalPagesMarketAndMailOpenInOtherApps() throws Exception {
		// With the flag true even an https page leaves the game, as an intent whose data is the
		// URL.
		send(10023, "https://site.example/", true, "");
		assertEquals("https://site.example/", started().getDataString());
		// A market: link goes to the store app's package whatever the flag says.
		send(10023, "market://details?id=game.example", false, "");
		assertEquals("com.android.vending", started().getPackage());
		// A mailto: link becomes an ACTION_SENDTO intent carrying the address as its data.
		send(10023, "mailto:help@example.com", false, "");
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.com", mail.getDataString());
	}

	@Test
	public void offerWallsAndLobiOpen() throws Exception {
		// Gives the game the user id and key that each wall below must receive.
		send(10029, "7001", "pay-key");
		// Drops whatever that message started, so the next checks read a clean queue.
		started();
		send(10023, "native://tapjoy", false, "");
		// Takes the newest placement. It must carry the configured offer-wall name and have been
		// requested exactly once.
		TJPlacement wall = Tapjoy.placements.get(Tapjoy.placements.size() - 1);
		assertEquals(Config.getTapjoyOfferWall(), wall.getName());
		assertEquals(1, wall.requests);
		send(10023, "native://sponsorpay", false, "");
		// This wall is started for a result, so it shows up in the for-result queue with request
		// code 1004, not through started().
		IntentForResult sponsorPay = shadowOf(m_game).getNextStartedActivityForResult();
		assertEquals(1004, sponsorPay.requestCode);
		assertEquals(SponsorPayPublisher.ACTION_OFFER_WALL, sponsorPay.intent.getAction());
		assertEquals("7001", sponsorPay.intent.getStringExtra("user_id"));
		send(10023, "native://tapcash", false, "");
		assertEquals("7001", TapcashSDK.offersUserId);
		send(10023, "native://lobi", false, "");
		// Only the prefix is compared; anything after it is not checked.
		assertTrue(started().getDataString().startsWith("https://web.lobi.co/special/community-lp/deckheroes"));
	}

	@Test
	public void supportPagesOpenOnceTheirPermissionsAreGranted() throws Exception {
		// The CRM keeps the context it was first made with, one per process; this test is a new one.
		ReflectionHelpers.setStaticField(IGGCRM.class, "iggCRM", null);
		// The CRM permissions are not held yet, so the game asks for them with request code 124
		// instead of opening a page.
		send(10023, "native://bug", false, "");
		assertEquals(124, shadowOf(m_game).getLastRequestedPermission().requestCode);
		// Grant result 0 is PERMISSION_GRANTED; a single denied entry is enough for nothing to
		// open.
		m_game.onRequestPermissionsResult(124, CRM_PERMISSIONS, new int[] {0, PackageManager.PERMISSION_DENIED});
		assertNull(started());
		// With both granted under code 124, the FAQ container opens with entrance 2.
		m_game.onRequestPermissionsResult(124, CRM_PERMISSIONS, new int[] {0, 0});
		Intent faq = started();
		assertEquals(IGGContainerActivity.class.getName(), faq.getComponent().getClassName());
		assertEquals(2, faq.getIntExtra("entrance", 0));
		// Results for codes 125 and 126 open the login and purchase pages, even though this test
		// never made requests with those codes.
		m_game.onRequestPermissionsResult(125, CRM_PERMISSIONS, new int[] {0, 0});
		assertEquals("login", started().getStringExtra("category_sence"));
		m_game.onRequestPermissionsResult(126, CRM_PERMISSIONS, new int[] {0, 0});
		assertEquals("purchase", started().getStringExtra("category_sence"));

		// With the permissions already held, the support links below open at once, without a
		// request.
		shadowOf(m_game.getApplication()).grantPermissions(CRM_PERMISSIONS);
		send(10023, "native://iggcrm_lc_purchase", false, "");
		Intent purchase = started();
		// A direct support link opens with entrance 1, while the FAQ path uses entrance 2.
		assertEquals(1, purchase.getIntExtra("entrance", 0));
		assertEquals("purchase", purchase.getStringExtra("category_sence"));
		send(10023, "native://iggcrm_lc_login", false, "");
		assertEquals("login", started().getStringExtra("category_sence"));
	}

	@Test
	public void noticeAndActivityPagesShowAndTheGameSetsTheCloseButton() throws Exception {
		// Message 10089 carries a URL and a title; 10092 carries only a URL.
		send(10089, "https://notice.example/today", "Maintenance");
		assertEquals("Maintenance", shown(DialogNoticeView.class, "https://notice.example/today").m_title.getText().toString());
		send(10092, "https://event.example/week");
		DialogWebView page = shown(DialogBrowserView.class, "https://event.example/week");
		// Acts on the dialog already showing: false hides its return button with GONE, not
		// INVISIBLE, and true shows it again.
		send(10140, false);
		assertEquals(View.GONE, page.m_btnReturn.getVisibility());
		send(10140, true);
		assertEquals(View.VISIBLE, page.m_btnReturn.getVisibility());
	}
}
