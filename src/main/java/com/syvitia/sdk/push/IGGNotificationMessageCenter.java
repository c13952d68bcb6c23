/*
 * Receives push messages broadcast within the app and hands each CRM message to the listeners
 * added for that business type. init registers a receiver whose onReceive passes the intent's
 * extras to dispatch. dispatch builds the common message info and calls each CRM listener in the
 * order it was added. The listener map and the stored custom-handle flag are shared through the
 * single instance from sharedInstance.
 */
package com.syvitia.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.syvitia.sdk.IGGSDKConstant.PushMessageBusinessType;
import com.syvitia.sdk.bean.PushCommonMessageInfo;
import com.syvitia.util.LocalStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each push message that the push intent services broadcast (action
 * "action.IGGNotification_message_rceiver") to the listeners of its business: a message with an
 * "m_crm" part goes to the CRM listeners, with that part as the message.
 */
public class IGGNotificationMessageCenter {

	private static final String TAG = "IGGNotificationMessageCenter";

	public static final String MESSAGE_ACTION = "action.IGGNotification_message_rceiver";

	private static IGGNotificationMessageCenter instance;

	public interface IGGPushMesageListener {
		void handleMessage(PushCommonMessageInfo pushCommonMessageInfo, String message);
	}

	/**
	 * Whether the game shows push messages itself; when it does, the push services post no
	 * notification. Kept on the device.
	 */
	public static class Config {
		private static final String STORAGE_FILE = "IGGPushConfig_file";
		private static final String PROPERTY_CUSTOM_HANDLE = "customHandle";

		public void setCustomHandle(Context context, boolean enabled) {
			new LocalStorage(context, STORAGE_FILE).writeBoolean(PROPERTY_CUSTOM_HANDLE, enabled);
		}

		public boolean isCustomHandle(Context context) {
			return new LocalStorage(context, STORAGE_FILE).readBoolean(PROPERTY_CUSTOM_HANDLE);
		}
	}

	private Config config = new Config();
	private Map<PushMessageBusinessType, List<IGGPushMesageListener>> listeners = new HashMap<PushMessageBusinessType, List<IGGPushMesageListener>>();
	private Context registeredContext;

	public static IGGNotificationMessageCenter sharedInstance() {
		if (instance == null) {
			instance = new IGGNotificationMessageCenter();
		}
		return instance;
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Starts receiving the broadcast push messages in this context (once per context).
	 */
	public void init(Context context) {
		// Only the last context is remembered: calling init again with the same context adds no
		// second receiver, but a different context registers another one, and each registered
		// receiver then delivers the message.
		if (context == registeredContext) {
			return;
		}
		registeredContext = context;
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getExtras() != null) {
					dispatch(intent.getExtras());
				}
			}
		};
		IntentFilter filter = new IntentFilter(MESSAGE_ACTION);
		// From Android 13 a runtime receiver must state whether it is exported; this one is not
		// exported, so only broadcasts from within the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public void addPushMessageLister(PushMessageBusinessType type, IGGPushMesageListener listener) {
		// The list for a type is created on first use; the same listener added twice is held twice
		// and called twice for each message.
		if (!listeners.containsKey(type)) {
			listeners.put(type, new ArrayList<IGGPushMesageListener>());
		}
		listeners.get(type).add(listener);
	}

	public void removePushMessageLister(PushMessageBusinessType type, IGGPushMesageListener listener) {
		// Removes one occurrence of the listener; an unknown type or listener is ignored.
		if (listeners.containsKey(type)) {
			listeners.get(type).remove(listener);
		}
	}

	private void dispatch(Bundle extras) {
		String crm = extras.getString("m_crm");
		// Messages without an "m_crm" extra are dropped; for example extras {m_qid:"7",
		// m_state:"app_in_front", msg:"Hi", m_crm:"{...}"} reach each CRM listener with info (7,
		// app_in_front, Hi) and the message "{...}".
		if (crm == null) {
			return;
		}
		PushCommonMessageInfo info = new PushCommonMessageInfo(extras.getString("m_qid"), extras.getString("m_state"), extras.getString("msg"));
		List<IGGPushMesageListener> crmListeners = listeners.get(PushMessageBusinessType.CRM);
		Log.i(TAG, "CRM message to " + (crmListeners != null ? crmListeners.size() : 0) + " listeners");
		if (crmListeners != null) {
			for (IGGPushMesageListener listener : crmListeners) {
				listener.handleMessage(info, crm);
			}
		}
	}
}
