package com.syvitia.sdk;

import android.os.Build;
import android.util.Log;

import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.util.DeviceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A tool to get urls for web contents.
 * NOTE: uses the custom ID Center that was set by {@link IGGSDK#setRegionalCenter(IGGSDKConstant.IGGIDC)}.
 */
public class IGGURLBundle {

	private static IGGURLBundle sharedBundle;
	private String baseUrl;

	private IGGURLBundle() {

        // The regional center is read once when the singleton is built; later setRegionalCenter
        // calls do not change baseUrl, and a null center throws NullPointerException.
        switch (IGGSDK.sharedInstance().getRegionalCenter()) {
            case TW:
                if(IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) {
                    baseUrl = IGGURLHelper.getHttpHead() + "goto.partner.example";
                } else {
                    baseUrl = IGGURLHelper.getHttpHead() + "goto-tw.vendor.example";
                }
                break;
            case SND:
                baseUrl = IGGURLHelper.getHttpHead() + "goto.vendor.example";
                break;
            case SG:
                baseUrl = IGGURLHelper.getHttpHead() + "goto-sg.vendor.example";
                break;
            case EU:
                baseUrl = IGGURLHelper.getHttpHead() + "goto-eu.vendor.example";
                break;
            // Any other center falls back to the same host as SND.
            default:
                baseUrl = IGGURLHelper.getHttpHead() + "goto.vendor.example";
                break;
        }
    }

	/**
	 * Not synchronized, so concurrent first calls may each build an instance.
	 */
	public static IGGURLBundle sharedInstance() {
		if (sharedBundle == null) {
			sharedBundle = new IGGURLBundle();
		}

		return sharedBundle;
	}

	/**
	 * Returns a forum web view URL with access key and uid.
	 * @return The url.
	 */
	public String forumURL() {
		String url = baseUrl + "/game/forum/" + IGGSDK.sharedInstance().getGameId();
		// Access key and uid are appended without URL encoding; with no session both are empty.
		url += "?signed_key=" + currentAccesskey();
		url += "&uid=" + currentUid();
		
		return url;
	}
	
	/**
	 * Returns a livechat web view URL with access key, uid and game information(version, device, OS...).
	 * @return The url.
	 */
	public String livechatURL() {
		String url = baseUrl + "/game/livechat/" + IGGSDK.sharedInstance().getGameId();
		url += "?signed_key=" + currentAccesskey();
		url += "&uid=" + currentUid();
		// The username parameter carries the same uid value.
		url += "&username=" + currentUid();
		url += "&game_info=" + encodedGameInfo();
		
		return url;
	}
	
    /**
     * Returns a livechat web view URL for payment service with access key, uid and game information(version, device, OS...).
     * @return The url.
     */
    public String paymentLivechatURL() {
        String url = baseUrl + "/game/livechat/" + IGGSDK.sharedInstance().getGameId() + "/payment";
        url += "?signed_key=" + currentAccesskey();
        url += "&uid=" + currentUid();
        url += "&username=" + currentUid();
        url += "&game_info=" + encodedGameInfo();
        
        return url;
    }
    
	/**
	 * Returns a service web view URL with access key, device model and game version.
	 * @return The url.
	 */
	public String serviceURL() {
		String url = baseUrl + "/game/service/" + IGGSDK.sharedInstance().getGameId();
		url += "?mobile=1";
		url += "&login=1";
		url += "&signed_key=" + currentAccesskey();		
		url += "&dev_ver=" + android.os.Build.MODEL; // device model
		url += "&game_ver=" + DeviceUtil.getAppVersionName(IGGSDK.sharedInstance().getApplication());
		// The l parameter is always sent empty.
		url += "&l=";
		
		return url;
	}

	private String currentUid(){
		if (IGGAccountSession.currentSession == null) {
        	return "";
        } else {
        	return IGGAccountSession.currentSession.getIGGId();
        }
	}
	
	private String currentAccesskey(){
		if (IGGAccountSession.currentSession == null) {
        	return "";
        } else {
        	return IGGAccountSession.currentSession.getAccesskey();
        }
	}

	private String encodedGameInfo() {
		String info = "";
		
		info += "version:" + DeviceUtil.getAppVersionName(IGGSDK.sharedInstance().getApplication())+"#"+DeviceUtil.getAppVersionCode(IGGSDK.sharedInstance().getApplication())+";";		
		info += "device:" + android.os.Build.MANUFACTURER + "," + android.os.Build.MODEL + "," + DeviceUtil.getDeviceDisplay(IGGSDK.sharedInstance().getApplication()) + ";";
		info += "os:android," + android.os.Build.VERSION.RELEASE + ";";	
		// Each section ends with ";" except network, which ends with ",".
		info += "network:"+ DeviceUtil.getNetworkState(IGGSDK.sharedInstance().getApplication()) + ",";
		
		Log.e("getGameInfo", "info:" + info);
		
		try {
			// The whole info string is URL encoded once so its ":", ";" and "," stay inside the
			// game_info value.
			info = URLEncoder.encode(info, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On encoding failure game_info is sent empty.
			info = "";
			System.err.println(e);
		}

		return info;
	}

}
