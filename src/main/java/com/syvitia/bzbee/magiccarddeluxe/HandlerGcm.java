/*
 * Registers the device for push messages, and only on platform "2". initialize loads the saved
 * registration id, obtains the messaging client and starts a background task. That task registers
 * with the sender id and gathers the timezone, locale, advertising id, Android id, serial and MAC
 * address. It posts them to the registration service and saves the new id. The notify flag is held
 * separately and is not read by registration.
 */
package com.syvitia.bzbee.magiccarddeluxe;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvitia.bzbee.magiccarddeluxe.utils.NetTool;
import com.syvitia.bzbee.magiccarddeluxe.utils.PreferencesMgr;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class HandlerGcm {
	public static final String TAG = "HandlerGcm";
	private static HandlerGcm s_Instance = new HandlerGcm();

	public static HandlerGcm getInstance() {
		return s_Instance;
	}

	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private MagicCardDeluxe m_Activity = null;

	private GoogleCloudMessaging m_gcm = null;

	private String m_regId = null;

	private boolean m_notifyEnable = true;
	private String m_androidId = null;

	public boolean isEnable() {
		return HandlerMisc.isPlatForm("2");
	}

	public boolean initialize(MagicCardDeluxe activity) {
		if (!isEnable()) {
			return false;
		}
		m_Activity = activity;
		// The saved id is only a starting value, because registration runs on every initialize and
		// replaces it.
		m_regId = PreferencesMgr.getInstance().getString(PROPERTY_REG_ID, null);
		// the background registration uses m_gcm, so it must exist first
		m_gcm = GoogleCloudMessaging.getInstance(m_Activity);
		registerBackground();
		return true;
	}

	public void terminate() {
	}

	public boolean isNotifyEnable() {
		return m_notifyEnable;
	}

	public void enableNotify(boolean enable) {
		m_notifyEnable = enable;
	}

	private void registerBackground() {
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					// register blocks, so it runs in the background. If it throws, both the upload
					// and the saving of the id are skipped.
					m_regId = m_gcm.register(GCM_SENDER_ID);
					msg = "Device registered, registration id=" + m_regId;

					// This is the raw offset in hours, ignoring daylight saving: 19,800,000 ms
					// divided by 3,600,000 gives "5.5".
					String timezone = String.valueOf(TimeZone.getDefault()
							.getRawOffset() / (1000 * 60 * 60.f));
					TelephonyManager telephonyManager = (TelephonyManager) m_Activity
							.getSystemService(Context.TELEPHONY_SERVICE);
					WifiManager wifiManager = (WifiManager) m_Activity.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					BluetoothDevice bluetoothDevice = (BluetoothDevice) m_Activity.getIntent()
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					AdvertisingIdClient.Info adInfo = null;
					// A failed advertising-id lookup is tolerated, and ad_tracking_id then becomes
					// an empty string.
					try {
						adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(m_Activity);
					} catch (Exception e) {
						msg = "Error :" + e.getMessage();
						e.printStackTrace();
					}
					Locale defaultLoc = Locale.getDefault();
					String country = defaultLoc.getCountry();
					String lang = defaultLoc.getLanguage();
					String ad_tracking_id = adInfo != null ? adInfo.getId()
							: "";
					// The Android id is read once and kept. The upload below is skipped while it
					// equals "android_id".
					if (m_androidId == null
							|| m_androidId.equals("android_id")) {
						m_androidId = Settings.Secure
								.getString(m_Activity.getContentResolver(),
										Settings.Secure.ANDROID_ID);
					}
					String serial = Build.SERIAL;

					// An empty MAC is sent only when the WiFi service is unavailable.
					String mac_address = wifiManager != null
							? wifiManager.getConnectionInfo().getMacAddress() : "";

					Log.d(TAG, msg);
					if (!m_androidId.equals("android_id")) {
						DataLayer.setAndroidId(m_androidId);
						String url = URLEncoder.encode(
								"https://push.example/api/register_device.php", "UTF-8");
						NetTool.registerGcmFromPost(url, HandlerMisc.getInstance().getCurrentIggId(), DataLayer.GetData(HandlerMisc.GAMEID_KEY), "3", m_regId, timezone, country, lang,
								ad_tracking_id, m_androidId, "",serial,mac_address);
					}
					// The id is saved even when the upload was skipped.
					PreferencesMgr.getInstance().setString(PROPERTY_REG_ID,
							m_regId);

				} catch (IOException e) {
					msg = "Error :" + e.getMessage();
					e.printStackTrace();
				} catch (Exception e) {
					msg = "Error :" + e.getMessage();
					e.printStackTrace();
				}
				return msg;
			}
		};

		// The three null arguments are ignored, since doInBackground uses none of them.
		task.execute(null, null, null);
	}
}
