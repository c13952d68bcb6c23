/*
 * Hosts the native game engine activity and connects the Java side of the app to it and to
 * third-party SDKs. onCreate loads Facebook logging, AppsFlyer, Chartboost (only for some
 * languages), MobileAppTracker (only for "jp") and deep links, and the lifecycle callbacks pass
 * along to whichever of these started. Static fields m_self and m_handler let static methods
 * called by the game reach the activity and its main-thread Handler; getClipboardString waits on a
 * ConditionVariable until that handler has read the clipboard. Permission and help flows use
 * shared request codes, so the already-granted path and onRequestPermissionsResult end in the same
 * follow-up action. Device identifiers live in PreferencesMgr and are mirrored to an igg.log JSON
 * file in public external storage, which getAdidOrGuid later reads back through the preferences.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.CBLogging;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.AccountPicker;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocActionRes;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocBillingResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;
import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.IGGCRMDelegate;
import com.syvitia.crm.IGGMessageManager;
import com.syvitia.crm.IGGSence;
import com.syvitia.crm.module.Constant;
import com.syvitia.sdk.IGGDevicePermissionsDelegate;
import com.syvitia.sdk.IGGGameDelegate;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.bean.IGGCharacter;
import com.syvitia.sdk.bean.IGGServerInfo;
import com.syvitia.sdk.push.IGGADMPushNotification;
import com.syvitia.sdk.push.IGGGCMPushNotification;
import com.syvitia.sdk.push.IGGPushNotification;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.Tapjoy;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * Chartboost lifecycle calls throughout the class are guarded by m_initChartboost, because
 * initChartboost starts the SDK only for a few languages.
 */
public class MagicCardDeluxe extends Cocos2dxActivity {

	
	static {
		// Runs once when the class is first loaded, before onCreate, so the native libraries are
		// present by the time the engine starts calling into them.
		System.loadLibrary("fmod");  
		System.loadLibrary("game");
	}
	
	public static final String TAG = "MagicCardDeluxe";
	/**
	 * Values for Message.what handled by m_handler.
	 */
	private static final int MSG_ID_CLIPBOARD = 0;
	private static final int MSG_ID_DEEP_LINK = 1;
	
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
	
	/**
	 * Set in onCreate. getNetworkType returns 0 while it is null, but setClipboardString and
	 * isPackageInstalled use it without a check.
	 */
	private static MagicCardDeluxe m_self;
	/**
	 * Created in onCreate on the thread running the activity. Other threads post work here: the
	 * clipboard request and the deferred deep link callback.
	 */
	private static Handler m_handler;
	
	/**
	 * Holds the last clipboard text that was read. It is only overwritten when the clipboard has
	 * text, so an empty clipboard returns the previous value.
	 */
	private static String m_strClipboard = "";
	
	/**
	 * getClipboardString closes this before posting its request, and the handler opens it once the
	 * clipboard has been read.
	 */
	private static ConditionVariable m_cv = new ConditionVariable();
	
	/**
	 * The three dialogs are created in onCreate. closeWeb sets them to null, and each show method
	 * creates a new one when it finds null.
	 */
	private DialogWebView m_dlgWebView = null;
	private DialogNoticeView m_dlgNoticeView = null;
	private DialogBrowserView m_dlgBrowserView = null;
	
	public CallbackManager m_callbackManager = null;
	public ShareDialog m_shareDialog = null;
	public AppEventsLogger m_fbAppEventslogger = null;
    public MobileAppTracker mobileAppTracker = null;

	/**
	 * Set to true only in checkIGGCRMPermission's billing branch, when permissions are missing and
	 * the crash-dump log is off.
	 */
	public boolean m_permission = false;
	
	private boolean m_initChartboost = false;
	/**
	 * Read back lazily by the crash-report scene delegate, so the value at the moment the scene
	 * asks is the one used.
	 */
	private String m_iggcrmCategory = null;
	
	/**
	 * Filled once per process by setInstallData; sessionCount stops it from being appended to a
	 * second time.
	 */
	public static String InstallConversionData = "";
	public static int sessionCount = 0;
	
	public String m_deep_link = "";
	
	private IGGCRM m_iggCRM = null;
	private boolean m_initIGGSDK = false;
	private boolean m_initIGGGCM = false;
	
	/**
	 * Request codes used both for startActivityForResult and for permission requests. 129 serves
	 * both purposes for account selection.
	 */
	public  final static int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	public  final static int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	public  final static int REQUEST_CODE_GOOGLEAUTHEXCEPTION = 1003;
	public  final static int REQUEST_CODE_SPONSORPAY_OFFERWALL = 1004;
	
	public  final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_FAQ = 124;
	public  final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_LOGIN = 125;
	public  final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_PURCHASE = 126;
	public  final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING = 128;
	public  final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_IGG_SDK = 127;
	public  final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT = 129;
	public  final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AD_ID = 130;
	
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate. initialize runs only after m_self is set, so anything it
		// reaches through the static accessors finds the activity.
		Initializer.getInstance().preInitialize(this);
		
		super.onCreate(savedInstanceState);

		TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
		Fabric.with(this, new Twitter(authConfig));
		
		// 保持屏幕常亮
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 强制横屏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// Assigned before Initializer.initialize and before the handler exists, so static helpers
		// can run from here on, but getClipboardString cannot yet.
		m_self = this;
		Initializer.getInstance().initialize(this);
		m_dlgWebView = new DialogWebView(this);
		m_dlgNoticeView = new DialogNoticeView(this);
		m_dlgBrowserView = new DialogBrowserView(this);
		
		// 启动Push Service
		Intent intent = new Intent(this, PushService.class);
		this.startService(intent);
		
		// 启动Facebook Log
		m_fbAppEventslogger = AppEventsLogger.newLogger(this);
		
		// 启动AppFlyer
		initAppFlyer();
		
		// 启动Chartboost
		initChartboost();
		
		// 启动Handler
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Both cases run on the handler's thread and so never overlap with each other.
				switch (msg.what) {
				case MSG_ID_CLIPBOARD:
					setClipboardString();
					// Releases the thread waiting in getClipboardString, even when the clipboard
					// read found nothing.
					m_cv.open();
					break;
				case MSG_ID_DEEP_LINK:
					m_deep_link = (String)msg.obj;
					if ((m_deep_link.contains(MagicCardDeluxe.this.getPackageName() + "://rewards")) && (HandlerMisc.hasEnterLobby()))
						HandlerMisc.getInstance().openDeepLinkReward();
					break;
				}
			}
		};
		
		// 启动Mobile App Tracker
		String appid;
		// The tracker exists only for language "jp". onResume repeats the same check before using
		// it.
		if (DataLayer.GetData(HandlerMisc.LANGUAGE_KEY).equals("jp") ) {
			appid = "YOUR_MAT_ADVERTISER_ID";
			String advertiser_id = "YOUR_MAT_CONVERSION_KEY";
			mobileAppTracker = MobileAppTracker.init(getApplicationContext(), appid, advertiser_id);
		}
		
		// Called after m_handler is assigned, because the deferred link callback posts to it.
		initDeepLink();
	}
	
	public void onDestroy() {
		
		Log.d(TAG, "MagicCardDeluxe.onDestroy");
		
		// Open dialogs are cancelled before super.onDestroy and the fields are cleared, so a later
		// show call would build new ones.
		if (m_dlgWebView != null && m_dlgWebView.isShowing()) {
			m_dlgWebView.cancel();
		}
		m_dlgWebView = null;
		
		if (m_dlgNoticeView != null && m_dlgNoticeView.isShowing()) {
			m_dlgNoticeView.cancel();
		}	
		m_dlgNoticeView = null;
		
		if (m_dlgBrowserView != null && m_dlgBrowserView.isShowing()) {
			m_dlgBrowserView.cancel();
		}	
		m_dlgBrowserView = null;
		
		super.onDestroy();
		
		// The singleton handlers are terminated after the framework teardown, in the order
		// billing, initializer, misc.
		HandlerBilling.getInstance().terminate();
		Initializer.getInstance().terminate();
		HandlerMisc.getInstance().terminate();
		if (m_initChartboost) {
			Chartboost.onDestroy(this);
		}
		if (m_iggCRM != null) {
			m_iggCRM.destory();
		}
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Billing gets the result first. When it reports the result as handled, neither the
		// Facebook callback manager nor the switch below sees it.
		if (HandlerBilling.getInstance().onActivityResult(requestCode, resultCode, data))
			return;
		
		super.onActivityResult(requestCode, resultCode , data);		
		if (m_callbackManager != null) {
			m_callbackManager.onActivityResult(requestCode, resultCode , data);
		}
		
		switch(requestCode)  
		{  
		case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
				HandlerAccount.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
            // Result of the account picker started by checkPermission on API 26 and up. The web
            // dialogs are closed, accounts are stored, and MsgLocActionRes(0, 120) is sent
            // whatever resultCode is.
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT:
            {
            	HandlerMisc.getInstance().closeWeb();
            	DataLayer.setAccounts(HandlerAccount.getInstance().getAccounts(this));
        		MsgLocActionRes msgloaction = new MsgLocActionRes(0, 120);
    			MsgMgr.getInstance().sendMessage(msgloaction);
                break;
            }
		}
	}
	
	protected void onStart() {
		super.onStart();
		if (m_initChartboost) {
			Chartboost.onStart(this);
		}
		// Tapjoy is started after super.onStart and stopped before super.onStop, the mirror order.
		Tapjoy.onActivityStart(this);
		Log.d(TAG, "MagicCardDeluxe.onStart");
	}
	
	protected void onStop() {
		Tapjoy.onActivityStop(this);
		super.onStop();
		if (m_initChartboost) {
			Chartboost.onStop(this);
		}
		Log.d(TAG, "MagicCardDeluxe.onStop");
	}
	
	protected void onResume() {
		super.onResume();
		Initializer.getInstance().onResume(this);
		HandlerBilling.getInstance().onResume();
		AppEventsLogger.activateApp(this);
		if (m_initChartboost) {
			Chartboost.onResume(this);
		}
		
		// Same language condition as in onCreate, so mobileAppTracker is the instance created
		// there.
		if (DataLayer.GetData(HandlerMisc.LANGUAGE_KEY).equals("jp") ) {
			mobileAppTracker.setReferralSources(this);  
			mobileAppTracker.measureSession();
		}

		Log.d(TAG, "MagicCardDeluxe.onResume");
		
		// Passes the intent that started the activity to the push module, so a tapped notification
		// updates its state on each resume.
		IGGGCMPushNotification.onMessageUpdateState(getIntent());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
		if (m_initChartboost) {
			Chartboost.onPause(this);
		}
	}
	
	public void restart() {		

		Log.d(TAG, "MagicCardDeluxe.restart");
		
		// Uses the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP, so activities above the
		// launcher activity in the task are cleared.
		Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext()
                .getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(mStartActivity);
	}
	
	/**
	 * The dialog is recreated if closeWeb has cleared it. It is shown before the URL starts
	 * loading.
	 */
	public void showActivity(final String url) {
		if (m_dlgBrowserView == null) {
			m_dlgBrowserView = new DialogBrowserView(this);
		}
		m_dlgBrowserView.show();
		m_dlgBrowserView.startLoad(url);
	}
	
	/**
	 * This acts on the browser dialog, the one showActivity opens, and not on the notice dialog.
	 */
	public void setNoticeReturnVisible(Boolean visible) {
		if (m_dlgBrowserView == null) {
			m_dlgBrowserView = new DialogBrowserView(this);
		}
		m_dlgBrowserView.setReturnVisible(visible);
	}
	
	public void showNotice(final String url) {
		if (m_dlgNoticeView == null) {
			m_dlgNoticeView = new DialogNoticeView(this);
		}
		m_dlgNoticeView.show();
		m_dlgNoticeView.startLoad(url);
	}
	
	public void showNotice(final String url, final String type) {
		if (m_dlgNoticeView == null) {
			m_dlgNoticeView = new DialogNoticeView(this);
		}
		m_dlgNoticeView.show();
		m_dlgNoticeView.startLoad(url, type);
	}
	
	public void showWeb(final String url) {
		if (m_dlgWebView == null) {
			m_dlgWebView = new DialogWebView(this);
		}
		m_dlgWebView.show();
		m_dlgWebView.startLoad(url);
	}
	
	public void showWeb(final String url, final String type) {
		if (m_dlgWebView == null) {
			m_dlgWebView = new DialogWebView(this);
		}
		m_dlgWebView.show();
		m_dlgWebView.startLoad(url, type);
	}
	
	/**
	 * Unlike onDestroy it dismisses rather than cancels. All three fields are cleared, so the next
	 * show call builds a fresh dialog.
	 */
	public void closeWeb() {
		if (m_dlgWebView != null && m_dlgWebView.isShowing()) {
			m_dlgWebView.dismiss();
		}
		m_dlgWebView = null;
		
		if (m_dlgNoticeView != null && m_dlgNoticeView.isShowing()) {
			m_dlgNoticeView.dismiss();
		}
		m_dlgNoticeView = null;
		
		if (m_dlgBrowserView != null && m_dlgBrowserView.isShowing()) {
			m_dlgBrowserView.dismiss();
		}
		m_dlgBrowserView = null;
	}
	
	/**
	 * Returns the ConnectivityManager type constant of the active network. It returns 0 when the
	 * activity is not set or there is no active network.
	 */
	public static int getNetworkType() {
		if (m_self == null) return 0;
		
		ConnectivityManager manager = (ConnectivityManager) m_self.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) {
			return 0;
		} else {
			return info.getType();
		}
	}
	
	@SuppressLint("NewApi")
	public static void setClipboardString() {
		// API 11 and later use the content clipboard and coerce the first clip item to text, so
		// non-text items such as URIs are also turned into a string. Older devices use the
		// text-only clipboard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (ClipboardManager)m_self.getSystemService(Context.CLIPBOARD_SERVICE);
        	if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
        		m_strClipboard = clipboard.getPrimaryClip().getItemAt(0).coerceToText(m_self).toString();
        	}
        }
        else {
        	android.text.ClipboardManager clipboard = (android.text.ClipboardManager)m_self.getSystemService(Context.CLIPBOARD_SERVICE);
        	if (clipboard != null && clipboard.hasText()) {
        		m_strClipboard = clipboard.getText().toString();
        	}
        }
	}
	
	/**
	 * Blocks the caller for up to 1000 ms while the handler reads the clipboard. Called on the
	 * handler's own thread, the message cannot run during the wait, so the call returns the
	 * previous value after the full timeout.
	 */
	public static String getClipboardString() {
		// Closing first keeps an open left over from an earlier call from letting block return
		// before this read finishes.
		m_cv.close();
		m_handler.sendEmptyMessage(MSG_ID_CLIPBOARD);
		m_cv.block(1000);
		return m_strClipboard;
	}
	
	/**
	 * The label lookup succeeds only for an installed package. NameNotFoundException leaves
	 * strName null and gives false.
	 */
	public static boolean isPackageInstalled(final String packageName) {
		final PackageManager pm = m_self.getPackageManager();
		String strName = null;
		try {
			strName = pm.getApplicationLabel(pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA)).toString();
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return strName != null ? true : false;
	}
	
	public void onBackPressed() {
		// When Chartboost has a view open, the back press only closes that view.
		if (m_initChartboost && Chartboost.onBackPressed()) {
			// If a Chartboost view exists, close it and return
			return;
		} 
		else {
			super.onBackPressed();
		}
	}
	
	/** Chartboost start */
	public void initChartboost() {
		// Only "ru", "de" and "fr" set credentials. For any other language both values stay empty
		// and the method returns with m_initChartboost false, so no Chartboost calls are made.
		String appId = "";
        String appSignature = "";
        String lang = DataLayer.GetData(HandlerMisc.LANGUAGE_KEY);
        if (lang.equals("ru")) {
    		appId = "YOUR_CHARTBOOST_APP_ID_RU";
    		appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE_RU";
        } 
        else if (lang.equals("de"))
    	{
    		appId = "YOUR_CHARTBOOST_APP_ID_DE";
    		appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE_DE";
    	}
        else if (lang.equals("fr"))
    	{
    		appId = "YOUR_CHARTBOOST_APP_ID_FR";
    		appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE_FR";
    	}
        if (appId == "" || appSignature == "") {
        	m_initChartboost = false;
        	return;
        }
        else {
        	// The SDK is started and given onCreate before the flag is set, so lifecycle
        	// forwarding begins only after setup has finished.
        	Chartboost.startWithAppId(this, appId, appSignature);
	        Chartboost.setLoggingLevel(CBLogging.Level.ALL);
	        Chartboost.onCreate(this);
	        m_initChartboost = true;
        }
	}
	
	private void initAppFlyer() {
        // The conversion listener is passed at init, before tracking starts. Debug logging is on
        // outside production, and Android ID and IMEI collection are turned off.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", getAppsFlyerListerer(), getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        AppsFlyerLib.getInstance().setDebugLog(!HandlerMisc.isEnvironment(HandlerMisc.ENV_PRODUCTION));
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        Intent intent = getIntent();
        String strData = intent.getAction();
        String customerUserID = "";
        // The customer user id is a JSON string such as {"g_id":"<game id>"}. If building it
        // fails, an empty id is set.
        JSONObject userIDJSON = new JSONObject();
        try
        {
			userIDJSON.put("g_id", DataLayer.GetData(HandlerMisc.GAMEID_KEY));
			customerUserID = userIDJSON.toString();
        }
        catch (Exception ex)
        {
        }
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserID);
	 }
	
	private void initDeepLink() {
	  // A link in the launching intent is handled at once. The deferred Facebook app link arrives
	  // later through the callback below.
	  Uri targetUrl = getIntent().getData();
	  if (targetUrl != null) {
		  m_deep_link = targetUrl.toString();
			if ((m_deep_link.contains(MagicCardDeluxe.this.getPackageName() + "://rewards")) && (HandlerMisc.hasEnterLobby()))
				HandlerMisc.getInstance().openDeepLinkReward();
      }

      // The fetched URI goes through m_handler as MSG_ID_DEEP_LINK, so m_deep_link is written and
      // the reward check runs on the handler's thread.
      AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
          @Override
          public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
              // Process app link data
          	if (appLinkData == null) return;
          	Uri targetUrl = appLinkData.getTargetUri();
          	if(targetUrl != null){
          		Message msg = new Message();
          		msg.what =  MSG_ID_DEEP_LINK;
          		msg.obj = targetUrl.toString();
          		m_handler.sendMessage(msg);
          	}
          }
      });
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Notification intents delivered to the running activity reach the push module, as the
	    // launch intent does in onResume.
	    IGGGCMPushNotification.onMessageUpdateState(intent);
	}

	/**
	 * The first call configures and initializes the SDK. Later calls only refresh the payment key,
	 * which can change after setup.
	 */
	public void initIGGSDK() {
		if (m_initIGGSDK) {
			IGGSDK.sharedInstance().setPaymentKey(HandlerMisc.getInstance().getPaymentKey());
		}
		else {
			m_initIGGSDK = true;
			GameDelegate gd = new GameDelegate();
			IGGSDK.sharedInstance().setGameDelegate(gd);
			GamePermissionsDelegate pd = new GamePermissionsDelegate();
			IGGSDK.sharedInstance().setDevicePermissionsDelegate(pd);
			IGGSDK.sharedInstance().setFamily(IGGSDKConstant.IGGFamily.IGG);
			IGGSDK.sharedInstance().setGameId(HandlerMisc.getGameId());
			IGGSDK.sharedInstance().setSecretKey(HandlerMisc.getSignedKey());
			IGGSDK.sharedInstance().setEnhancedSecretKey(HandlerMisc.getSignedKey());
			IGGSDK.sharedInstance().setPaymentKey(HandlerMisc.getInstance().getPaymentKey());
			IGGSDK.sharedInstance().setGCMSenderId("YOUR_GCM_SENDER_ID");
			IGGSDK.sharedInstance().setPushMessageCustomHandle(this.getApplication(), false);
			IGGSDK.sharedInstance().setRegionalCenter(Config.getIGGSDKRegionalCenter());
			IGGSDK.sharedInstance().setDataCenter(Config.getIGGSDKDataCenter());
			IGGSDK.sharedInstance().setChinaMainland(false);
			IGGSDK.sharedInstance().setUseExternalStorage(false);
			IGGSDK.sharedInstance().setSwitchHttps(true);
			IGGSDK.sharedInstance().setApplication(getApplication());
			// initialize is called after every setter, so the SDK starts with the complete
			// configuration.
			IGGSDK.sharedInstance().initialize(new InitFinish());
		}
	}
	
	public class InitFinish implements IGGSDK.IGGSDKinitFinishListener {
		@Override
		public void finish() {
			Log.d(TAG, "IGGSDK Initialize Done");
		}
	}
	
	/**
	 * Does nothing once m_iggCRM exists. The delegate methods read HandlerMisc and Config each
	 * time they are called, so the CRM always sees the current player and server.
	 */
	public void initIGGCRM() {
		
		if (m_iggCRM != null) {
			return;
		}
		
		// IGGSDK init
		IGGSDK.sharedInstance().setRegionalCenter(Config.getIGGSDKRegionalCenter());
		IGGSDK.sharedInstance().setDataCenter(Config.getIGGSDKDataCenter());
		
		// CRM Delegate
		m_iggCRM = IGGCRM.sharedInstance(this);
		m_iggCRM.init(new IGGCRMDelegate(){

			@Override
			public String getAccesskey() {
				return HandlerMisc.getSignedKey();
			}

			@Override
			public String getGameId() {
				return HandlerMisc.getGameId();
			}
			
			@Override
			public String getDeviceRegisterId() {
				return getAdidOrGuid();
			}

			@Override
			public String getIGGId() {
				return HandlerMisc.getInstance().getCurrentIggId();
			}

			@Override
			public String getServerId() {
				return Config.getServerId();
			}

			@Override
			public String getCharName() {
				return HandlerMisc.getInstance().getName();
			}

			@Override
			public String getCharLevel() {
				return HandlerMisc.getInstance().getLevel();
			}

			@Override
			public String getGameCustomInfo() {
				// 与游戏相关的客户信息
				return null;
			}			
		});
		
		// Applies the configured locale right after init.
		m_iggCRM.changeLocal(this, Config.getLocale());
		
	}
	
	/**
	 * Runs at most once per activity instance. Platform "5" registers with ADM; any other platform
	 * uses GCM. In both cases a supported device also gets a receiver that only logs the raw
	 * payload.
	 */
	public void initIGGGCM() {
		if (m_initIGGGCM) {
			return;
		}
		
    	m_initIGGGCM = true;
		
		if (HandlerMisc.isPlatForm("5")) {
			if (IGGADMPushNotification.sharedInstance().isSupported()) {
				((IGGADMPushNotification)IGGADMPushNotification.sharedInstance().initialize(HandlerMisc.getInstance().getCurrentIggId())).registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The payload is read from this extras key; the GCM branch uses a
						// different key.
						String rawdata = intent.getExtras().getString("com.syvitia.sdk.push.ADM_NOTIFICATION_ACTION");
						Log.i("IGGSDK ADM", rawdata);
					}
				});
			}
			
			IGGMessageManager.startADMPushServer(HandlerMisc.getInstance().getCurrentIggId(), new IGGMessageManager.PushServerRegisterCallback(){      
	      		@Override
	      	    public void onRegisterFinish() {
	      			Log.v("ADM", "onRegisterSucc");
	      	    }
	      		@Override
	      	    public void onRegisterFail() {
	      			Log.v("ADM", "onRegisterFail");
	      		}
	      	});
		} 
		else {
	      	if (IGGGCMPushNotification.sharedInstance().isSupported()) {
	      		((IGGGCMPushNotification)IGGPushNotification.sharedInstance().initialize(HandlerMisc.getInstance().getCurrentIggId())).registerReceiver(new BroadcastReceiver() {
	      			@Override
	      			public void onReceive(Context context, Intent intent) {
	      				String rawdata = intent.getExtras().getString("com.syvitia.sdk.push.NOTIFICATION_ACTION");
	      				Log.i("HandlerMisc", rawdata);     			
	      			}
	      		});
	      	}
	      	IGGMessageManager.startGCMPushServer(HandlerMisc.getInstance().getCurrentIggId(), new IGGMessageManager.PushServerRegisterCallback(){       
				@Override
				public void onRegisterFinish() {}
				@Override
				public void onRegisterFail() {
						Log.v("CRM", "onRegisterFail");
					}    			
			});
		}
	}
	
	/**
	 * Makes sure the CRM exists, then stores the category the scene delegate returns. A second
	 * call before the scene asks would replace it.
	 */
	public void openBugCommit(String category) {
		this.initIGGCRM();
		if (m_iggCRM == null) return;
		
		m_iggcrmCategory = category;
		IGGSence crmSence = m_iggCRM.createSence(IGGCRM.FAILED_LOADING_SENCE, new IGGSence.IGGCRMSenceDelegate() {

			@Override
			public String getServerId() {
				return Config.getServerId();
			}

			@Override
			public Constant.VIPType getVipType() {
				return Constant.VIPType.VIP;
			}
			
			@Override
			public String getTicketId() {
				return Config.getTicketId();
			}

			@Override
			public String getCategorySence() {
				Log.v("CRM CategorySence", m_iggcrmCategory);
				return m_iggcrmCategory;
			}

			@Override
			public int getGotoTicketWay() {
				return 2;
			}
			
		});
		if (crmSence != null) {
			crmSence.open();
		}
	}
	
	/**
	 * The category is stored in m_iggcrmCategory, but this FAQ delegate always reports "login".
	 */
	public void openBugFaq(String category) {
		this.initIGGCRM();
		if (m_iggCRM == null) return;
		
		m_iggcrmCategory = category;
		IGGSence faqSence = m_iggCRM.createSence(IGGCRM.FAQ_SENCE, new IGGCRM.FAQSenceDelegate() {
			@Override
			public Constant.VIPType getVipType() {
				return Constant.VIPType.VIP;
			}
			
			@Override
			public String getTicketId() {
				return Config.getTicketId();
			}

			@Override
			public String getCategorySence() {
				return "login";
			}

			@Override
			public int getGotoTicketWay() {
				return 2;
			}
		});
		if (faqSence != null) {
			faqSence.open();
		}
	}
	
	/**
	 * Any denied entry gives false. An empty array gives true, because the loop never runs.
	 */
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
	    for (int grantResult : grantResults) {
	        if (grantResult == PackageManager.PERMISSION_DENIED) {
	            return false;
	        }
	    }
	    return true;
	}
	
	public void checkPermission(int requestCode) {
		List<String> permissions = new ArrayList<String>();
		// On API 26 and up, the account request code also launches the Google account picker.
		// Execution then continues into the permission check below, so this call can send
		// MsgLocActionRes itself and onActivityResult can send it again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT) {
			try {
				Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
       		 	startActivityForResult(intent, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT);
			}
			catch (ActivityNotFoundException ex) {
			}
		}
		// Each request code asks for at most one permission: GET_ACCOUNTS for accounts,
		// WRITE_EXTERNAL_STORAGE for the ad id.
		if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT && ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.GET_ACCOUNTS);
		}
		else if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AD_ID && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (permissions.size() > 0) {
			Log.d(TAG, "requestPermissions ReqCode:" + requestCode);
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), requestCode);
		}
		else {
			// Permission already held: run the same follow-up that onRequestPermissionsResult
			// would run after a grant.
			if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT)
			{
        		MsgLocActionRes msgloaction = new MsgLocActionRes(0, 120);
    			MsgMgr.getInstance().sendMessage(msgloaction);
			}
			else if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AD_ID)
      		{
				cacheDeviceId();
      		}
		}
	}
	
	/**
	 * READ_PHONE_STATE is always checked. The storage permissions are skipped for billing. For
	 * example, billing with phone state missing and crash-dump logging off commits the purchase
	 * without asking and sets m_permission.
	 */
	public void checkIGGCRMPermission(int requestCode) {
		List<String> permissions = new ArrayList<String>();
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if ((requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if ((requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (permissions.size() > 0) {
			if ((requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING) && (!HandlerMisc.getInstance().getCrashDumpLog())) {
				m_permission = true;
				HandlerMisc.getInstance().closeWeb();
				HandlerBilling.getInstance().commitBilling();
			}
			else {
				Log.d(TAG, "requestPermissions ReqCode:" + requestCode);
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), requestCode);
			}
		}
		else {
			// With nothing missing, each code goes straight to its action, matching the granted
			// branches of onRequestPermissionsResult.
			if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_FAQ == requestCode)
			{
				openBugFaq("login");
			}
			else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_LOGIN == requestCode)
			{
				openBugCommit("login");
			}
			else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_PURCHASE == requestCode)
			{
				openBugCommit("purchase");
			}
			else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING == requestCode)
			{
				HandlerMisc.getInstance().closeWeb();
				HandlerBilling.getInstance().commitBilling();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
	    // Each request code is routed to the action it was started for, and only when every
	    // permission was granted.
	    if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_FAQ == requestCode && hasAllPermissionsGranted(grantResults)) {
	    	openBugFaq("login");
	    } else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_LOGIN == requestCode && hasAllPermissionsGranted(grantResults)) {
	    	openBugCommit("login");
	    } else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_PURCHASE == requestCode && hasAllPermissionsGranted(grantResults)) {
	    	openBugCommit("purchase");
	    } else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING == requestCode && hasAllPermissionsGranted(grantResults)) {
	    	HandlerMisc.getInstance().closeWeb();
        	HandlerBilling.getInstance().commitBilling();
        } else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BILLING == requestCode && !hasAllPermissionsGranted(grantResults)) {
        	HandlerMisc.getInstance().closeWeb();
        	MsgLocBillingResponse msg = new MsgLocBillingResponse(MsgLocBillingResponse.RESULT_CANCELED, "Not Phone State Permission");
			MsgMgr.getInstance().sendMessage(msg);
        } else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_IGG_SDK == requestCode && hasAllPermissionsGranted(grantResults)) {
        	// Nothing to do once the IGG SDK permission is granted
        } else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT == requestCode) {
        	if (hasAllPermissionsGranted(grantResults)) {
        		DataLayer.setAccounts(HandlerAccount.getInstance().getAccounts(this));
        	}
    		MsgLocActionRes msgloaction = new MsgLocActionRes(hasAllPermissionsGranted(grantResults) ? 0 : 1, 120);
			MsgMgr.getInstance().sendMessage(msgloaction);
        } else if (REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AD_ID == requestCode) {
        	cacheDeviceId();
        }
	}

	/**
	 * Shows a one-button alert that calls okListener when OK is tapped.
	 */
	private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
	    new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton("OK", okListener)
	            .create()
	            .show();
	}
	
	/**
	 * Below API 23 the method returns without touching the callback. From API 23 on, it keeps the
	 * callback in permissionRunnable.
	 */
	public class GamePermissionsDelegate implements IGGDevicePermissionsDelegate {
		private int tmpSdkVersion;
		@Override
		@TargetApi(Build.VERSION_CODES.M)
		public void requestDeviceIdPermissions(final Runnable callback) {
			try{
				tmpSdkVersion = Build.VERSION.SDK_INT;
				Log.e(TAG,"tmpSdkVersion:"+tmpSdkVersion);
		    }catch(NumberFormatException nfe)
		    {
		    	tmpSdkVersion = 0;
		    }
			if(tmpSdkVersion<Build.VERSION_CODES.M){
				return;
			}
            
			permissionRunnable = callback;
	        
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}
	}
	
	private Runnable permissionRunnable;
	
	/**
	 * Builds new character and server objects from the current HandlerMisc and Config values on
	 * every call.
	 */
	public class GameDelegate implements IGGGameDelegate {
		
		@Override
		public IGGCharacter getCharacter() {
			IGGCharacter character = new IGGCharacter();
			character.setCharId(HandlerMisc.getInstance().getCurrentIggId());
			character.setCharName(HandlerMisc.getInstance().getName());
			character.setLevel(String.valueOf(HandlerMisc.getInstance().getLevel()));
			return character;
		}

		@Override
		public IGGServerInfo getServerInfo() {
			IGGServerInfo serverInfo = new IGGServerInfo();
			serverInfo.setServerId(Config.getServerId());
			return serverInfo;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("MagicCardDeluxe", "onConfigurationChanged : 16842798");
	}
	
	/**
	 * Install conversion data is logged and passed to setInstallData. App-open attribution is only
	 * logged.
	 */
	public AppsFlyerConversionListener getAppsFlyerListerer(){
		return new AppsFlyerConversionListener() {
			@Override
        	public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				for (String attrName : conversionData.keySet()) {
					Log.d("AppsFlyer_4.8.10", "attribute: " + attrName + " = " + conversionData.get(attrName));
				}
				MagicCardDeluxe.setInstallData(conversionData);
        	}
        	@Override
        	public void onInstallConversionFailure(String errorMessage) {
            	Log.d("AppsFlyer_4.8.10", "error getting conversion data: " + errorMessage);
        	}
        	@Override
        	public void onAppOpenAttribution(Map<String, String> conversionData) {
            	for (String attrName : conversionData.keySet()) {
                	Log.d("AppsFlyer_4.8.10", "attribute: " + attrName + " = " + conversionData.get(attrName));
           		}
        	}
        	@Override
        	public void onAttributionFailure(String errorMessage) {
            	Log.d("AppsFlyer_4.8.10", "error onAttributionFailure : " + errorMessage);
        	} 
    	};
	}
	
	/**
	 * Appends once per process while sessionCount is 0. A missing key prints as "null": for
	 * example, af_status "Organic" with no media_source gives "Install Type: Organic\nMedia
	 * Source: null\n" followed by the other lines.
	 */
	public static void setInstallData(Map<String, String> conversionData) {
		if (sessionCount == 0) {
			String installType = "Install Type: " + conversionData.get("af_status") + "\n";
			String mediaSource = "Media Source: " + conversionData.get("media_source") + "\n";
			String installTime = "Install Time(GMT): " + conversionData.get("install_time") + "\n";
			String clickTime = "Click Time(GMT): " + conversionData.get("click_time") + "\n";
			String isFirstLaunch = "Is First Launch: " + conversionData.get("is_first_launch") + "\n";
			InstallConversionData = InstallConversionData + installType + mediaSource + installTime + clickTime + isFirstLaunch;
			sessionCount++;
		}
	}
	
	//获取AdId触发
	public void cacheDeviceId() {

			// The file is <public external storage root>/<package>/igg.log holding
			// {"adid":..,"uuid":..}. It is read first, the finally block fills in fallbacks and
			// saves them to preferences, then the file is rewritten from preferences and DataLayer
			// is updated.
			String packName = getApplicationInfo().packageName;
			String path = Environment.getExternalStoragePublicDirectory("") + File.separator + packName + File.separator ;
			String androidId="";
			String uuid="";
			
			try {
				StringBuilder buffer = new StringBuilder();
				Log.d(TAG, "uuid0=:"+path);
				BufferedReader reader = new BufferedReader(new FileReader(path+"igg.log"));
				String line;
				while (null != (line = reader.readLine())) {
					buffer.append(line);
				}
				reader.close();
				try {
					String strData = buffer.toString();
					Log.d(TAG, "uuid1:"+strData);
					JSONObject obj = new JSONObject(strData);
					// getString throws when a key is absent, which jumps to the inner catch. For
					// example, a file with only "adid" keeps that adid, and uuid stays "" until
					// the finally block makes a random one.
					androidId = (!obj.getString("adid").isEmpty())?obj.getString("adid"):"";
					uuid = (!obj.getString("uuid").isEmpty())?obj.getString("uuid"):UUID.randomUUID().toString();
					Log.d(TAG, "external load uuid = " + uuid +" load adid = " +androidId );
					// A non-empty value already in preferences wins over the file value; an empty
					// or missing one is replaced by the file value.
					if ((PreferencesMgr.getInstance().getString("adid", null) == null)||(PreferencesMgr.getInstance().getString("adid", null).isEmpty())) {
						PreferencesMgr.getInstance().setString("adid", androidId);
						} else {
							androidId=PreferencesMgr.getInstance().getString("adid", null); 
					}
					if ((PreferencesMgr.getInstance().getString("uuid", null) == null)||(PreferencesMgr.getInstance().getString("uuid", null).isEmpty())) {
						PreferencesMgr.getInstance().setString("uuid", uuid);
						} else {
							uuid=PreferencesMgr.getInstance().getString("uuid", null);
					
						}
					
					Log.d(TAG, "external last uuid = " + uuid +" load adid = " +androidId );
				} catch (Exception ex) {
					Log.d(TAG, "uuid2:"+ex.getMessage());
				}
			} catch (Exception ex) {
				Log.d(TAG, "uuid3:"+ex.getMessage());
			} finally {
				// Runs after a successful read and after a missing or unreadable file. The adid
				// falls back to the Initializer value and the uuid to a random UUID.
				if (androidId == null || androidId.isEmpty()) {
					androidId = Initializer.getInstance().m_adid; //获取adid
				}
				if (uuid == null || uuid.isEmpty()) {
					uuid = UUID.randomUUID().toString();
				}
				PreferencesMgr.getInstance().setString("adid", androidId);
				PreferencesMgr.getInstance().setString("uuid", uuid);
				Log.d(TAG, "external write uuid = " + uuid +" adid = " +androidId);
				// The directory and an empty file are created ahead of time so the FileWriter
				// below has somewhere to write. Any failure here is only logged.
				File dir = new File(path, "");
				dir.mkdirs();
				try {
					File f = new File(dir.getAbsolutePath() + File.separator + "igg.log");
					f.setWritable(true);
					f.createNewFile();
					f.setWritable(true);
				} catch (Exception e) {
					Log.d(TAG, "uuid4:"+e.getMessage());
				}
			}

			// The file is rewritten from preferences, so both stores hold the same pair
			// afterwards.
			JSONObject obj = new JSONObject();
			try {
				obj.put("adid",PreferencesMgr.getInstance().getString("adid", ""));
				obj.put("uuid", PreferencesMgr.getInstance().getString("uuid", ""));
				FileWriter writer = new FileWriter(path+"igg.log");
				// Writes the content to the file
				try {
					writer.write(obj.toString());
				} finally {
					writer.close();
				}
				String uuidString = 	PreferencesMgr.getInstance().getString("uuid", "");
				String googleIdString = 	PreferencesMgr.getInstance().getString("adid", "");
				// The device id prefers the adid and uses the uuid only when the adid is empty.
				// For example, adid "" and uuid "u1" give device id "u1" and set no advertising
				// id.
				if ((!uuidString.isEmpty()) || (!googleIdString.isEmpty())){
					DataLayer.setDeviceId((googleIdString.isEmpty())?uuidString:googleIdString);
					if (!googleIdString.isEmpty()) {
						DataLayer.setGoogleAdvertisingId(googleIdString);
					}	
				}
				Log.d(TAG, "external uuid = " + uuidString +" adid = "+googleIdString +" json:"+obj.toString());
			} catch (Exception e) {
				Log.d(TAG, "uuid5:"+e.getMessage());
			}
		
	}
	//获取AdId
	public String getAdidOrGuid() {

		// Returns the stored adid, or the uuid when the adid is null or empty. This can still be
		// null when neither value is stored and storage permission is not granted.
		String androidId= null;
		String uuid= null;

			androidId = PreferencesMgr.getInstance().getString("adid", null);
			uuid = PreferencesMgr.getInstance().getString("uuid", null);
		
			if ((androidId==null) || (uuid==null)){
				List<String> permissions = new ArrayList<String>();		
				// With storage granted, a missing value becomes "" rather than null; an empty
				// adid falls back to uuid as a null one does.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						androidId = PreferencesMgr.getInstance().getString("adid", "");
						uuid = PreferencesMgr.getInstance().getString("uuid", "");
					}
				}
			if (androidId == null || androidId.isEmpty()) {
				// if there is GUID -- return guid
				androidId = uuid;
				}
		return androidId;
		}
}
