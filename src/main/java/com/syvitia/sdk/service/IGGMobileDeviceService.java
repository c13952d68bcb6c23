package com.syvitia.sdk.service;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers the device's push registration id with the push server (getDeviceRegisterAPI), removes
 * it, and reports what became of a push message. The server answers {"error":{"code":0,...}} on
 * success.
 */
public class IGGMobileDeviceService extends IGGService {

    public interface DeviceRegistrationListener {
        void onDeviceRegistrationFinished(IGGError error);
    }

    /**
     * @param pushType "3" for GCM, "6" for Amazon ADM
     * @param extra    sent as is; the callers send ""
     */
    public void registerDevice(String pushType, String registrationId, String IGGId, String extra, DeviceRegistrationListener listener) {
        HashMap<String, String> params = gameParams();
        params.put("type", pushType);
        params.put("reg_id", registrationId);
        params.put("iggid", IGGId);
        params.put("extra", extra);
        // Without a device id the field is still sent, as an empty string.
        IGGSDK.IGGDeviceIdInfo deviceId = IGGSDK.sharedInstance().getDeviceRegisterId();
        params.put("device_id", deviceId != null ? deviceId.toGuestDeviceId() : "");
        post("/api/register_device.php", params, listener);
    }

    public void unregisterDevice(String registrationId, DeviceRegistrationListener listener) {
        HashMap<String, String> params = gameParams();
        params.put("reg_id", registrationId);
        post("/api/unregister_device.php", params, listener);
    }

    /**
     * @param action "received" when the message was shown, "opened" when the player opened the app
     *               from it
     * @param state  the app's state when the message came
     */
    public void updateMessageState(String messageId, String state, String action, DeviceRegistrationListener listener) {
        HashMap<String, String> params = gameParams();
        params.put("m_qid", messageId);
        params.put("m_state", state);
        params.put("action", action);
        post("/api/update_message_state.php", params, listener);
    }

    private HashMap<String, String> gameParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Every request carries the game id read at call time, so it must be set in IGGSDK first.
        params.put("game_id", IGGSDK.sharedInstance().getGameId());
        return params;
    }

    private void post(String api, HashMap<String, String> params, final DeviceRegistrationListener listener) {
        postRequest(IGGURLHelper.getDeviceRegisterAPI(api), params, new GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(IGGError error, Integer respCode, String data) {
                // A failed request or a non-200 status is passed on as it is; only a 200 answer is
                // parsed.
                if (error.isOccurred()) {
                    listener.onDeviceRegistrationFinished(error);
                    return;
                }
                try {
                    // A missing "error" part or code throws and is reported as a remote error with
                    // code 0.
                    int code = new JSONObject(data).getJSONObject("error").getInt("code");
                    // A nonzero code becomes a remote error carrying it; for example,
                    // {"error":{"code":5}} gives "REMOTE 5".
                    listener.onDeviceRegistrationFinished(code == 0 ? IGGError.NoneError() : IGGError.remoteError(null, code));
                } catch (Exception e) {
                    listener.onDeviceRegistrationFinished(IGGError.remoteError(e));
                }
            }
        });
    }
}
