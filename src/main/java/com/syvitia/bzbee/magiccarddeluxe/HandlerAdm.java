/*
 * Registers the device with Amazon Device Messaging and reports the registration id, along with
 * device and locale details, to a push server. Every public entry point except the notify toggles
 * returns early unless HandlerMisc.isPlatForm("5") is true. initialize stores the activity and
 * calls register. register checks by reflection that the ADM library is present, then either
 * starts a new ADM registration or passes the existing id to registerRequest. registerRequest
 * skips an id equal to the one saved in PreferencesMgr; otherwise it saves the id and posts the
 * details through NetTool on an AsyncTask. A separate notification toggle is kept in preferences
 * under ENABLE_NOTIFY_ADM.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syvitia.bzbee.magiccarddeluxe.utils.NetTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class HandlerAdm{
 public static final String TAG = "HanderAdm";
 /** Constants **/
 public static final String ADM_REGISTER_ID = "amd_register_id"; // setting
																 // name for
																 // storing adm
																 // register id
 public static final String ENABLE_NOTIFY_ADM = "enableNotifyAdm"; // setting
																	// name for
																	// storing
																	// notification
																	// status
 private static HandlerAdm s_Instance = new HandlerAdm();
 /** Member variables/objects **/
 private MagicCardDeluxe m_Activity = null;
 NotificationCompat.Builder builder;
 // The android_id of the user
 private String m_androidId = null;
 public static HandlerAdm getInstance() {
  return s_Instance;
 }

 public boolean isEnable(){
	 return HandlerMisc.isPlatForm("5");
 }
 public boolean initialize(MagicCardDeluxe activity) {
	 if(!isEnable())
		 return false;
	 m_Activity = activity;

  register();
  return true;
 }

 /**
  * Register this device and start generating an adm registration id.
  */
 private void register() {
	 if(!isEnable())
		 return;
  boolean isExistLib = false;
  try {
   // Probing the class by name lets a device without the ADM library log and return instead of
   // failing at the ADM constructor below.
   Class.forName("com.amazon.device.messaging.ADM");
   isExistLib = true;
  } catch (ClassNotFoundException e) {
   Log.i(TAG, "register" + e.getMessage());
  }
  if (!isExistLib) {
   Log.i(TAG, "register:" + "The device does not support adm!");
   return;
  }
  try {
   Context context = m_Activity.getApplicationContext();
   ADM adm = new ADM(context);
   if (adm.isSupported()) {
    Log.i(TAG, "register:" + "The device support adm!");
    // A null id means the device has no registration yet. startRegister only starts one, and this
    // path does not call registerRequest.
    if (adm.getRegistrationId() == null) {
     Log.i(TAG, "register:" + "adm start register from amazon.");
     adm.startRegister();
    } else {
    
     registerRequest(adm.getRegistrationId()); // register again
    }
   } else {
   	return;
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
  
  
 }
 /**
  * The saved preference acts as a dedupe key: the same id passed twice is posted only the first
  * time.
  */
 public void registerRequest(String registerationId) {
	 if(!isEnable())
		 return;
  Log.i(TAG, "amazone registerationId:" + registerationId);
  String registerId = PreferencesMgr.getInstance().getString(ADM_REGISTER_ID, "");
  if (registerationId.equals(registerId)) {
   Log.i(TAG, "License agreement!");
   return;
  } else {
   // avoid register again.
   PreferencesMgr.getInstance().setString(ADM_REGISTER_ID, registerationId);
  }
  // The id was saved before this task runs, so if the post below is skipped or fails, later calls
  // with the same id still return early.
  new AsyncTask<Object, Object, Object>() {
   @Override
   protected Object doInBackground(Object... params) {
    String msg = "";
    try {
     msg = "Device registered, registration id=" + registerationId;
     Log.i(TAG, msg);
     // Converts the zone's raw offset from milliseconds to hours, without daylight saving. For
     // example, 19800000 ms gives "5.5" and -18000000 ms gives "-5.0".
     float offsetResult = TimeZone.getDefault()
                                  .getRawOffset() / (60f * 60f * 1000f);
     String offset = String.valueOf(offsetResult);
     TelephonyManager telephonyManager = (TelephonyManager)m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
     WifiManager wifiManager = (WifiManager)m_Activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
     //get AdvertisingId
	 AdvertisingIdClient.Info adInfo = null;
	 // On failure advertisingId stays empty, and this error text replaces msg, so it is what gets
	 // logged and returned even when the post still goes ahead.
	 try {
		 adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_Activity);
	 } catch(Exception e) {
		 msg = "Error :" + e.getMessage();
		 e.printStackTrace();
	 }
	 //get app language
	 Locale aLocale = Locale.getDefault();
     String country = aLocale.getCountry();
	 String lang = aLocale.getLanguage();
	 //AdvertisingId
	 String advertisingId = "";
	 if(adInfo != null)
			 advertisingId = adInfo.getId();
	 if(m_androidId == null || m_androidId.equals("android_id"))
		 m_androidId = Settings.Secure.getString(m_Activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	 String serial = Build.SERIAL;
	 String macAddress = "";
	 // The MAC address is sent as empty when the Wi-Fi service is unavailable.
	 if(wifiManager != null)
		 macAddress = wifiManager.getConnectionInfo().getMacAddress();
	 String iggId = HandlerMisc.getInstance().getCurrentIggId();
	 String gameId = HandlerMisc.getGameId();
	 // The post happens only when the android id differs from the literal "android_id"; otherwise
	 // nothing is sent and msg is still returned.
	 if(!m_androidId.equals("android_id")) {
		 DataLayer.setAndroidId(m_androidId);
		 String result = NetTool.registerGcmFromPost(URLEncoder.encode("http://push.gamestudio.example/api/register_device.php", "UTF-8"),
				 iggId, gameId, "3", registerationId, offset, country, lang, advertisingId,
				 m_androidId, "", serial, macAddress);
		 Log.d(TAG, msg);
		 Log.i(TAG, "register iggid = " + iggId);
		 Log.i(TAG, "register result from igg server:" + result);
	 }
	return msg;
   } catch (IOException ex) {
    msg = "Error :" + ex.getMessage();
    ex.printStackTrace();
   } catch (Exception e) {
    msg = "Error :" + e.getMessage();
    e.printStackTrace();
   }
   return msg;
  }
 }.execute(null, null, null);
 }
 public void unregisterRequest(String registerationId) {
 }
 /**
  * Defaults to true when the setting has never been written.
  */
 public boolean isNotifyEnable(Context context) {
  return PreferencesMgr.getInstance().getBoolean(ENABLE_NOTIFY_ADM, true);
 }
 /**
  * Stored as a preference, so isNotifyEnable sees the new value on later calls.
  */
 public void enableNotify(boolean en) {
  PreferencesMgr.getInstance().setBoolean(ENABLE_NOTIFY_ADM, en);
 }
}
