package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.syvitia.bzbee.deckheroes_tw.R;
import com.syvitia.sdk.push.IGGADMIntentService;

/**
 * Amazon push receiver: the SDK's ADM handler, showing each incoming message with the game's title
 * and icon.
 */
public class IGGADMService extends IGGADMIntentService{
	/**
	 * ADM's receiver, handing each message and registration to this service.
	 */
	public static class MessageAlertReceiver extends ADMMessageReceiver{
		public MessageAlertReceiver(){
			super(IGGADMService.class);
		}
	}

	public IGGADMService(){
		super(IGGADMService.class.getName());
	}

	@Override
	protected String notificationTitle(Context context) {
		// The notification title is the game's own app name.
		return context.getString(R.string.app_name);
	}

	@Override
	protected int notificationIcon(Context context){
		// The icon comes from the SDK's resources, not the game's.
		return com.syvitia.sdk.R.drawable.ic_stat_gcm;
	}
}
