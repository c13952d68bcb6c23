package com.syvitia.bzbee.magiccarddeluxe;

import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.answer;
import static com.syvitia.bzbee.magiccarddeluxe.GameFrames.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;

/** Platform login 10036 (answered with 10037), the account list, and the account picker (action 120, answered with 10201). */
@RunWith(RobolectricTestRunner.class)
/*
 * The shadow makes this class's sandbox another class loader than the other tests', and the blank
 * native libraries load in one class loader only; instrumented, the launcher's loadLibrary calls
 * are skipped here (Robolectric makes System.loadLibrary a no-op in the classes it instruments).
 */
@Config(shadows = AccountTest.ShadowGoogleAuthUtil.class, instrumentedPackages = "com.syvitia.bzbee.magiccarddeluxe.MagicCardDeluxe")
public class AccountTest {
	/**
	 * Google's sign-in as the test sets it: a token for the signed-in account, the consent screen
	 * for the one that needs it, else the real library (no Play services on this device).
	 */
	@Implements(GoogleAuthUtil.class)
	public static class ShadowGoogleAuthUtil {
		/**
		 * These are static, so signOut clears them after each test. A null value matches no
		 * account.
		 */
		static String s_signedIn, s_needsConsent;
		static final Intent CONSENT = new Intent("com.google.android.gms.auth.CONSENT");

		@Implementation
		protected static String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
			if (account.equals(s_signedIn)) return "token-" + account;
			if (account.equals(s_needsConsent)) throw new UserRecoverableAuthException("NeedPermission", CONSENT);
			// Any other account goes to the real library, which fails here because this device has
			// no Play services.
			return reflector(Real.class).getToken(context, account, scope);
		}
	}

	@ForType(GoogleAuthUtil.class)
	interface Real {
		@Static @Direct
		String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException;
	}

	@After
	public void signOut() {
		ShadowGoogleAuthUtil.s_signedIn = ShadowGoogleAuthUtil.s_needsConsent = null;
	}

	/** Storage is granted so that start-up's own request (130) opens no screen. */
	private MagicCardDeluxe startGame() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MagicCardDeluxe game = Robolectric.buildActivity(MagicCardDeluxe.class).setup().get();
		// Drops the frames sent at start-up, so later answers come only from what the test sends.
		DataLayer.takeFrames();
		return game;
	}

	@Test
	public void loginAnswersTheTokenOfTheSignedInAccount() throws Exception {
		startGame();
		ShadowGoogleAuthUtil.s_signedIn = "ann@example.com";
		send(10036, "ann@example.com");
		assertEquals("1|ann@example.com|token-ann@example.com|success", answer(10037, 3));
	}

	@Test
	public void loginOpensTheConsentScreenAndRetriesAfterIt() throws Exception {
		MagicCardDeluxe game = startGame();
		ShadowGoogleAuthUtil.s_needsConsent = "bob@example.com";
		send(10036, "bob@example.com");
		IntentForResult screen = null;
		// The consent screen starts off the test thread, so it is polled for: 400 tries, 25 ms
		// apart, 10 s in all.
		for (int i = 0; i < 400 && screen == null; i++, Thread.sleep(25)) screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1001, screen.requestCode);
		assertEquals(ShadowGoogleAuthUtil.CONSENT.getAction(), screen.intent.getAction());
		game.onActivityResult(1001, Activity.RESULT_CANCELED, null); // its answer is the first, none came before
		assertEquals("3|||activity result failed", answer(10037, 3));
		// With the account now signed in, the OK result retries the login, and the shadow hands
		// out a token.
		ShadowGoogleAuthUtil.s_signedIn = "bob@example.com";
		game.onActivityResult(1001, Activity.RESULT_OK, null);
		assertEquals("1|bob@example.com|token-bob@example.com|success", answer(10037, 3));
	}

	@Test
	public void loginFailsWithoutPlayServicesAndWithoutAnAccount() throws Exception {
		startGame();
		// Without Play services the real getToken fails. The answer is result 3 with the account
		// name, no token and no reason.
		send(10036, "cid@example.com");
		assertEquals("3|cid@example.com||", answer(10037, 3));
		// An empty name is refused with its own reason, before any token is asked for.
		send(10036, "");
		assertEquals("3|||empty account name", answer(10037, 3));
	}

	@Test
	public void theGameGetsTheGoogleAccounts() {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// Only accounts of type com.google reach Accounts, joined by "|" in the order they were
		// added.
		shadowOf(accounts).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("other", "com.example"));
		shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
		startGame();
		assertEquals("ann@example.com|bob@example.com", DataLayer.getValue("Accounts"));
	}

	/** The answer to the account action: result and action number. */
	private static String actionAnswer() {
		// Every pending frame is taken, and frames of other ids are dropped with the rest. The
		// first short, the length, is skipped.
		for (byte[] frame : DataLayer.takeFrames()) {
			RawDataInputStream in = new RawDataInputStream(frame);
			in.readShort();
			// 10201 carries two ints: the result, then the action number it answers.
			if (in.readShort() == 10201) return in.readInt() + "," + in.readInt();
		}
		return null;
	}

	@Test
	public void accountActionOpensThePickerAndAsksForThePermission() throws Exception {
		MagicCardDeluxe game = startGame();
		ShadowActivity activity = shadowOf(game);
		send(10200, 120, 0, 0, "", 0, 0); // action, long data1, data2, long data3 (longs as two ints)
		activity.getNextStartedActivityForResult(); // the permission screen, started after the picker
		IntentForResult picker = activity.getNextStartedActivityForResult();
		// The picker and the GET_ACCOUNTS request share request code 129.
		assertEquals(129, picker.requestCode);
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
		ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
		assertEquals(129, asked.requestCode);
		assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
		// A refused permission answers result 1 at once, while the picker stays open.
		game.onRequestPermissionsResult(129, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("1,120", actionAnswer());
		shadowOf(AccountManager.get(game)).addAccount(new Account("dee@example.com", "com.google"));
		// The picker's OK result answers 0 and reads the accounts again, so the one just added is
		// found.
		game.onActivityResult(129, Activity.RESULT_OK, new Intent());
		assertEquals("0,120", actionAnswer());
		assertEquals("dee@example.com", DataLayer.getValue("Accounts"));
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		send(10200, 120, 0, 0, "", 0, 0);
		assertEquals("0,120", actionAnswer()); // nothing to ask: answered at once
	}
}
