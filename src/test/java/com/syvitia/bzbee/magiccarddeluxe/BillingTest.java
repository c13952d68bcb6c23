/*
 * Robolectric tests of purchase frame 10015 on the Amazon, T store and Google Play paths, each
 * checking the 10016 answer as result and reason and, where a purchase is credited, the fields
 * posted to a local pay server. Settings 3, 7 and 8 pick platform, language and channel before the
 * activity is built, and role info 10029 then gives the IGG id. setUp saves those settings and 10;
 * tearDown restores them, stops the server and signs Amazon out, so each test starts from the same
 * state. Store classes are driven from the test: allowPurchase lets one sku succeed and
 * failNextInventoryQuery breaks setup.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.answer;
import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.google.payment.IabHelper;
import com.skplanet.dodo.IapPlugin;
import com.syvitia.stubs.payserver.PayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Billing 10015 on each store, answered with 10016 (result, reason). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Setting numbers the tests change; m_saved holds the value of SETTINGS[i] at index i.
	 */
	private static final int[] SETTINGS = {3, 7, 8, 10};
	private final String[] m_saved = new String[SETTINGS.length];
	private PayServer m_server;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		for (int i = 0; i < SETTINGS.length; i++) m_saved[i] = DataLayer.GetData(SETTINGS[i]);
		m_server = PayServer.start();
		// Drops leftover frames so the first answer call sees only this test's frames.
		DataLayer.takeFrames();
	}

	@After
	public void tearDown() {
		m_server.stop();
		PurchasingService.signIn(null);
		for (int i = 0; i < SETTINGS.length; i++) DataLayer.putData(SETTINGS[i], m_saved[i]);
	}

	/** Starts the game on this platform, language and channel, and sends the role info. */
	private MagicCardDeluxe start(String platform, String lang, String channel, String iggId) throws Exception {
		DataLayer.putData(3, platform);
		DataLayer.putData(7, lang);
		DataLayer.putData(8, channel);
		MagicCardDeluxe game = Robolectric.buildActivity(MagicCardDeluxe.class).setup().get();
		send(10029, iggId, "key");
		return game;
	}

	private static String buy(String itemId, String thirdpartyId) throws Exception {
		// Fields are item id, name, price as a float and third-party id; answer then reads the int
		// result and one string.
		send(10015, itemId, "Gems", 0.99f, thirdpartyId);
		return answer(10016, 1);
	}

	/**
	 * The pay server records each post as a field map; the last one belongs to the most recent
	 * purchase.
	 */
	private Map<String, String> lastPost() {
		return m_server.requests().get(m_server.requests().size() - 1);
	}

	@Test
	public void amazonPurchaseIsCreditedAfterThePaymentServerChecksIt() throws Exception {
		PurchasingService.signIn("amzn-1");
		start("5", "en_us", "1", "7");
		PurchasingService.allowPurchase("gems_1");
		// Result 0 with an empty reason means the purchase was credited.
		assertEquals("0|", buy("gems_1", ""));
		assertEquals("amzn-1", lastPost().get("amazon_user_id"));
		assertEquals("7", lastPost().get("u_id"));
		assertEquals("gems_1", lastPost().get("sku"));
	}

	@Test
	public void amazonPurchaseNotPaidOrWithoutAccountIsAFailure() throws Exception {
		start("5", "en_us", "1", "7");
		// Without an Amazon sign-in the store refuses with result 2; signed in but with the sku
		// not allowed gives 1; neither case reaches the pay server.
		assertEquals("2|purchase not supported", buy("gems_1", ""));
		PurchasingService.signIn("amzn-1");
		assertEquals("1|purchase FAILED", buy("gems_1", ""));
		assertTrue(m_server.requests().isEmpty());
	}

	@Test
	public void amazonReceiptTheServerNeverAnsweredIsResentOnTheNextPurchaseOfItsSku() throws Exception {
		PurchasingService.signIn("amzn-1");
		start("5", "en_us", "1", "7");
		PurchasingService.allowPurchase("gems_2");
		m_server.setDown(true);
		// With the server down no answer comes, so buy returns null after its 10 s wait; the
		// receipt stays pending, and a fresh start buying the same sku posts the same receipt id.
		assertNull(buy("gems_2", ""));
		String receipt = lastPost().get("receipt_id");
		m_server.setDown(false);
		start("5", "en_us", "1", "7");
		assertEquals("0|", buy("gems_2", ""));
		assertEquals(receipt, lastPost().get("receipt_id"));
	}

	@Test
	public void amazonPurchaseWithoutIggIdIsRefusedByTheServer() throws Exception {
		PurchasingService.signIn("amzn-1");
		start("5", "en_us", "1", "");
		PurchasingService.allowPurchase("gems_3");
		// With an empty role id the store pays, but the server answers 1 with its reason.
		assertEquals("1|igg is null", buy("gems_3", ""));
	}

	@Test
	public void koreanChannelPurchaseGoesThroughTStoreAndIsConsumedAfterTheServerChecksIt() throws Exception {
		start("1", "kr", "3", "7");
		// On the Korean channel the third-party id, not the item id, is what the T store must
		// allow.
		IapPlugin.allowPurchase("tp_gems");
		assertEquals("0|", buy("gems_1", "tp_gems"));
		assertEquals("7", lastPost().get("u_id"));
	}

	@Test
	public void koreanChannelPurchaseWithTheStoreUnavailableIsAFailure() throws Exception {
		start("1", "kr", "3", "7");
		String answer = buy("gems_1", "tp_gems_2");
		// Only the result and the NOT_AVAILABLE reason are pinned; the message may carry more
		// text.
		assertTrue(answer, answer.startsWith("1|") && answer.contains("NOT_AVAILABLE"));
	}

	@Test
	public void playPurchaseIsCreditedThroughTheGatewayAndItsResultTakenByBilling() throws Exception {
		MagicCardDeluxe game = start("1", "en_us", "1", "7");
		IabHelper.allowPurchase("gems_1");
		// Play answers 0|0, and the post names the user as iggid where Amazon's uses u_id.
		assertEquals("0|0", buy("gems_1", ""));
		assertEquals("7", lastPost().get("iggid"));
		// Billing claims an activity result with request code 53714 and returns true for it.
		assertTrue(HandlerBilling.getInstance().onActivityResult(53714, 0, null));
	}

	@Test
	public void playPurchaseNotPaidIsAFailure() throws Exception {
		start("1", "en_us", "1", "7");
		// A sku IabHelper was not told to allow gives result 6 with reason 2 IAB_PURCHASE.
		assertEquals("6|2 IAB_PURCHASE", buy("gems_1", ""));
	}

	@Test
	public void playPurchaseStillRunsAfterTheInventoryQueryAtSetupFailed() throws Exception {
		IabHelper.failNextInventoryQuery();
		start("1", "en_us", "1", "7");
		assertEquals("6|2 IAB_PURCHASE", buy("gems_1", ""));
	}

	@Test
	public void playPurchaseIsSubmittedOnceWhenTheStoreBroadcastsItWhileItIsSubmitted() throws Exception {
		start("1", "en_us", "1", "7");
		IabHelper.allowPurchase("gems_1");
		send(10015, "gems_1", "Gems", 0.99f, "");
		// The broadcast arrives while the purchase is being submitted.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		assertEquals("0|0", answer(10016, 1));
		// Idles up to 1 s (40 tries of 25 ms) for a second post; exactly one must have reached the
		// server.
		for (int i = 0; i < 40 && m_server.requests().size() < 2; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
		assertEquals(1, m_server.requests().size());
	}

	@Test
	public void phoneStatePermissionIsAskedWhenCrashDumpsAreOnAndItsRefusalIsAnswered() throws Exception {
		// With setting 10 at 1, a purchase first asks for phone state with request code 128, and a
		// denial answers result 7.
		DataLayer.putData(10, "1");
		MagicCardDeluxe game = start("5", "en_us", "1", "7");
		send(10015, "gems_1", "Gems", 0.99f, "");
		assertEquals(128, shadowOf(game).getLastRequestedPermission().requestCode);
		game.onRequestPermissionsResult(128, new String[] {Manifest.permission.READ_PHONE_STATE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("7|Not Phone State Permission", answer(10016, 1));
	}
}
