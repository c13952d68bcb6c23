/*
 * Singleton that registers this device for the current IGG id with Amazon Device Messaging and
 * with the server. The constructor creates adm only when the ADM library is present, and
 * isSupported, which guards every use of adm, is true only if that library also reports support.
 * initialize stores the IGG id, then either starts ADM registration, which finishes in
 * IGGADMIntentService.onRegistered, or sends an existing ADM id straight to the server and
 * broadcasts the outcome to receivers added with registerReceiver. SDKValueChanged resets the
 * cycle and registers again, while uninitialize removes the server record and starts ADM
 * unregistration.
 */
package com.syvitia.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKObservior;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGMobileDeviceService;
import com.syvitia.sdk.service.IGGMobileDeviceService.DeviceRegistrationListener;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;

import java.util.ArrayList;

/**
 * 对Amazon ADM Push Notification Server 进行注册和反注册。
 */
public class IGGADMPushNotification implements IGGSDKObservior, IIGGPushNotification {

	private static final String TAG = IGGPushNotification.class.getName();

	/**
	 * This key is shared with IGGADMIntentService, which reads and writes the same storage file.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * LocalStorage file name.
	 */
	public static final String STORAGE_FILE = "ADMInfo_file";

	private static IGGADMPushNotification instance;

	/**
	 * 注册过程中用到保存到 LocalStorage 中的参数 key
	 */
	public static final String PROPERTY_IGGID = "IGGID";

	/**
	 * 注册过程中用到保存到 LocalStorage 中的参数 key
	 */
	public static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * 推送的类型
	 */
	public static final String ADM_PUSH_TYPE = "6";

	/** 
	 * Intent extra key for ADM broadcast messages. 
	 */
	public static final String AMAZON_BROADCAST_EXTRA_KEY = "com.syvitia.sdk.push.ADM_NOTIFICATION_ACTION";

	private static final String AMAZON_NOTIFICATION_ACTION = "com.syvitia.sdk.push.ADM_NOTIFICATION_ACTION";

	private ADM adm;

	private Context context;

	private String IGGId;

	private LocalStorage storage;

	private boolean isSupported;

	/**
	 * Set by initialize and cleared by uninitialize and SDKValueChanged, so repeated calls to
	 * initialize act only once per cycle.
	 */
	private boolean isInitialized = false;

	/**
	 * ADM 唯一接口
	 * @return the shared instance.
	 */
	public static IGGADMPushNotification sharedInstance() {
		// The first call creates the instance, and the constructor subscribes it to SDK value
		// changes.
		if (instance == null) {
			instance = new IGGADMPushNotification();
		}
		return instance;
	}

	private IGGADMPushNotification() {
		isSupported = true;
		isReRegistration = false;

		IGGSDK.sharedInstance().addValueObservor(this);
		context = IGGSDK.sharedInstance().getApplication();

		// The class lookup keeps ADM out of use when the library is absent; adm then stays null
		// and isSupported ends up false.
		boolean hasAdmLibrary = false;
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			hasAdmLibrary = true;
		} catch (ClassNotFoundException e) {
			hasAdmLibrary = false;
			e.printStackTrace();
		}

		if (hasAdmLibrary) {
			adm = new ADM(context);
			if (adm.isSupported() == true) {
				isSupported = true;
			} else {
				isSupported = false;
			}
		} else {
			isSupported = false;
		}
	}

	/**
	 * Set by SDKValueChanged and consumed by the next getRegistrationId call, which then returns
	 * "" once.
	 */
	private boolean isReRegistration;

	/**
	 * 当IGGSDK的id改变时，需要重新注册，需要侦听IGGSDK的id发生变换，更新ADM服务，要重注册才能获取regesthionId，重新关联ID。
	 * @param key key
	 * @param value value
	 */
	@Override
	public void SDKValueChanged(String key, String value) {
		// The key and value are ignored; the id comes from the current account session, and
		// clearing isInitialized lets initialize run again.
		isInitialized = false;
		isReRegistration = true;
		IGGADMPushNotification.sharedInstance().initialize(IGGAccountSession.currentSession.getIGGId());
	}

	@Override
	public IIGGPushNotification initialize(String iggid) {
		this.IGGId = iggid;
		if (isInitialized == false) {
			isInitialized = true;
			if (isSupported == true) {
				// Saved first so that IGGADMIntentService can read it when the onRegistered
				// callback arrives.
				storeIGGId();
				// With no ADM id yet, startRegister leads to the onRegistered callback in
				// IGGADMIntentService, which does the server registration.
				if (adm.getRegistrationId() == null) {
					adm.startRegister();
				} else {
					final String registrationId = adm.getRegistrationId();
					Log.i(TAG,"registrationId :" +registrationId);
					Log.e(TAG,"IGGID:" +IGGId);
					// An existing ADM id is registered directly, and it is saved with the version
					// code and IGG id only on success.
					new IGGMobileDeviceService().registerDevice(ADM_PUSH_TYPE, registrationId, IGGId, "", new DeviceRegistrationListener() {
						@Override
						public void onDeviceRegistrationFinished(final IGGError error) {
							if (error.isNone()) {
								storeRegistrationId(registrationId);
								sendBroadcast("From Amazon ADM Server: successfully added device!");
							} else {
								sendBroadcast("From Amazon ADM Server: failed added device!");
							}
						}
					});
				}
			}
		}
		return this;
	}

	/**
	 * 根据 IGGID 在 Amazon ADM Push 反注册.
	 */
	@Override
	public void uninitialize() {
		if (isInitialized == true) {
			isInitialized = false;
			Log.i(TAG, "Amazon ADM start uninitialize");
			// After an id change, isReRegistration makes this "" once, so that call skips the
			// server unregister below while ADM unregistration still runs.
			String regid = getRegistrationId(context);
			Log.i("registrationId", "Amazon ADM uninitialize get regid:" + regid);
			if (!regid.equals("")) {
				new IGGMobileDeviceService().unregisterDevice(regid, new DeviceRegistrationListener() {
					@Override
					public void onDeviceRegistrationFinished(final IGGError error) {
						if (error.isNone()) {
							Log.i(TAG, "Amazon ADM uninitialize notification server successfully");
						} else {
							Log.e(TAG, "Amazon ADM uninitialize notification server  failed");
						}
					}
				});
			}
			// Start ADM unregister.
			if (isSupported == true) {
				if (adm.getRegistrationId() != null) {
					adm.startUnregister();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Each receiver is unregistered and the list is dropped; a later registerReceiver call
		// starts a new list.
		if (registeredMessageReceivers != null) {
			for (BroadcastReceiver receiver : registeredMessageReceivers) {
				context.unregisterReceiver(receiver);
			}
			registeredMessageReceivers = null;
		}
	}

	@Override
	public boolean isSupported() {
		return isSupported;
	}

	/**
	 * 读取保存的 RegId, 如果没有则需要注册
	 * @return regId
	 */
	private String getRegistrationId(Context context) {
		if (isReRegistration) {
			isReRegistration = false;
			return "";
		}
		storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), STORAGE_FILE);
		String registrationId = storage.readString(PROPERTY_REG_ID);
		if (registrationId.equals("")) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// A saved id is discarded when the version code stored with it differs from the current
		// one.
		int registeredVersion = storage.readInt(PROPERTY_APP_VERSION).intValue();
		int currentVersion = DeviceUtil.getAppVersionCode(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * 保存从 Amazon 返回的 RegId 到本地.
	 * @param registrationId
	 */
	private void storeRegistrationId(String registrationId) {
		storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), STORAGE_FILE);
		int appVersion = DeviceUtil.getAppVersionCode(context);
		Log.i(TAG,"Saving registrationId: " +registrationId);
		storage.writeString(PROPERTY_REG_ID, registrationId);
		Log.i(TAG,"Saving registrationId on app version: " +appVersion);
		storage.writeInt(PROPERTY_APP_VERSION, appVersion);
		storage.writeString(PROPERTY_IGGID, IGGId);
	}

	private void storeIGGId() {
		storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), STORAGE_FILE);
		storage.writeString(PROPERTY_IGGID, IGGId);
	}

	/**
	 * Register ADM message receiver BroadcastReceiver.
	 * @param receiver BroadcastReceiver.
	 */
	public void registerReceiver(BroadcastReceiver receiver) {
		Log.i(TAG, "register BroadcastReceiver");
		// Kept in the list so that onDestroy can unregister them.
		context.registerReceiver(receiver, new IntentFilter(AMAZON_NOTIFICATION_ACTION));
		if (registeredMessageReceivers == null) {
			Log.i(TAG, "init registeredMessageReceivers");
			registeredMessageReceivers = new ArrayList<BroadcastReceiver>();
		}
		registeredMessageReceivers.add(receiver);
	}

	private ArrayList<BroadcastReceiver> registeredMessageReceivers;

	/**
	 * Receivers added through registerReceiver listen for this action and read the text under
	 * AMAZON_BROADCAST_EXTRA_KEY.
	 */
	private void sendBroadcast(String message) {
		Log.i(TAG, "sendBroadcast:"+message);
		Intent i = new Intent(AMAZON_NOTIFICATION_ACTION);
		i.putExtra(AMAZON_BROADCAST_EXTRA_KEY, message);
		context.sendBroadcast(i);
	}
}
