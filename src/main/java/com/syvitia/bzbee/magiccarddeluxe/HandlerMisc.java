/*
 * Bridges game-side messages to Android activities, services and third-party SDKs through one
 * instance that is created as soon as the class loads. The constructor registers each handler
 * method by name with MsgMgr. initialize must then supply the activity, because every handler goes
 * through m_Activity; it also loads the game id, version, dump URL and platform from DataLayer
 * into static fields that the static getters read. Each handler decodes a RawDataInputStream into
 * a message object, then launches intents, starts PushService, replies through MsgMgr, or fires
 * analytics events. onRoleInfo and onAction share session state (user id, name, level, signed key)
 * and check PreferencesMgr flags that persist across launches, so one-shot events already recorded
 * are skipped.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.syvitia.android.im.sdk.LinkSDK;
import com.syvitia.android.im.sdk.callback.LinkSDKErrorCallBack;
import com.syvitia.bzbee.magiccarddeluxe.msgs.IMsgHandler;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocAction;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocActivityCloseBtn;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocActivityView;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocCheckPackageInstalledRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocCheckPackageInstalledResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocLinkLiveSupport;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocLinkLiveSupportRet;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocNoticeView;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPushService;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPushSetting;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocRoleInfo;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocSendingIoResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocShowView;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocTapjoyActionComplete;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocUpdateRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgNotEmailTool;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgSendEmail;
import com.syvitia.bzbee.magiccarddeluxe.utils.DeviceUtil;
import com.syvitia.bzbee.magiccarddeluxe.utils.DumpFileUploader;
import com.syvitia.bzbee.magiccarddeluxe.utils.NetTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.tapcash.sdk.TapcashSDK;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class HandlerMisc extends IMsgHandler {
    public static final String TAG = "HandlerMisc";

    /**
     * Indices passed to DataLayer.GetData to fetch configuration strings. isChannel and
     * isEnvironment parse the CHANNEL_KEY and ENVIRONMENT_KEY entries as integers, so those
     * entries must be numeric.
     */
    public static final int DUMPFILEURL_KEY = 2;
    public static final int GAMEID_KEY = 0;
    public static final int SVNVERSION_KEY = 1;
    public static final int DEVICEPLATFORM_KEY = 3;
    public static final int VERSION_NAME_KEY = 5;
    public static final int CHANNEL_KEY = 8;
    public static final int CRASH_DUMP_KEY = 10;
    public static final int LANGUAGE_KEY = 7;

    /**
     * PreferencesMgr keys. The boolean ones are persistent done-flags, checked before a one-shot
     * event is sent. The timestamp key pins the client date that is sent with the sign-up report.
     */
    private static final String KEY_FIRST_LOGIN_TIME = "first_login_time";
    private static final String KEY_AF_SIGNUP_EVENT = "af_signup_event";
    private static final String KEY_AF_SIGNUP_EVENT_TIMESTAMP = "af_signup_event_timestamp";
    private static final String KEY_AF_SIGNUP_EVENT_TO_DOT = "af_signup_event_to_dot";
    private static final String KEY_MAT_SIGNUP_EVENT = "mat_signup_event";

    public static final int ENVIRONMENT_KEY = 9;

    /**
     * Compared with the parsed CHANNEL_KEY value by isChannel.
     */
    public static final int CHANNEL_NAVER = 3;
    public static final int CHANNEL_TSTORE = 4;

    /**
     * openTapJoyOfferWall passes this to isEnvironment to decide whether Tapjoy debug output is
     * turned off.
     */
    public static final int ENV_PRODUCTION = 4;

    /**
     * Created when the class loads, so the constructor's message registrations happen before
     * initialize has supplied the activity; a handler dispatched before initialize would
     * dereference a null m_Activity.
     */
    private static HandlerMisc s_Instance = new HandlerMisc();
    private MagicCardDeluxe m_Activity = null;
    private SendingIO m_SendingIO = new SendingIO();
    /**
     * Milliseconds since the epoch of the first initialize on this install. It is persisted, so
     * later launches reuse the stored value.
     */
    private long m_FirstLoginTime = 0;
    /**
     * User id set by onRoleInfo or by action 100. It is null until then, and it is passed to the
     * SDKs and analytics calls below as the user id.
     */
    private String m_currIggId = null;
    private String m_strName = null;
    private String m_strLevel = null;
    /**
     * Starts empty, so getPaymentKey returns an empty string until onRoleInfo supplies the key.
     */
    private String m_strPaymentKey = "";

    /**
     * Static state read by the static getters. initialize fills the URL, platform, game id and
     * version. Actions 4 and 118 set the signed key, action 4 also refreshes m_crashDump, and
     * setDumpFilePath sets the path.
     */
    private static String m_strDumpFileUrl;
    private static String m_strDevicePlatform;
    private static String m_crashDump = "0";
    private static String m_GameId;
    private static String m_signed_key;
    private static String m_strDumpFilePath;
    private static String m_strSvnVersion;

    /**
     * Set to true once action 4 reports lobby entry; nothing in this class sets it back to false.
     */
    private static boolean m_has_enter_lobby = false;
    /**
     * Both must be non-null before action 119 will upload dump files.
     */
    public String dumpFileDir = null;
    public String dumpFileUrl = null;

    /**
     * Replaced with a new placement on each openTapJoyOfferWall call.
     */
    public TJPlacement m_tapjoyOfferWall;

    /**
     * Posts the call to the activity's UI thread, so closeWeb runs there whichever thread calls
     * this method.
     */
    public void closeWeb () {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Activity.closeWeb();
            }
        });

    }

    /**
     * Stores the activity that every handler uses and loads configuration into the static fields;
     * it always returns true.
     */
    public boolean initialize(MagicCardDeluxe activity) {
        m_Activity = activity;
        m_FirstLoginTime = PreferencesMgr.getInstance().getLong(KEY_FIRST_LOGIN_TIME, 0);
        // A stored value of 0 means the first-login time was never saved. In that case the current
        // time is written once and reused on every later launch.
        if (m_FirstLoginTime == 0) {
            m_FirstLoginTime = System.currentTimeMillis();
            PreferencesMgr.getInstance().setLong(KEY_FIRST_LOGIN_TIME, m_FirstLoginTime);
        }

        m_GameId = DataLayer.GetData(GAMEID_KEY);
        m_strSvnVersion = DataLayer.GetData(SVNVERSION_KEY);
        m_strDumpFileUrl = DataLayer.GetData(DUMPFILEURL_KEY);
        m_strDevicePlatform = DataLayer.GetData(DEVICEPLATFORM_KEY);

        return true;
    }


    public String getPaymentKey(){
    	return m_strPaymentKey;
    }

    public String getCurrentIggId() {
        return m_currIggId;
    }

    /**
     * Reads the value fresh from DataLayer on each call; the result is true only for the exact
     * string "1".
     */
    public Boolean getCrashDumpLog() {
        return DataLayer.GetData(CRASH_DUMP_KEY).equals("1");
    }

    public String getName() {
        return m_strName;
    }

    public String getLevel() {
        return m_strLevel;
    }

    /**
     * Registers each handler by its method name. Renaming a handler without changing its string
     * here stops it from receiving its message. Every handler takes (int msgTypeId,
     * RawDataInputStream input).
     */
    public HandlerMisc() {
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_UPDATE_REQUEST, HandlerMisc.this, "onUpdateRequest");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_SHOW_VIEW, HandlerMisc.this, "onShowView");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_ROLE_INFO, HandlerMisc.this, "onRoleInfo");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_EXIT_GAME, HandlerMisc.this, "onExitGame");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_RESTART_GAME, HandlerMisc.this, "onRestartGame");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_SEND_EMAIL, HandlerMisc.this, "onSendEmail");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_PUSH_SERVICE, HandlerMisc.this, "onPushService");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_PUSH_SETTING, HandlerMisc.this, "onPushSetting");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_NOTICE_VIEW, HandlerMisc.this, "onNoticeView");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_ACTIVITY_VIEW, HandlerMisc.this, "onActivityView");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_ACTIVITY_CLOST_BTN, HandlerMisc.this, "onActivityCloseBtn");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_SENDING_IO_REQUEST, HandlerMisc.this, "onSendingIoRequest");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_LINK_LIVE_SUPPORT, HandlerMisc.this, "onLinkLiveSupport");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_ACTION, HandlerMisc.this, "onAction");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_TAPJOY_ACTION_COMPLETE, HandlerMisc.this, "onTapjoyActionComplete");
        MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_CHECK_PACKAGE_INSTALLED_REQUEST, HandlerMisc.this, "onCheckPackageInstalled");
    }

    public static HandlerMisc getInstance() {
        return s_Instance;
    }

    public void terminate() {
    }

    /**
     * Sends the message URL to whatever handles ACTION_VIEW, with the title and content as subject
     * and text extras. This happens only if some activity accepts a message/rfc822 send; otherwise
     * the game is told through MsgNotEmailTool. An empty URL is dropped with no reply.
     */
    public void onSendEmail(int msgTypeId, RawDataInputStream input) {
        if (!getShareEmail(m_Activity).isEmpty()) {
            MsgSendEmail msg = new MsgSendEmail(input);
            if (msg.strUrl.length() <= 0) {
                return;
            }
            Uri uri = Uri.parse(msg.strUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            intent.putExtra(Intent.EXTRA_SUBJECT,msg.strTitle);
            intent.putExtra(Intent.EXTRA_TEXT, msg.strContent);
            m_Activity.startActivity(intent);
        }
        else {
            MsgNotEmailTool mgs = new MsgNotEmailTool();
            MsgMgr.getInstance().sendMessage(mgs);
        }
    }

    /**
     * Lists the activities that can handle an ACTION_SEND of type message/rfc822; an empty list
     * means no mail client is installed.
     */
    private List<ResolveInfo> getShareEmail(Activity activity){
        Intent email = new Intent(android.content.Intent.ACTION_SEND, null);
        email.setType("message/rfc822");
        return activity.getPackageManager().queryIntentActivities(email, 0);
    }

    /**
     * Opens the update URL and then ends the process. FLAG_ACTIVITY_NEW_TASK lets the target start
     * in its own task from this activity. The URL is not checked for emptiness here.
     */
    public void onUpdateRequest(int msgTypeId, RawDataInputStream input) {
        MsgLocUpdateRequest msg = new MsgLocUpdateRequest(input);
        Uri uri = Uri.parse(msg.strUrl);
        Intent intent = new Intent (Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_Activity.startActivity(intent);
        Cocos2dxHelper.terminateProcess();
    }

    public void onActivityView(int msgTypeId, RawDataInputStream input) {
        MsgLocActivityView msg = new MsgLocActivityView(input);
        m_Activity.showActivity(msg.strUrl);
    }

    /**
     * The bClose value is passed straight through to setNoticeReturnVisible.
     */
    public void onActivityCloseBtn(int msgTypeId, RawDataInputStream input) {
        MsgLocActivityCloseBtn msg  = new MsgLocActivityCloseBtn(input);
        m_Activity.setNoticeReturnVisible(msg.bClose);
    }

    /**
     * Forwards the action id from the message to Tapjoy.actionComplete.
     */
    public void onTapjoyActionComplete(int msgTypeId, RawDataInputStream input) {
        MsgLocTapjoyActionComplete msg = new MsgLocTapjoyActionComplete(input);
        Tapjoy.actionComplete(msg.m_actionId);
    }

    /**
     * Replies synchronously through MsgMgr. The response repeats the package name, so the receiver
     * can tell which query it answers.
     */
    public void onCheckPackageInstalled(int msgTypeId, RawDataInputStream input) {
        MsgLocCheckPackageInstalledRequest req = new MsgLocCheckPackageInstalledRequest(input);
        MsgLocCheckPackageInstalledResponse resp = new MsgLocCheckPackageInstalledResponse(req.m_packageName, MagicCardDeluxe.isPackageInstalled(req.m_packageName));
        MsgMgr.getInstance().sendMessage(resp);
    }

    public void onNoticeView(int msgTypeId, RawDataInputStream input) {
        MsgLocNoticeView msg = new MsgLocNoticeView(input);
        m_Activity.showNotice(msg.strContent, msg.strTitle);
    }

    /**
     * Opens live chat with the raw JSON parameters; an empty JSON string skips the call and sends
     * nothing back. Only errors produce a reply: the callback wraps the error code in a
     * MsgLocLinkLiveSupportRet.
     */
    public void onLinkLiveSupport(int msgTypeId, RawDataInputStream input) {
        MsgLocLinkLiveSupport msg = new MsgLocLinkLiveSupport(input);
        if (msg.m_strParamJson.length() <= 0) {
            return;
        }
        LinkSDK.getInstance().openLiveChatService(m_Activity,new LinkSDKErrorCallBack() {
            @Override
            public void onGetError(int code, String message) {
                MsgLocLinkLiveSupportRet ret = new MsgLocLinkLiveSupportRet(code);
                MsgMgr.getInstance().sendMessage(ret);
            }
        }, msg.m_strParamJson);
    }

    public void navigateToUrl (String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (url.startsWith("market://")) {
                intent.setPackage("com.android.vending");
            }
            m_Activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Log.d("showView","open market failed, using browser" + url);
        }
    }

    public void onShowView(int msgTypeId, RawDataInputStream input) {
        MsgLocShowView msg = new MsgLocShowView(input);
        if (msg.strUrl.length() <= 0) {
            return;
        }

        if(msg.strUrl.startsWith("market://") || msg.bOpenWithExternalApp) { // open with an external app
            try {
                Uri uri = Uri.parse(msg.strUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (msg.strUrl.startsWith("market://")) {
                    intent.setPackage("com.android.vending");
                }
                m_Activity.startActivity(intent);
            }
            catch (ActivityNotFoundException anfe) {
                Log.d("showView","open market failed, using browser" + msg.strUrl);
            }
        } else if (msg.strUrl.startsWith("mailto:")) { //Launch Mail Client for Contact Us.
            Uri uri = Uri.parse(msg.strUrl);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            m_Activity.startActivity(intent);
        } else if (msg.strUrl.startsWith("native://")) {
        	if (msg.strUrl.startsWith("native://tapjoy")) {
        		openTapJoyOfferWall();
        	// the following code checks url's prefix to entry each native offerwall page
        	} else if (msg.strUrl.startsWith("native://sponsorpay")) { //offer wall page for sponsor pay
                // Started for result under REQUEST_CODE_SPONSORPAY_OFFERWALL.
                Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity(m_Activity.getApplicationContext(), true);
                m_Activity.startActivityForResult(intent, MagicCardDeluxe.REQUEST_CODE_SPONSORPAY_OFFERWALL);
            } else if (msg.strUrl.startsWith("native://tapcash")) {  //offer wall page for tapcash pay
                // Passes the current user id, which is null if neither onRoleInfo nor action 100
                // has run.
                TapcashSDK.showOffers(m_Activity, m_currIggId, "");
            } else if(msg.strUrl.startsWith("native://lobi")) {
                // open the Lobi app if installed (com.kayac.nakamap), otherwise the Lobi web page
                String launchUrl;
                PackageManager pm = m_Activity.getPackageManager();

                // A non-null launch intent means the package is installed, so its app URL scheme
                // is used; otherwise the web page is opened with the same game id and back scheme.
                if(pm.getLaunchIntentForPackage("com.kayac.nakamap") != null){
                    launchUrl = String.format("lobi://game_community?gameId=%s&backScheme=com.vsg.gp.deckheroesjp", "deckheroes");
                } else {
                    launchUrl = String.format("https://web.lobi.co/special/community-lp/%s?backScheme=com.vsg.gp.deckheroesjp", "deckheroes");
                }
                Intent launchLobi = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
                m_Activity.startActivity(launchLobi);
            } else if (msg.strUrl.startsWith("native://iggcrm_lc_login")) { // iggcrm login PN
                // The login flow initializes the SDK before the permission check. The purchase and
                // bug branches skip that step, and each branch passes its own request code.
                m_Activity.initIGGSDK();
                m_Activity.checkIGGCRMPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_LOGIN);
            } else if (msg.strUrl.startsWith("native://iggcrm_lc_purchase")) { // iggcrm payment page
                m_Activity.checkIGGCRMPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_COMMIT_PURCHASE);
            } else if (msg.strUrl.startsWith("native://bug")) {
                m_Activity.checkIGGCRMPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_BUG_FAQ);
            }
        } else { // open with webview
            // Every URL not matched by an earlier prefix ends up here, together with its title.
            m_Activity.showWeb(msg.strUrl, msg.strTitle);
        }
    }

    /**
     * Stores the user id and payment key first, so every SDK set up below (SDK init, push,
     * billing, SponsorPay, Tapjoy) gets the current id. All these init calls run again each time
     * this message arrives.
     */
    public void onRoleInfo(int msgTypeId, RawDataInputStream input) {
        MsgLocRoleInfo msg = new MsgLocRoleInfo(input);

        m_currIggId = msg.strIggId;
        m_strPaymentKey = msg.strAndroidPaymentKey;
        Log.d(TAG, "u_CurrIggId: " + m_currIggId);

        m_Activity.initIGGSDK();
        m_Activity.initIGGGCM();
        m_Activity.initIGGCRM();

        // The platform string "5" selects HandlerAdm for push; any other value uses HandlerGcm.
        if (isPlatForm("5")){
            HandlerAdm.getInstance().initialize(m_Activity);
        } else {
            HandlerGcm.getInstance().initialize(m_Activity);
        }
        HandlerBilling.getInstance().onMsgLocRoleInfo(msg);

        // A RuntimeException from SponsorPay.start is logged, and the rest of the role setup
        // continues.
        try {
            SponsorPay.start(
                    Config.getFyberAppId(),   //App ID (String)
                    m_currIggId,    //User ID (String)
                    Config.getFyberToken(),  //Security Token (String)
                    m_Activity  //application context (Activity)
            );
        } catch (RuntimeException e) {
            Log.d (TAG, "" + e.getLocalizedMessage());
        }
        // Tapjoy Set UserID
        Tapjoy.setUserID(m_currIggId);

        // Sign-up goes to AppsFlyer once per install: the flag is set right after tracking. The
        // play-time timer below is scheduled only in that same call.
        if (!PreferencesMgr.getInstance().getBoolean(KEY_AF_SIGNUP_EVENT, false)) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("userid", m_currIggId);
            AppsFlyerLib.getInstance().trackEvent(m_Activity.getApplicationContext(), "SIGN_UP", eventValue);
            PreferencesMgr.getInstance().setBoolean(KEY_AF_SIGNUP_EVENT, true);
            // Each run records the next milestone not yet reached. The run at 10 minutes marks
            // NEWBIE_PLAYS10M, the run at 20 marks the 20M flag and the run at 30 marks the 30M
            // flag; later runs find all three set and do nothing. Codes 114 to 116 are 101 or
            // more, so tracekAppsFlyerEvent sends only for en_us, while the flags are set either
            // way.
            Runnable playTimeTask = new Runnable() {
                public void run() {
                    if (!PreferencesMgr.getInstance().getBoolean("NEWBIE_PLAYS10M", false)) {
                        getInstance().tracekAppsFlyerEvent("NEWBIE_PLAYS10M", 114);
                        PreferencesMgr.getInstance().setBoolean("NEWBIE_PLAYS10M", true);
                    } else if (!PreferencesMgr.getInstance().getBoolean("NEWBIE_PLAYS20M", false)) {
                        getInstance().tracekAppsFlyerEvent("NEWBIE_PLAYS20M", 115);
                        PreferencesMgr.getInstance().setBoolean("NEWBIE_PLAYS20M", true);
                    } else if (!PreferencesMgr.getInstance().getBoolean("NEWBIE_PLAYS30M", false)) {
                        getInstance().tracekAppsFlyerEvent("NEWBIE_PLAYS30M", 116);
                        PreferencesMgr.getInstance().setBoolean("NEWBIE_PLAYS30M", true);
                    }
                }
            };
            // A single-thread scheduler: the first run comes after 10 minutes, then one every 10
            // minutes, and it keeps running while the process lives.
            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
            service.scheduleAtFixedRate(playTimeTask, 10, 10, TimeUnit.MINUTES);
        }

        // Unlike the AppsFlyer flag, this flag is set only after the server confirms, so the
        // report is retried on each onRoleInfo until it succeeds.
        if (!PreferencesMgr.getInstance().getBoolean(KEY_AF_SIGNUP_EVENT_TO_DOT, false)) {
            sendAFSignupToDOT();
        }

        // The registration event goes to MobileAppTracker only when the language is "jp", and only
        // once per install.
        if (!PreferencesMgr.getInstance().getBoolean(KEY_MAT_SIGNUP_EVENT, false)
        		&& DataLayer.GetData(LANGUAGE_KEY).equals("jp")) {
	        MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
	        mobileAppTracker.setUserId(m_currIggId); 
	        mobileAppTracker.measureEvent("registration");
	        PreferencesMgr.getInstance().setBoolean(KEY_MAT_SIGNUP_EVENT, true);
        }
    }

    public void onExitGame(int msgTypeId, RawDataInputStream input) {
        m_Activity.finish();
    }

    public void onRestartGame(int msgTypeId, RawDataInputStream input) {
        m_Activity.restart();
    }

    /**
     * Copies the message fields into a PushServiceTask and stamps mLastSynDate with the current
     * time in milliseconds. It then passes the task as JSON under PUSH_SERVICE_TASK to
     * PushService. Each call starts the service again with a fresh snapshot.
     */
    public void onPushService(int msgTypeId, RawDataInputStream input) {
        MsgLocPushService msg = new MsgLocPushService(input);
        PushServiceTask task = new PushServiceTask();
        task.mLastSynDate = new Date().getTime();
        task.mLastSynEnergy = msg.mLastSynEnergy;
        task.mMaxEnergy = msg.mMaxEnergy;
        task.mRecoverTimeInSecond = msg.mRecoverTimeInSecond;
        task.mRecoverEnergyEachTime = msg.mRecoverEnergyEachTime;
        task.mMsgEnergy = msg.mMsgEnergy;
        task.mMsgSecretShop = msg.mMsgSecretShop;
        task.mTimeZoneInMinute = msg.mTimeZoneInMinute;
        task.mCountRefreshTime = msg.mCountRefreshTime;
        task.mRefreshTime = msg.mRefreshTime;
        task.mLastSynTowerVolumn = msg.mLastSynTowerVolumn;
        task.mMaxTowerVolumn = msg.mMaxTowerVolumn;
        task.mRecoverTowerVolumnInSecond = msg.mRecoverTowerVolumnInSecond;
        task.mRecoverTowerVolumnEachTime = msg.mRecoverTowerVolumnEachTime;
        task.mMsgTowerVolumn = msg.mMsgTowerVolumn;
        task.mMsgGuildBattle = msg.mMsgGuildBattle;
        task.mCountGuildBattleStartTime = msg.mCountGuildBattleStartTime;
        task.mGuildBattleStartTime = msg.mGuildBattleStartTime;

        Bundle bundle = new Bundle();
        bundle.putString("PUSH_SERVICE_TASK",task.toJsonString());
        Intent intent = new Intent(m_Activity, PushService.class);
        intent.putExtras(bundle);
        m_Activity.startService(intent);
    }

    /**
     * Serializes the whole settings message with Gson and sends it to the same PushService under
     * PUSH_SERVICE_SETTING; the extra key tells the two kinds of request apart.
     */
    public void onPushSetting(int msgTypeId, RawDataInputStream input) {
        MsgLocPushSetting msg = new MsgLocPushSetting(input);
        Gson gson = new Gson();
        String jsonSetting = gson.toJson(msg);
        Bundle bundle = new Bundle();
        bundle.putString("PUSH_SERVICE_SETTING", jsonSetting);
        Intent intent = new Intent(m_Activity, PushService.class);
        intent.putExtras(bundle);
        m_Activity.startService(intent);
    }

    /**
     * Only a false result from sendEmail is answered here, with RESULT_FAILED and a fixed reason
     * string. When sendEmail returns true, this method sends no response.
     */
    public void onSendingIoRequest(int msgTypeId, RawDataInputStream input) {
        MsgLocSendingIoRequest msg = new MsgLocSendingIoRequest(input);
        if (!m_SendingIO.sendEmail(m_Activity, msg)) {
            Log.d("SendingIO","HttpPost sendEmail Failure");
            MsgLocSendingIoResponse resp = new MsgLocSendingIoResponse(MsgLocSendingIoResponse.RESULT_FAILED, "Unkonw");
            MsgMgr.getInstance().sendMessage(resp);
        }
    }

    /**
     * Dispatches a numbered game action. The meaning of m_data1 to m_data3 differs per case, and
     * action numbers not listed fall through the switch with no effect.
     */
    public void onAction(int msgTypeId, RawDataInputStream input) {
        MsgLocAction msg = new MsgLocAction(input);

        switch(msg.m_usAction) {
        	case 0:
	        	Bundle parameters = new Bundle();
                // Action 0 reports a level reached. m_data1 is the level; it is kept as m_strLevel
                // and sent to the app-events logger as fb_level.
                parameters.putString("fb_level", String.valueOf(msg.m_data1));
                m_strLevel = String.valueOf(msg.m_data1);
                m_Activity.m_fbAppEventslogger.logEvent("fb_mobile_level_achieved", parameters);
                if (DataLayer.GetData(LANGUAGE_KEY).equals("jp")) {
	                MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
			        mobileAppTracker.setUserId(m_currIggId);
			        mobileAppTracker.measureEvent( new MATEvent("level_achieved").withLevel((int)msg.m_data1));
                }
	        	// Only levels 5, 10, 12 and 15 produce an AppsFlyer event, named by appending the
	        	// level; for example, 12 gives REACH_CHARACTERLV12. usAction is 0, below 101, so
	        	// no language check applies.
	        	if (msg.m_data1 == 5 || msg.m_data1 == 10 || msg.m_data1 == 12 || msg.m_data1 == 15)
                    tracekAppsFlyerEvent("REACH_CHARACTERLV" + msg.m_data1, msg.m_usAction);
                break;
            case 1:
                if (DataLayer.GetData(LANGUAGE_KEY).equals("jp")){
                    MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                    mobileAppTracker.setUserId(m_currIggId);
                    mobileAppTracker.measureEvent("tutorial_complete");
                }
                break;
            case 2:
                // Action 2 passes usAction 2, so DAY2_RETENTION is not limited by language.
                tracekAppsFlyerEvent("DAY2_RETENTION", msg.m_usAction);
                break;
            case 3:
                // m_data1 is logged as the value of the spent-credits event.
                m_Activity.m_fbAppEventslogger.logEvent("fb_mobile_spent_credits", msg.m_data1);
                break;
            case 4:
                // Action 4 marks lobby entry and stores the signed key from m_data2. It then opens
                // the reward page if the launch deep link contains "<package name>://rewards";
                // that page uses the key just stored. m_deep_link must be non-null here.
                m_crashDump = DataLayer.GetData(CRASH_DUMP_KEY);
                m_signed_key = msg.m_data2;
                m_has_enter_lobby = true;
                if (m_Activity.m_deep_link.contains(m_Activity.getPackageName()+"://rewards")){
                    openDeepLinkReward();
                }
                break;
            // Guild op
            case 5:
            case 6:
            case 7:
            case 8:
            case 117:
                // Guild actions map as follows: 5 is guildmake, 6 is guildin, and 7, 8 and 117 are
                // all guildout. For guildout, attribute2 is "1" only for 8 and "2" for 7 and 117.
                // The item name comes from m_data2 and attribute1 from m_data3, and the tracker's
                // user id is taken from m_data1 rather than m_currIggId.
                if (DataLayer.GetData(LANGUAGE_KEY).equals("jp")){
                    String op_str = "guildout";
                    if (msg.m_usAction == 5) {
                        op_str = "guildmake";
                    } else if (msg.m_usAction == 6) {
                        op_str = "guildin";
                    }
                    int succ = 0;
                    if (msg.m_usAction == 8) {
                        succ = 1;
                    }
                    MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                    mobileAppTracker.setUserId(Long.toString(msg.m_data1));
                    MATEventItem eventItem = null;
                    eventItem = new MATEventItem (msg.m_data2).withAttribute1(Long.toString(msg.m_data3));
                    if (op_str.equals("guildout")) {
                        String during = "1";
                        if (succ == 0) {
                            during = "2";
                        }
                        eventItem = eventItem.withAttribute2(during);
                    }
                    List<MATEventItem> items = new ArrayList<MATEventItem> ();
                    items.add(eventItem);
                    mobileAppTracker.measureEvent( new MATEvent(op_str).withEventItems(items)); 
                }
                // Action 117 also reports JOIN_GUILD once. Because 117 is 101 or more, the event
                // is sent only for en_us, but the flag is set regardless.
                if (msg.m_usAction == 117 && !PreferencesMgr.getInstance().getBoolean("JOIN_GUILD", false)) {
                    tracekAppsFlyerEvent("JOIN_GUILD", msg.m_usAction);
                    PreferencesMgr.getInstance().setBoolean("JOIN_GUILD", true);
                }
                break;
            case 100:
                // Action 100 overwrites the user id, name and level from m_data1, m_data2 and
                // m_data3.
                m_currIggId = String.valueOf(msg.m_data1);
                m_strName = msg.m_data2;
                m_strLevel = String.valueOf(msg.m_data3);
                break;
            //explorers gate stage completion
            case 101:
                // && binds tighter than ||, so the test accepts four exact (m_data1, m_data3)
                // pairs: (2,6), (3,8), (4,8) and (5,9). For example, m_data1=3 and m_data3=8 gives
                // EXPLORERS_GATE_3_8_COMPLETION. usAction is 101, so it is sent only for en_us.
                if (msg.m_data1 == 2 && msg.m_data3 == 6 || msg.m_data1 == 3 && msg.m_data3 == 8 || msg.m_data1 == 4 && msg.m_data3 == 8 || msg.m_data1 == 5 && msg.m_data3 == 9)
                tracekAppsFlyerEvent("EXPLORERS_GATE_" + msg.m_data1 + "_" + msg.m_data3 + "_COMPLETION", msg.m_usAction);
                break;
            //first draw cards
            case 102:
                // Actions 102 through 113 each report a first-time event guarded by its own
                // persisted flag. All of them pass codes of 101 or more, so outside en_us nothing
                // is sent but the flag is still set, and a later language change will not replay
                // the event.
                if (!PreferencesMgr.getInstance().getBoolean("DRAW_CREATURE", false)) {
                    getInstance().tracekAppsFlyerEvent("DRAW_CREATURE", 102);
                    PreferencesMgr.getInstance().setBoolean("DRAW_CREATURE", true);
                }
                break;
            //first card reinforcement
            case 103:
                if (!PreferencesMgr.getInstance().getBoolean("ENHANCE_CREATURE", false)) {
                    getInstance().tracekAppsFlyerEvent("ENHANCE_CREATURE", 103);
                    PreferencesMgr.getInstance().setBoolean("ENHANCE_CREATURE", true);
                }
                break;
            //first card exchange
            case 104:
                if (!PreferencesMgr.getInstance().getBoolean("EXCHANGE_FOR_CREATURE", false)) {
                    getInstance().tracekAppsFlyerEvent("EXCHANGE_FOR_CREATURE", 104);
                    PreferencesMgr.getInstance().setBoolean("EXCHANGE_FOR_CREATURE", true);
                }
                break;
            //first card promotion
            case 105:
                if (!PreferencesMgr.getInstance().getBoolean("UNSEAL_CREATURE", false)) {
                    getInstance().tracekAppsFlyerEvent("UNSEAL_CREATURE", 105);
                    PreferencesMgr.getInstance().setBoolean("UNSEAL_CREATURE", true);
                }
                break;
            //first maze clear
            case 106:
                if (!PreferencesMgr.getInstance().getBoolean("CLEAR_MAZE", false)) {
                    getInstance().tracekAppsFlyerEvent("CLEAR_MAZE", 106);
                    PreferencesMgr.getInstance().setBoolean("CLEAR_MAZE", true);
                }
                break;
            //first item purchase in store
            case 107:
                if (!PreferencesMgr.getInstance().getBoolean("PURCHASE_IN_BAZAAR", false)) {
                    getInstance().tracekAppsFlyerEvent("PURCHASE_IN_BAZAAR", 107);
                    PreferencesMgr.getInstance().setBoolean("PURCHASE_IN_BAZAAR", true);
                }
                break;
            //first craft item for character
            case 108:
                if (!PreferencesMgr.getInstance().getBoolean("CRAFT_EQUIPMENT", false)) {
                    getInstance().tracekAppsFlyerEvent("CRAFT_EQUIPMENT", 108);
                    PreferencesMgr.getInstance().setBoolean("CRAFT_EQUIPMENT", true);
                }
                break;
            //first pvp battle
            case 109:
                if (!PreferencesMgr.getInstance().getBoolean("BATTLE_IN_ARENA", false)) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_ARENA", 109);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_ARENA", true);
                }
                break;
            //first hero draw
            case 110:
                if (!PreferencesMgr.getInstance().getBoolean("DRAW_HERO", false)) {
                    getInstance().tracekAppsFlyerEvent("DRAW_HERO", 110);
                    PreferencesMgr.getInstance().setBoolean("DRAW_HERO", true);
                }
                break;
            case 111:
                if (!PreferencesMgr.getInstance().getBoolean("BATTLE_IN_TRIALS", false)) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_TRIALS", 111);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_TRIALS", true);
                }
                break;
            case 112:
                if (!PreferencesMgr.getInstance().getBoolean("BATTLE_IN_RAIDS", false)) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_RAIDS", 112);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_RAIDS", true);
                }
                break;
            case 113:
                if (!PreferencesMgr.getInstance().getBoolean("BATTLE_IN_GAUNTLET", false)) {
                    getInstance().tracekAppsFlyerEvent("BATTLE_IN_GAUNTLET", 113);
                    PreferencesMgr.getInstance().setBoolean("BATTLE_IN_GAUNTLET", true);
                }
                break;

            case 119:
                // Uploads only when both public dump fields have been filled.
                if (dumpFileDir != null && dumpFileUrl != null) {
                    DumpFileUploader.getInstance().uploadDumpFiles(dumpFileDir, dumpFileUrl);
                }
                break;
            case 120:
                m_Activity.checkPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_ACCOUNT);
                break;
            case 118:
                // Action 118 refreshes only the signed key, without setting the lobby flag or
                // checking the deep link.
                m_signed_key = msg.m_data2;
                break;
        }
    }

    /**
     * Sends an AppsFlyer event carrying the game id and the current user id. Any usAction of 101
     * or more is dropped unless the language is exactly "en_us"; lower codes, such as level and
     * retention, are always sent. m_Activity must already be set.
     */
    public void tracekAppsFlyerEvent (String eventName, int usAction) {
        if (usAction >= 101 && !isLang("en_us")) return;
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("g_id", m_GameId);
        eventValue.put("userid", m_currIggId);
        AppsFlyerLib.getInstance().trackEvent(m_Activity.getApplicationContext(), eventName, eventValue);
    }

    static public String getGameId(){
        return m_GameId;
    }

    static public String getSignedKey() {
        return m_signed_key;
    }

    static public boolean hasEnterLobby() {
        return m_has_enter_lobby;
    }

    static public String getSvnVersion(){
        return m_strSvnVersion;
    }

    static public String getDumpFileURL() {
        return m_strDumpFileUrl;
    }

    static public void setDumpFilePath(String dumpFilePath) {
        m_strDumpFilePath = dumpFilePath;
    }

    static public String getDevicePlatform(){
        return m_strDevicePlatform;
    }

    static public String getDumpFilePath() { return m_strDumpFilePath; }

    public String GetVersionName() {
        return DeviceUtil.getApkVersionName(m_Activity);
    }

    /**
     * Requires initialize to have loaded the platform, because equals is called on the stored
     * string.
     */
    static public boolean isPlatForm(String strPlat){
        return m_strDevicePlatform.equals(strPlat);
    }

    /**
     * Parses the configured channel on every call; a non-numeric value throws
     * NumberFormatException.
     */
    static public boolean isChannel (int channelID) {
        return Integer.parseInt(DataLayer.GetData(CHANNEL_KEY)) == channelID;
    }

    /**
     * Parses the configured environment on every call, in the same way and with the same
     * NumberFormatException on non-numeric text.
     */
    static public boolean isEnvironment(int envID) {
        return (Integer.parseInt(DataLayer.GetData(ENVIRONMENT_KEY)) == envID);
    }

    /**
     * Exact, case-sensitive match against the configured language, for example "jp" or "en_us" as
     * used above.
     */
    static public boolean isLang(String strLang){
        return DataLayer.GetData(LANGUAGE_KEY).equals(strLang);
    }

    public void openDeepLinkReward(){
        // Fills the Config template with the game id and then the signed key, and opens the result
        // in the web view; call it after a key has been stored, as action 4 does.
        String url = String.format(Config.getDeepLinkRewards(), getGameId(), getSignedKey());
        m_Activity.showWeb(url);
    }

    /**
     * Reports the sign-up off the main thread as GET query parameters: game id, user id, AppsFlyer
     * device id, adid and client date, each URL-encoded as UTF-8.
     */
    private void sendAFSignupToDOT() {
        AsyncTask<Void, Void, String > _task = new AsyncTask<Void, Void, String >() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    long timestamp = PreferencesMgr.getInstance().getLong(KEY_AF_SIGNUP_EVENT_TIMESTAMP, 0);
                    // The timestamp is stored in seconds on the first attempt, so retries in later
                    // sessions send the same client_date.
                    if (timestamp == 0) {
                        timestamp = System.currentTimeMillis() / 1000;
                        PreferencesMgr.getInstance().setLong(KEY_AF_SIGNUP_EVENT_TIMESTAMP, timestamp);
                    }
                    String strTimestamp = Long.toString(timestamp);
                    String strPostData =
                            URLEncoder.encode("g_id", "UTF-8")
                                    + "=" + URLEncoder.encode(DataLayer.GetData(GAMEID_KEY), "UTF-8")
                                    + "&" + URLEncoder.encode("iggid", "UTF-8")
                                    + "=" + URLEncoder.encode(getCurrentIggId(), "UTF-8")
                                    + "&" + URLEncoder.encode("appsflyer_device_id", "UTF-8")
                                    + "=" + URLEncoder.encode(AppsFlyerLib.getInstance().getAppsFlyerUID(m_Activity.getApplicationContext()), "UTF-8")
                                    + "&" + URLEncoder.encode("adid", "UTF-8")
                                    + "=" + URLEncoder.encode(Initializer.getInstance().m_adid, "UTF-8")
                                    + "&" + URLEncoder.encode("client_date", "UTF-8")
                                    + "=" + URLEncoder.encode(strTimestamp, "UTF-8")
                            ;

                    String strResult = NetTool.getHtml("https://collect.example/client_tracking_callback.php?" + strPostData, "UTF-8");
                    // With no response the flag stays unset, so the next onRoleInfo tries again.
                    if (strResult == null) {
                        return "";
                    }

                    JSONObject jsonObject = new JSONObject(strResult);
                    int jsonErrorCode = jsonObject.getJSONObject("error").getInt("code");
                    // Success means error.code is 0, and only then is the done-flag stored; any
                    // other code logs the server's message.
                    if (jsonErrorCode == 0) {
                        PreferencesMgr.getInstance().setBoolean(KEY_AF_SIGNUP_EVENT_TO_DOT, true);
                    } else {
                        Log.d(TAG, jsonObject.getJSONObject("error").getString("message"));
                    }

                } catch (Exception ex) {
                    // Any failure is logged if it has a message, and the flag stays unset. This
                    // includes a JSON parse error, or URLEncoder.encode throwing on a null
                    // parameter such as a missing user id.
                    String errMsg = ex.getLocalizedMessage();
                    if (errMsg != null) {
                        Log.d(TAG, errMsg);
                    }
                }
                return "";
            }
        };

        _task.execute();
    }

    /**
     * Requests the offer-wall placement and shows it as soon as content is ready. Debug output is
     * on in every environment except production. The purchase and reward callbacks do nothing.
     */
    public void openTapJoyOfferWall() {
    	Tapjoy.setDebugEnabled(!HandlerMisc.getInstance().isEnvironment(HandlerMisc.ENV_PRODUCTION));
        m_tapjoyOfferWall = Tapjoy.getPlacement(Config.getTapjoyOfferWall(), new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement placement) {
                Log.d(TAG,"TapJoy OfferWall Request Succ");
                if (!placement.isContentAvailable()) {
                    Log.d(TAG,"TapJoy OfferWall content available");
                }
            }

            @Override
            public void onRequestFailure(TJPlacement placement, TJError error) {
                Log.d(TAG,"TapJoy OfferWall error:" + error.message);
            }

            @Override
            public void onContentReady(TJPlacement placement) {
                Log.d(TAG,"TapJoy OfferWall onContentReady:" + placement.getName());
                // Showing the content from onContentReady makes the wall appear once it loads,
                // without any further call from the game.
                placement.showContent();
            }

            @Override
            public void onContentShow(TJPlacement placement) {
                Log.d(TAG,"TapJoy OfferWall onContentShow for placement" + placement.getName());
            }

            @Override
            public void onContentDismiss(TJPlacement placement) {
                Log.d(TAG,"TapJoy OfferWall onContentDismiss for placement" + placement.getName());
            }

            @Override
            public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                // Not supported yet
            }

            @Override
            public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                // Not supported yet
            }
        });

        // Starts the content request; the listener above receives the result.
        m_tapjoyOfferWall.requestContent();
    }

}
