/*
 * Prepares the app at startup in two phases through one shared singleton. preInitialize pushes
 * device facts into DataLayer, starts an asynchronous advertising-id lookup, picks a dump
 * directory and starts PushService with it. initialize sets up the handler singletons, the
 * launcher shortcut and the Tapjoy, Tapcash, Facebook and FreeMyCard SDKs, then marks the instance
 * initialized. Because only initialize sets that mark, preInitialize runs in full on every call
 * until initialize has finished. The advertising-id task finishes later on the main thread,
 * persists the ids and sets the device id again.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.freemycard.FreeMyCard;
import com.freemycard.FreeMyCardNotifier;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.DeviceUtil;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.ShortcutUtil;
import com.syvitia.bzbee.magiccarddeluxe.utils.StringUtil;
import com.tapcash.sdk.TapcashSDK;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

public class Initializer 
{
	private static Initializer 	s_Instance = new Initializer();
	public static final String TAG = "Initializer";
	/**
	 * Becomes true only at the end of initialize; preInitialize checks it to skip all of its work.
	 */
	private boolean 				m_initialized = false;
	private MagicCardDeluxe m_Activity = null;
	/**
	 * Written by the background lookup and read back in onPostExecute to choose the device id.
	 */
	public String m_adid="";
    public String m_android_id="";

	public static Initializer getInstance()
	{
		return s_Instance;
	}
	
	public  Initializer()
	{
	}
	
	public boolean preInitialize(MagicCardDeluxe act)
	{
		if (m_initialized)
		{
			return true;
		}
		m_Activity = act;
		PreferencesMgr.getInstance().initialize(act);
		Log.d(TAG, "gles version: " + DeviceUtil.getGlEsVersion(act));
		//advertising id
		initGoogleAdvertisingId();
		String last_adid = PreferencesMgr.getInstance().getString(KEY_ADID,"");
		String last_uuid = PreferencesMgr.getInstance().getString(KEY_UUID,"");
		Log.d(TAG, "preInitialize uuid = " + last_uuid + " last adid = " + last_adid);
		// A stored adid is preferred over the stored uuid. For example, adid "" and uuid "u1" give
		// the device id "u1", and the permission check runs only when an adid is stored.
		if(!"".equals(last_adid) || !"".equals(last_uuid)) {
			String id = !"".equals(last_adid) ? last_adid : last_uuid;
			DataLayer.setDeviceId(id);
			if(!"".equals(last_adid)) {
				DataLayer.setGoogleAdvertisingId(last_adid);
				m_Activity.checkPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AD_ID);
			}
		}
		String _androidId = Settings.Secure.getString(m_Activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		DataLayer.setAndroidId(_androidId);
		// A null ANDROID_ID is stored here as "", but DataLayer receives the raw value.
		m_android_id = (_androidId == null) ? "" : _androidId;
		Log.d(TAG, Build.MODEL);
		DataLayer.setDeviceModel(Build.MODEL);
		DataLayer.setSystemVersion(Build.VERSION.RELEASE);
		String versionName = DeviceUtil.getApkVersionName(act);
		Log.d(TAG, versionName);
		DataLayer.setVersionName(versionName);
		DataLayer.setLanguage(Locale.getDefault().getLanguage());
		DataLayer.setAId(Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID));
		DataLayer.setMacAddress(getLocalMacAddress(act));
		DataLayer.setPackageName(act.getApplicationInfo().packageName);
		
		MsgMgr.getInstance().initialize();

		//initialize dump file dir
		String dumpDir = getDumpFilePath();
		// The same directory goes to HandlerMisc, DataLayer and the push service, so all of them
		// write dumps to one place.
		StringUtil.mkdir(dumpDir);
		HandlerMisc.setDumpFilePath(dumpDir);
		DataLayer.setDumpFilePath(dumpDir);

		//start push service
        Bundle bundle = new Bundle();
        bundle.putString("DUMP_FILE_DIR", dumpDir);
		bundle.putString("DUMP_FILE_URL", DataLayer.GetData(HandlerMisc.DUMPFILEURL_KEY));
		final Intent intent = new Intent(m_Activity, PushService.class);
		intent.putExtras(bundle);
		// The push service gets the dump directory and the upload URL from DataLayer as intent
		// extras.
		m_Activity.startService(intent);
		
		return true;
	}
	
	public boolean initialize(MagicCardDeluxe act)
	{
		// The activity and preferences are set again here, so the getters below have them even if
		// preInitialize was never called.
		m_Activity = act;
		PreferencesMgr.getInstance().initialize(act);
		HandlerMisc.getInstance().initialize(act);
		HandlerBilling.getInstance().initialize(act);
		HandlerAccount.getInstance().initialize(act);
		HandlerHttpRequest.getInstance().initialize(act);
		HandlerPlatformShare.getInstance().initialize(act);
        // The shortcut is added only when the check does not find one, which avoids creating a
        // duplicate on every launch.
        if (!ShortcutUtil.checkShortcut(act))
        {
            ShortcutUtil.addShortcut(act);
        }
		// Tapjoy is connected only on API 14 and up. Any exception is printed and startup goes on,
		// and the listener only logs the result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			try
			{
				Hashtable<String, Object> connectConfig = new Hashtable<String, Object>();
				Tapjoy.connect(act.getApplicationContext(), Config.getTapjoySecretKey(), connectConfig, new TJConnectListener() {

					@Override
					public void onConnectFailure() {
						Log.e(TAG, "Tapjoy connect call failed");

					}

					@Override
					public void onConnectSuccess() {
						Log.e(TAG, "Tapjoy connect call succ");

					}
				});
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		//tap cash sdk
		try {
			TapcashSDK.appLaunch( act, Config.getTapcashAppId(),Config.getTapcashSecurityKey());
		}catch (Exception e)
		{
			e.printStackTrace();
		}

        initFacebookSdk();
        initFreeMyCardSdk();

		// Set last, so an exception thrown by one of the handler initializations above leaves the
		// flag false.
		m_initialized = true;
		
		return true;
	}

	public void terminate()
	{
		// Only the Tapcash SDK is torn down here.
		TapcashSDK.destroyed();
	}
	
	/**
	 * Uses the external cache when storage is mounted and writable, otherwise the internal cache,
	 * and returns null if neither directory is available.
	 */
	public String getDumpFilePath() {

		String path = null;

		if (IsExternalStorageAvailable() && !IsExternalStorageReadOnly()) {
			path = getExternalCacheDirectory();
		}

		if (path == null) {
			path = getInternalCacheDirectory();
		}

		return path;
	}
	
	public static String getLocalMacAddress(Activity act) {
		String mac = null;

		WifiManager wifiManager = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Reports the MAC address of the current Wi-Fi connection info, as the platform returns
		// it.
		mac = info.getMacAddress();

		return mac;
	}
	
	public boolean IsExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean IsExternalStorageReadOnly() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	public String getInternalCacheDirectory() {
		// Needs m_Activity, so call this only after preInitialize or initialize has set it.
		File cacheDir = m_Activity.getCacheDir();
		if (cacheDir != null)
			return cacheDir.getPath();
		return null;
	}

	public String getExternalCacheDirectory() {
		File cacheDir = m_Activity.getExternalCacheDir();
		if (cacheDir != null)
			return cacheDir.getPath();
		return null;
	}

	/**
	 * Facebook Sdk init.
	 *
	 */
	public void initFacebookSdk(){
        // The SDK is initialized before the CallbackManager and ShareDialog are created on the
        // activity. Each share result is forwarded to HandlerPlatformShare.
        FacebookSdk.sdkInitialize(m_Activity.getApplicationContext());
		m_Activity.m_callbackManager = CallbackManager.Factory.create();
		m_Activity.m_shareDialog = new ShareDialog(m_Activity);
		m_Activity.m_shareDialog.registerCallback(m_Activity.m_callbackManager,
				new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						HandlerPlatformShare.getInstance().onFBShareSuccess();
					}

					@Override
					public void onCancel() {
						HandlerPlatformShare.getInstance().onFBShareCancel();
					}

					@Override
					public void onError(FacebookException e) {
						HandlerPlatformShare.getInstance().onFBShareErr(e.getLocalizedMessage());
					}
				});
	}

	/**
	 * FreeMyCard Sdk init.
	 * track Installation for the fp_tw version
	 *
	 */
	public void initFreeMyCardSdk(){
		// fp_tw specific
		if (!HandlerMisc.isLang("fp_tw")) {
			// Every build except fp_tw skips FreeMyCard entirely.
			return;
		}
		// start FreeMyCard -------------------
		FreeMyCard.Initialize(m_Activity.getApplicationContext(), true, false);

		// Track install
		FreeMyCard.Connect.SubmitMissionComplete(m_Activity.getApplicationContext(),"YOUR_FREEMYCARD_APP_ID",
				"YOUR_FREEMYCARD_SECRET",
				new FreeMyCardNotifier() {
					// The callbacks are empty, so the outcome of install tracking is ignored.
					@Override
					public void connectSuccess() {
					}

					@Override
					public void connectFailure() {
					}
				});
	}

	/**
	 * The lookup runs off the main thread. Any exception makes it return null, and onPostExecute
	 * then keeps whatever m_adid already holds.
	 */
	private void initGoogleAdvertisingId(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo=null;
				try{
					idInfo=AdvertisingIdClient.getAdvertisingIdInfo(m_Activity.getApplicationContext());
				}catch (IOException e){
					e.printStackTrace();
					return null;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return null;
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
					return null;
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
					return null;
				} catch (Exception e){
					e.printStackTrace();
					return null;
				}
				String advertId=null;
				try{
					m_adid = idInfo.getId();
					advertId=idInfo.getId();
				}catch (Exception e){
					Log.d(TAG,"uuid Exception"+e.getMessage());
					return null;
				}
				return advertId;
			}

			@Override
			protected void onPostExecute(String advertisingId) {
				if (advertisingId != null){
					Log.d(TAG,"uuid:"+advertisingId);
					DataLayer.setGoogleAdvertisingId(advertisingId);
					m_adid = advertisingId;
				}
				// The uuid is generated only once, on the first run with no stored value, and is
				// then reused on every later launch.
				String last_uuid = PreferencesMgr.getInstance().getString(KEY_UUID, null);
				String id = m_adid;
				if(last_uuid == null) last_uuid = UUID.randomUUID().toString();
				// A null adid is stored as "", which the next preInitialize treats as absent and
				// so falls back to the uuid.
				PreferencesMgr.getInstance().setString(KEY_ADID, m_adid == null ? "" : m_adid);
				PreferencesMgr.getInstance().setString(KEY_UUID, last_uuid);
				// An empty adid counts as absent, so the uuid is used.
				if(m_adid != null && !m_adid.isEmpty())
					id = m_adid;
				else if(last_uuid != null)
					id = last_uuid;
				else id = "";
				// For example, if the lookup fails on the first run, a random uuid is generated,
				// stored and used as the device id; if it returns "abc", the device id is "abc".
				DataLayer.setDeviceId(id);
				if(m_Activity != null)
					m_Activity.checkPermission(MagicCardDeluxe.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_AD_ID);
			}
		}.execute();
    }

    /**
     * Does nothing on resume.
     */
    public void onResume(MagicCardDeluxe act) {
    }

    /**
     * These preference keys are shared between preInitialize and the advertising-id task, so both
     * sides must use the same names.
     */
    public static final String KEY_UUID = "uuid";
	public static final String KEY_ADID = "adid";
}
