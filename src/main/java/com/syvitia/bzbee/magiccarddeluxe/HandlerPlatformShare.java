package com.syvitia.bzbee.magiccarddeluxe;

import android.net.Uri;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;
import com.syvitia.bzbee.magiccarddeluxe.msgs.IMsgHandler;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgIds;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPlatformShareRequest;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgLocPlatformShareResponse;
import com.syvitia.bzbee.magiccarddeluxe.msgs.MsgMgr;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Shares the game's link (message 10100) through the Facebook ShareDialog that
 * Initializer.initFacebookSdk puts on the activity. The dialog's success, cancel and error
 * callbacks, which Initializer routes here, answer MsgLocPlatformShareResponse (10101).
 */
public class HandlerPlatformShare extends IMsgHandler {
	public static final String TAG = "HandlerPlatformShare";

	private static HandlerPlatformShare s_Instance = new HandlerPlatformShare();
	/**
	 * Null until initialize runs, so a share request before that cannot be served.
	 */
	private MagicCardDeluxe m_Activity = null;

	public static HandlerPlatformShare getInstance() {
		return s_Instance;
	}

	/**
	 * Runs before initFacebookSdk, so the dialog is read from the activity at each request.
	 */
	public boolean initialize(MagicCardDeluxe activity) {
		m_Activity = activity;
		// Bound by name: renaming onPlatformShareRequest breaks the registration.
		MsgMgr.getInstance().registerMessage(MsgIds.MSG_LOC_PLATFORM_SHARE_REQUEST, this, "onPlatformShareRequest");
		return true;
	}

	/**
	 * Nothing is answered here. The answer comes only from one of the dialog callbacks below.
	 */
	public void onPlatformShareRequest(int msg_id, RawDataInputStream in) {
		MsgLocPlatformShareRequest msg = new MsgLocPlatformShareRequest(in);
		Log.d(TAG, "onPlatformShareRequest: url (" + msg.m_strURL + ")");
		// The URL is given to the dialog as it came from the game.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(msg.m_strURL))
				.build();
		m_Activity.m_shareDialog.show(content);
	}

	/**
	 * Success and cancel carry empty error text. Only an error carries a message.
	 */
	public void onFBShareSuccess() {
		sendResult(MsgLocPlatformShareResponse.RESULT_OK, "");
	}

	public void onFBShareCancel() {
		sendResult(MsgLocPlatformShareResponse.RESULT_CANCELLED, "");
	}

	public void onFBShareErr(String error) {
		sendResult(MsgLocPlatformShareResponse.RESULT_FAILED, error);
	}

	/**
	 * All three outcomes go through here, so every answer to the game is logged.
	 */
	private void sendResult(int result, String error) {
		Log.d(TAG, "sendResult: " + result + " " + error);
		MsgMgr.getInstance().sendMessage(new MsgLocPlatformShareResponse(result, error));
	}
}
