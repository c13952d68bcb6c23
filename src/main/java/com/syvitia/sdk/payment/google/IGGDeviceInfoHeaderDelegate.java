/*
 * Builds the device header that IGGService attaches to requests: one entry, X-IGG-DEVICE, whose
 * value carries the OS name and the device's advertising ID. getHeader fetches the ID from Google
 * Play services on every call and hands the map to buildHeaderValue.
 */
package com.syvitia.sdk.payment.google;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvitia.sdk.service.IGGService;

import java.io.IOException;
import java.util.HashMap;

public class IGGDeviceInfoHeaderDelegate implements IGGService.HeaderDelegate {
    private Context context;
    static final String TAG = "IGGDeviceInfoHeaderDelegate";
    public IGGDeviceInfoHeaderDelegate(Context activity) {
        super();
        this.context = activity;
    }

    @Override
    public HashMap<String, String> getHeader() {
        HashMap<String, String> info = new HashMap<String, String>();
        // Stays empty when the ID cannot be read, so the header still carries the key, e.g.
        // "OS=Android&adid=".
        String adId = "";

        try {
            AdvertisingIdClient.Info adInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            adId = adInfo.getId();
        } catch (IOException e) {
            adId = "";
            Log.e(TAG, "the old version of the service doesn't support getting AdvertisingId");
        } catch (GooglePlayServicesNotAvailableException e) {
            adId = "";
            Log.e(TAG, "Google Play services is not available entirely.");
        } catch (GooglePlayServicesRepairableException e) {
        }
        info.put("adid", adId);
        HashMap<String, String> finalRet = new HashMap<String, String>();
        finalRet.put("X-IGG-DEVICE", this.buildHeaderValue(info));
        return finalRet;
    }

    private String buildHeaderValue(HashMap<String, String> info) {
        // Each map entry is appended as &key=value with no encoding, in HashMap iteration order,
        // e.g. "OS=Android&adid=" followed by the ID.
        String ret = "OS=Android";
        for (String key : info.keySet()) {
            ret += ("&" + key + "=" + info.get(key));
        }
        return ret;
    }
}
