/*
 * Holds SDK-wide settings in one lazily created instance and works out the device identifier the
 * SDK registers with. initialize starts the app profile and the notification center, then
 * resolveDeviceId chooses an identifier: a valid restored session reuses and upgrades the stored
 * one, otherwise an emulator check picks either a generated uuid or a lookup on a background
 * thread. IGGDeviceIdInfo is the identifier record; it is stored as JSON and sent as comma
 * separated key=value text, and IGGUpdateDeviceIdHelper turns older stored text into it.
 * initialize reads the application given to setApplication, so that setter has to run first.
 * setGameId passes the new value to the push storage service and to registered observers.
 */
package com.syvitia.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.syvitia.sdk.IGGSDKConstant.IGGFamily;
import com.syvitia.sdk.IGGSDKConstant.IGGIDC;
import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.sdk.push.IGGGeTuiPushStorageService;
import com.syvitia.sdk.push.IGGNotificationMessageCenter;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.EmulatorDetector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The IGGSDK Class manage the init resources for SDK. */
public class IGGSDK {

    private final static String TAG = "IGGSDK";

    /**
     * Created on first use by sharedInstance; the class lock on that method keeps concurrent first
     * calls from creating two instances.
     */
    private static IGGSDK instance;
    private Application application;
    private String appId;
    private String gameId;
    private String secretKey;
    private String paymentKey;
    private boolean switchHttps;
    private String gcmSenderId;
    /**
     * Called in the order they were added by notifyValueChanged; only setGameId notifies them.
     */
    private List<IGGSDKObservior> observers = new ArrayList<>();
    private IGGIDC dataCenter;
    private IGGIDC regionalCenter;
    private IGGFamily family;
    /**
     * setSecretKey copies the secret key here while this is still null, so it falls back to the
     * plain secret key unless set first.
     */
    private String enhancedSecretKey;
    private boolean chinaMainland;
    private boolean useExternalStorage;
    private IGGGameDelegate gameDelegate;
    private IGGDevicePermissionsDelegate devicePermissionsDelegate;
    /**
     * Name of the private preferences file that holds only the first-run flag.
     */
    private static final String PREFS_NAME = "update_device_id.tmp";
    /**
     * Key of the boolean first-run flag; a missing entry reads as true, meaning first run.
     */
    private static final String FIRST_RUN_FLAG_KEY = "20180511";
    /**
     * Null until one of the resolveDeviceId paths sets it; on the non-emulator path it is set from
     * a worker thread.
     */
    private IGGDeviceIdInfo deviceRegisterId;

    public class LaunchEvents {

        public final static String FIRST_START_UP = "FIRST_START_UP";
        public final static String FIRST_LOGIN = "FIRST_LOGIN";
    }

    /**
     * Called once device id resolution ends; on the non-emulator path it runs on the worker thread
     * started by fetchDeviceIdAsync.
     */
    public interface IGGSDKinitFinishListener {
        public void finish();
    }

    /**
     * Returns the current instance of SDK. If no instance exists, this creates a new one.
     *
     * @return The current instance
     */
    public synchronized static IGGSDK sharedInstance() {
        if (instance == null) {
            instance = new IGGSDK();
        }
        return instance;
    }

    private IGGSDK() {
    }

    /**
     * Initialize the sdk function.
     */
    public void initialize(final IGGSDKinitFinishListener listener) {
        // The notification center gets the application set earlier; device id resolution comes
        // last because it calls the listener when done.
        IGGAppProfile.sharedInstance().initialize();
        IGGNotificationMessageCenter.sharedInstance().init(getApplication());
        resolveDeviceId(listener);
    }

    /**
     * The Class IGGUpdateDeviceIdHelper can create new device register info from old user register info
     */
    public static class IGGUpdateDeviceIdHelper {

        /**
         * Creates an {@link IGGDeviceIdInfo} from stored user register info, which is either JSON
         * or the legacy comma separated key=value format. Missing ids are filled from the device.
         */
        public static IGGDeviceIdInfo createNewFormatDeviceId(Context context, String originalUserRegisterInfo) {
            // TextUtils.isEmpty is true for null as well as "", so either input returns a record
            // with every string field null.
            if (!TextUtils.isEmpty(originalUserRegisterInfo)) {
                boolean isNewFormat = false;
                // Parses only to test the format; the object is thrown away and any text
                // JSONObject accepts counts as the new format.
                try {
                    new JSONObject(originalUserRegisterInfo);
                    isNewFormat = true;
                } catch (JSONException e) {
                }
                if (!isNewFormat) {
                    String gaid = "";
                    String uuid = "";
                    String aid = "";
                    // A bare value with neither "," nor "=" is kept whole as the MAC.
                    String mac = originalUserRegisterInfo;
                    // Example: "gaid=g1,mac=m1" gives gaid "g1" and mac "m1", with uuid and aid
                    // left ""; unknown keys are ignored and a repeated key keeps its last value.
                    if (originalUserRegisterInfo.indexOf(",") != -1 || originalUserRegisterInfo.indexOf("=") != -1) {
                        mac = "";
                        String[] arr = originalUserRegisterInfo.split(",");
                        for (int i = 0; i < arr.length; i++) {
                            String key = arr[i].split("=")[0];
                            // A segment without "=" gives an empty value, as does a key with an
                            // empty value ("uuid=").
                            String value = arr[i].indexOf("=") != -1 ? arr[i].split("=", -1)[1] : "";
                            if ("uuid".equals(key)) {
                                uuid = value;
                            }
                            if ("gaid".equals(key)) {
                                gaid = value;
                            }
                            if ("aid".equals(key)) {
                                aid = value;
                            }
                            if ("mac".equals(key)) {
                                mac = value;
                            }
                        }
                    } else if(originalUserRegisterInfo.indexOf("mac=") != -1) {
                        mac = originalUserRegisterInfo.replaceAll("mac=","");
                    }

                    // Device lookups run only when no gaid was parsed. The uuid is replaced only
                    // when the ADID lookup also comes back empty, so "uuid=u1,aid=a1" keeps uuid
                    // "u1" if an ADID is found and gets a fresh uuid otherwise.
                    if (TextUtils.isEmpty(gaid)) {
                        DeviceIdsManager manager = new DeviceIdsManager(context);
                        gaid = manager.obtainADID();
                        if (TextUtils.isEmpty(gaid)) {
                            uuid = manager.obtainUUID();
                        }
                    }

                    // isEmulator stays false for legacy input, since that format has no field for
                    // it.
                    IGGDeviceIdInfo deviceIdInfo = new IGGDeviceIdInfo();
                    deviceIdInfo.gaid = gaid;
                    deviceIdInfo.uuid = uuid;
                    deviceIdInfo.aid = aid;
                    deviceIdInfo.mac = mac;

                    Log.i(TAG, "createNewFormatDeviceId:" + deviceIdInfo.toGuestDeviceId());

                    return deviceIdInfo;

                } else {
                    // Text already in JSON form is read as it stands, with no device lookups.
                    return IGGDeviceIdInfo.fromJson(originalUserRegisterInfo);
                }
            }
            Log.i(TAG, "createNewFormatDeviceId:");
            return new IGGDeviceIdInfo();
        }

    }

    /**
     * The IGGDeviceIdInfo holds the user register info in the new format.
     */
    public static class IGGDeviceIdInfo {
        /**
         * A null or empty field counts as absent in every output method below.
         */
        public String gaid;
        public String uuid;
        public String aid;
        public String mac;
        /**
         * When true, both output formats use only the uuid and ignore the other ids.
         */
        public boolean isEmulator = false;

        /**
         * format user register info that can send to IGG server.
         * @return running app needed user register info
         */
        public String toGuestDeviceId() {
            // Picks one primary id in the order emulator uuid, gaid, uuid, and then adds aid and
            // mac. Example: gaid "g", aid "a", mac "" gives "gaid=g,aid=a"; a record with no ids
            // gives "".
            StringBuilder builder = new StringBuilder("");
            if (isEmulator) {
                builder.append("uuid=");
                builder.append(uuid);
            } else if (!TextUtils.isEmpty(gaid)) {
                builder.append("gaid=");
                builder.append(gaid);
                appendAidAndMac(builder, aid, mac);
            } else if (!TextUtils.isEmpty(uuid)) {
                builder.append("uuid=");
                builder.append(uuid);
                appendAidAndMac(builder, aid, mac);
            } else {
                appendAidOrMac(builder, aid, mac);
            }
            Log.i(TAG, "toGuestDeviceId:" + builder.toString());
            return builder.toString();
        }

        /**
         * format user register info that used to bind player account with Google+ account.
         * @return running app bound player account with Google+ account needed user register info
         */
        public String toGooglePlusDeviceId() {
            // Same order as toGuestDeviceId but returns one bare value, falling through to aid and
            // then mac, and "" when all are empty.
            if (isEmulator)
                return uuid;
            else if (!TextUtils.isEmpty(gaid))
                return gaid;
            else if (!TextUtils.isEmpty(uuid))
                return uuid;
            else if (!TextUtils.isEmpty(aid))
                return aid;
            else if (!TextUtils.isEmpty(mac))
                return mac;
            else
                return "";
        }

        /**
         * The json string of user register info
         * @return The json string
         */
        public String toJson() {
            // is_emulator is always written, while string fields are written only when non-empty,
            // so after a fromJson round trip an empty field comes back null rather than "".
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("is_emulator", isEmulator);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(uuid))
                try {
                    jsonObject.put("uuid", uuid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            if (!TextUtils.isEmpty(gaid))
                try {
                    jsonObject.put("gaid", gaid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            if (!TextUtils.isEmpty(aid))
                try {
                    jsonObject.put("aid", aid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            if (!TextUtils.isEmpty(mac))
                try {
                    jsonObject.put("mac", mac);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            return jsonObject.toString();
        }

        /**
         * Keys that are missing leave fields null or false. If parsing fails, the fields read
         * before the failure are kept, and text that is not JSON gives a blank record.
         */
        public static IGGDeviceIdInfo fromJson(String json) {
            IGGDeviceIdInfo deviceIdInfo = new IGGDeviceIdInfo();
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("is_emulator"))
                    deviceIdInfo.isEmulator = jsonObject.getBoolean("is_emulator");
                if (jsonObject.has("uuid"))
                    deviceIdInfo.uuid = jsonObject.getString("uuid");
                if (jsonObject.has("gaid"))
                    deviceIdInfo.gaid = jsonObject.getString("gaid");
                if (jsonObject.has("aid"))
                    deviceIdInfo.aid = jsonObject.getString("aid");
                if (jsonObject.has("mac"))
                    deviceIdInfo.mac = jsonObject.getString("mac");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return deviceIdInfo;
        }

        /**
         * Used after a gaid or uuid entry is already in the builder, so each part starts with a
         * comma.
         */
        private void appendAidAndMac(StringBuilder builder, String aid, String mac) {
            if (!TextUtils.isEmpty(aid)) {
                builder.append(",");
                builder.append("aid=");
                builder.append(aid);
            }

            if (!TextUtils.isEmpty(mac)) {
                builder.append(",");
                builder.append("mac=");
                builder.append(mac);
            }
        }

        /**
         * Used when the builder is still empty, so the first entry has no leading comma. Example:
         * aid "" and mac "m" gives "mac=m"; aid "a" and mac "m" gives "aid=a,mac=m".
         */
        private void appendAidOrMac(StringBuilder builder, String aid, String mac) {
            if (!TextUtils.isEmpty(aid)) {
                builder.append("aid=");
                builder.append(aid);

                if (!TextUtils.isEmpty(mac)) {
                    builder.append(",");
                    builder.append("mac=");
                    builder.append(mac);
                }
            } else if(!TextUtils.isEmpty(mac)) {
                builder.append("mac=");
                builder.append(mac);
            }
        }

    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;

        // The push service is updated only once an application is known; setApplication does the
        // same for a game id set earlier, so the two setters can be called in either order.
        if (this.application != null)
            new IGGGeTuiPushStorageService(this.application).setGameId(this.gameId);

        notifyValueChanged("gameId", gameId);

    }

    /**
     * Runs on the caller's thread, and each observer is called in turn before the setter returns.
     */
    private void notifyValueChanged(String key, String value) {
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).SDKValueChanged(key, value);
        }
    }

    public void addValueObservor(IGGSDKObservior observer) {
        observers.add(observer);
    }

    public IGGDeviceIdInfo getDeviceRegisterId() {
        return deviceRegisterId;
    }

    public void setDeviceRegisterId(IGGDeviceIdInfo deviceRegisterId) {
        this.deviceRegisterId = deviceRegisterId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;

        // Only the first call fills the enhanced key: after setSecretKey("a") then
        // setSecretKey("b"), the enhanced key is still "a" unless setEnhancedSecretKey is called.
        if (this.getEnhancedSecretKey() == null)
            this.setEnhancedSecretKey(secretKey);
    }

    /**
     * @return The application which is set to this class
     */
    public Application getApplication() {
        return application;
    }

    public void setApplication(Application appContext) {
        this.application = appContext;

        if (this.gameId != null)
            new IGGGeTuiPushStorageService(this.application).setGameId(this.gameId);

        // Overwrites any appId set before with the package name, so setAppId has to come after
        // this to take effect. appContext is dereferenced here and must not be null.
        this.appId = appContext.getPackageName();
    }

    /**
     * Sets whether push messages are handled by a custom handler.
     *
     * @param context
     * @param enabled whether custom handling is enabled
     */
    public void setPushMessageCustomHandle(Context context, boolean enabled) {
        // Hands the flag and context to the notification center's config object; nothing is kept
        // in this class.
        IGGNotificationMessageCenter.sharedInstance().getConfig().setCustomHandle(context, enabled);
    }

    public String getGCMSenderId() {
        return gcmSenderId;
    }

    public void setGCMSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getPaymentKey() {
        return paymentKey;

    }

    public void setPaymentKey(String paymentKey) {
        this.paymentKey = paymentKey;
    }

    public boolean isSwitchHttps() {
        return switchHttps;
    }

    public void setSwitchHttps(boolean switchHttps) {
        this.switchHttps = switchHttps;
    }

    public IGGIDC getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(IGGIDC dataCenter) {
        this.dataCenter = dataCenter;
    }

    public IGGIDC getRegionalCenter() {
        return regionalCenter;
    }

    public void setRegionalCenter(IGGIDC regionalCenter) {
        this.regionalCenter = regionalCenter;
    }

    public IGGFamily getFamily() {
        // An unset family reads as IGG, which is the value the storage and URL classes compare
        // against.
        return this.family == null ? IGGFamily.IGG : this.family;
    }

    public void setFamily(IGGFamily family) {
        this.family = family;
    }

    public String getEnhancedSecretKey() {
        return enhancedSecretKey;
    }

    public void setEnhancedSecretKey(String enhancedSecretKey) {
        this.enhancedSecretKey = enhancedSecretKey;
    }

    public boolean isChinaMainland() {
        return chinaMainland;
    }

    public void setChinaMainland(boolean chinaMainland) {
        this.chinaMainland = chinaMainland;
    }

    public boolean isUseExternalStorage() {
        return useExternalStorage;
    }

    public void setUseExternalStorage(boolean useExternalStorage) {
        this.useExternalStorage = useExternalStorage;
    }

    public IGGGameDelegate getGameDelegate() {
        return gameDelegate;
    }

    public void setGameDelegate(IGGGameDelegate gameDelegate) {
        this.gameDelegate = gameDelegate;
    }

    public IGGDevicePermissionsDelegate getDevicePermissionsDelegate() {
        return devicePermissionsDelegate;
    }

    public void setDevicePermissionsDelegate(IGGDevicePermissionsDelegate devicePermissionsDelegate) {
        this.devicePermissionsDelegate = devicePermissionsDelegate;
    }

    /**
     * Chooses the device id. A valid restored session takes the stored id; otherwise the emulator
     * check decides between a generated uuid and fetchDeviceIdAsync. Every path that sets an id
     * also writes it to storage as JSON.
     */
    private void resolveDeviceId(final IGGSDKinitFinishListener listener) {
        final IGGDeviceStorage storage = new IGGDeviceStorage(application);
        // The session is restored before the first-run check so that check can clear its access
        // key.
        IGGAccountSession session = IGGAccountSession.restoreAsCurrent();

        SharedPreferences sp = sharedInstance().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean firstRun = sp.getBoolean(FIRST_RUN_FLAG_KEY, true);
        // commit writes the flag synchronously, so the next start reads false and skips this
        // block.
        if (firstRun) {
            sharedInstance().getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(FIRST_RUN_FLAG_KEY, false).commit();

            // On first run the restored access key is blanked before isValid is checked below.
            session.setAccesskey("");
        }

        if (!session.isValid()) {
            // check EmulatorInfo
            EmulatorDetector.with(sharedInstance().getApplication())
                    .addPackageName("com.bluestacks")
                    .setDebug(true)
                    .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                        @Override
                        public void onResult(boolean isEmulator) {
                            Log.i(TAG, "isEmulator:" + isEmulator);
                            // On an emulator the id is a uuid from obtainUUID, stored with the
                            // emulator flag; the listener is called even when that uuid is null
                            // and nothing is stored.
                            if (isEmulator) {
                                Log.i(TAG, "Emulator-uuid as deviceid");
                                DeviceIdsManager deviceIdsManager = new DeviceIdsManager(application);
                                String uuid = deviceIdsManager.obtainUUID();
                                if (uuid != null) {
                                    IGGDeviceIdInfo deviceIdInfo = new IGGDeviceIdInfo();
                                    deviceIdInfo.isEmulator = true;
                                    deviceIdInfo.uuid = uuid;
                                    setDeviceRegisterId(deviceIdInfo);
                                    storage.setDeviceUID(deviceIdInfo.toJson());
                                    Log.i(TAG, "Emulator-uuid=" + uuid);
                                    storage.setEmulatorFlag(true);
                                }
                                listener.finish();
                            } else {
                                // Real devices take the background path, which calls the listener
                                // itself.
                                fetchDeviceIdAsync(storage, listener);
                            }
                        }
                    });
        } else {
            // The stored value, legacy or JSON, is passed through the helper and written back as
            // JSON, so older text is rewritten in the new format.
            String deviceUid = storage.currentDeviceUID();

            IGGDeviceIdInfo deviceIdInfo = IGGUpdateDeviceIdHelper.createNewFormatDeviceId(application, deviceUid);
            storage.setDeviceUID(deviceIdInfo.toJson());
            setDeviceRegisterId(deviceIdInfo);

            // Called after the id is set and saved, so the listener can read getDeviceRegisterId.
            listener.finish();

            Log.e(TAG, "IGGSDK.sharedInstance().getDeviceRegisterId():" + IGGSDK.sharedInstance().getDeviceRegisterId());
            Log.i(TAG, "auto login currentDeviceUID:" + storage.currentDeviceUID());
        }
    }

    /**
     * Runs the lookup on a new thread, so the listener is called from that thread. The result of
     * getUUID decides the branch: non-empty builds a fresh record, empty falls back to storage,
     * and null ends the thread without setting an id or calling the listener.
     */
    private void fetchDeviceIdAsync(final IGGDeviceStorage storage, final IGGSDKinitFinishListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceIdsManager deviceIdsManager = new DeviceIdsManager(application);
                String uuid = deviceIdsManager.getUUID();
                String deviceUid = "";
                if (uuid != null) {
                    if (!uuid.equals("")) {
                        Log.i(TAG, "Not Emulator-uuid=" + uuid);
                        IGGDeviceIdInfo deviceIdInfo = new IGGDeviceIdInfo();
                        deviceIdInfo.uuid = uuid;
                        // Next to the uuid the record holds filtered IMEI and MAC values from
                        // DeviceUtil, which show up as aid and mac in toGuestDeviceId.
                        deviceIdInfo.aid = DeviceUtil.getFilterIMEI(application);
                        deviceIdInfo.mac = DeviceUtil.getFilterLocalMacAddress(application);
                        setDeviceRegisterId(deviceIdInfo);
                        storage.setDeviceUID(deviceIdInfo.toJson());
                        listener.finish();
                    } else {
                        // With no uuid from getUUID, an id stored by an earlier run is preferred
                        // over a new lookup.
                        deviceUid = storage.currentDeviceUID();
                        // Nothing stored yet: gaid comes first and a uuid is fetched only when no
                        // gaid is found, the same rule the helper applies to legacy text.
                        if (deviceUid.equals("")) {
                            IGGDeviceIdInfo deviceIdInfo = new IGGDeviceIdInfo();
                            deviceIdInfo.aid = DeviceUtil.getFilterIMEI(application);
                            deviceIdInfo.mac = DeviceUtil.getFilterLocalMacAddress(application);
                            deviceIdInfo.gaid = deviceIdsManager.obtainADID();

                            if (TextUtils.isEmpty(deviceIdInfo.gaid))
                                deviceIdInfo.uuid = deviceIdsManager.obtainUUID();

                            //set to Shared
                            storage.setDeviceUID(deviceIdInfo.toJson());
                            setDeviceRegisterId(deviceIdInfo);
                            Log.i(TAG, " first currentDeviceUID:" + storage.currentDeviceUID());
                        } else {
                            // A stored id is upgraded and written back, as in the valid-session
                            // path.
                            IGGDeviceIdInfo deviceIdInfo = IGGUpdateDeviceIdHelper.createNewFormatDeviceId(application, deviceUid);
                            storage.setDeviceUID(deviceIdInfo.toJson());
                            setDeviceRegisterId(deviceIdInfo);
                        }
                        // Reached by both the stored and the fresh case, so the listener runs once
                        // per empty-uuid lookup.
                        listener.finish();
                        Log.e(TAG, " two currentDeviceUID:" + storage.currentDeviceUID());
                        Log.e(TAG, "FISRST IGGSDK.sharedInstance().getDeviceRegisterId():" + IGGSDK.sharedInstance().getDeviceRegisterId());
                    }
                }
            }
        }).start();
    }

}
