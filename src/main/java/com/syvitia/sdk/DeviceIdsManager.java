/*
 * Resolves and persists two device identifiers, a UUID and an advertising ID. Each is kept in an
 * IGGDeviceStorage and, when the SDK's external-storage flag is on and write permission is
 * granted, also in a per-app file on external storage. The obtain methods look in
 * IGGDeviceStorage, then in the external file, and only then create a random UUID or fetch the
 * advertising ID, writing a new value back to both places. The get methods only look up, returning
 * an empty string when nothing is found, and the setters write a caller's value to the same
 * places.
 */
package com.syvitia.sdk;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.PermissionsChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

public class DeviceIdsManager {

    private static final String TAG                = "IGGIdsManager";
    /**
     * File name of the UUID copy on external storage; the advertising ID copy uses adIdFileSuffix
     * in the same package directory.
     */
    private static final String gameInfoFileSuffix  = "/gameinfo.properties";
    private static final String adIdFileSuffix  = "/adid.info";

    /**
     * Primary store, consulted first by every lookup; the external files serve only as a fallback.
     */
    private IGGDeviceStorage deviceStorage;
    private Context          context;

    public DeviceIdsManager(Context context) {
        this.context = context;
        deviceStorage = new IGGDeviceStorage(context);
    }

    /**
     * Never returns empty. For example, on a fresh install with nothing stored and no file, it
     * returns a new 36-character random UUID string. That value is saved to deviceStorage at once
     * and to the file only when the flag and permission allow.
     */
    public String obtainUUID() {
        String uuidStr = deviceStorage.getUUID();
        if (!TextUtils.isEmpty(uuidStr)) {
            Log.e(TAG, "create UUID(IGGDeviceStorage):" + uuidStr);
            return uuidStr;
        } else {
            // 获取外部存储
            uuidStr = readUUIDFromSdcard();
            // This external read is gated only by mount state, not by the flag or permission. A
            // value found here is returned without being copied into deviceStorage, so later calls
            // read the file again.
            if (!TextUtils.isEmpty(uuidStr)) {
                Log.e(TAG, "create UUID(File ExternalStorage):" + uuidStr);
                return uuidStr;
            }
            UUID uuid = UUID.randomUUID();
            uuidStr = uuid.toString();
            // Stored internally regardless of the external-storage flag; only the file copy below
            // is conditional.
            deviceStorage.setUUID(uuidStr);
            if (IGGSDK.sharedInstance().isUseExternalStorage() && !PermissionsChecker.lacksPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveUUIDToSdcard(uuidStr);
            }
            return uuidStr;
        }
    }

    /**
     * Runs obtainADID on a new thread, and the callback is invoked on that background thread, not
     * the caller's. With a null callback the thread still starts but does nothing.
     */
    public void obtainADIDAsync(final AdidCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdidReceived(obtainADID());
                }
            }
        });
        thread.start();
    }

    /**
     * Same lookup order as obtainUUID, but the last step asks DeviceUtil for advertising ID info.
     * If that yields null or an empty id, nothing is stored and that null or empty value is
     * returned, so unlike obtainUUID this can return null.
     */
    public String obtainADID() {
        String adid = deviceStorage.getADID();
        if (!TextUtils.isEmpty(adid)) {
            Log.e(TAG, "create ADID(IGGDeviceStorage):" + adid);
            return adid;
        } else {
            // 获取外部存储
            adid = readADIDFromSdcard();
            if (!TextUtils.isEmpty(adid)) {
                Log.e(TAG, "create ADID(File ExternalStorage):" + adid);
                return adid;
            }
            AdvertisingIdClient.Info adIdInfo = DeviceUtil.getAdvertisingIdInfo(context);
            adid = adIdInfo != null ? adIdInfo.getId() : null;
            if (!TextUtils.isEmpty(adid)) {
                deviceStorage.setADID(adid);
                if (IGGSDK.sharedInstance().isUseExternalStorage() && !PermissionsChecker.lacksPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    saveADIDToSdcard(adid);
                }
            }
            return adid;
        }
    }

    /**
     * Lookup only: it reads deviceStorage, then the external file (gated by mount state alone),
     * and returns "" instead of creating anything.
     */
    public String getADID() {
        String adid = deviceStorage.getADID();
        if (!TextUtils.isEmpty(adid)) {
            Log.e(TAG, "get ADID(IGGDeviceStorage):" + adid);
            return adid;
        } else {
            // 获取外部存储
            adid = readADIDFromSdcard();
            if (!TextUtils.isEmpty(adid)) {
                Log.e(TAG, "get ADID(File ExternalStorage):" + adid);
                return adid;
            }
        }
        return "";
    }

    /**
     * Unlike getADID, the external file is consulted only when the external-storage flag is on and
     * write permission is granted; otherwise "" is returned.
     */
    public String getUUID() {
        String uuid = deviceStorage.getUUID();
        if (!TextUtils.isEmpty(uuid)) {
            Log.e(TAG, "get UUID(IGGDeviceStorage):" + uuid);
            return uuid;
        }
        if (IGGSDK.sharedInstance().isUseExternalStorage()
                && !PermissionsChecker.lacksPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return readUUIDFromSdcard();
        } else {
            return "";
        }
    }

    /**
     * Null or empty input is ignored, leaving any stored UUID untouched; setADID follows the same
     * rule.
     */
    public void setUUID(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            deviceStorage.setUUID(uuid);
            if (IGGSDK.sharedInstance().isUseExternalStorage() && !PermissionsChecker.lacksPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveUUIDToSdcard(uuid);
            }
        }
    }

    public void setADID(String adid) {
        if (!TextUtils.isEmpty(adid)) {
            deviceStorage.setADID(adid);
            if (IGGSDK.sharedInstance().isUseExternalStorage() && !PermissionsChecker.lacksPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveADIDToSdcard(adid);
            }
        }
    }

    /**
     * Does nothing unless storage is mounted. It creates the package directory one level deep with
     * mkdir, then writes the file only if it is missing or its content differs, so an identical
     * value causes no rewrite.
     */
    private void saveUUIDToSdcard(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        // sd card available
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i(TAG, "sdcard path:" + Environment.getExternalStorageDirectory() + "/");
            String dirStr = Environment.getExternalStorageDirectory().getPath() + "/" + DeviceUtil.getAppPackageName(context);
            File dir = new File(dirStr);
            if (!dir.exists()) {
                dir.mkdir();
            }

            File idf = this.getUUIDFile();

            if (!idf.exists()) {
                this.writeIdFile(idf, uuid);
            } else {
                // If this read fails it yields "", which differs from any non-empty uuid and so
                // forces a rewrite.
                String sdcardUuid = readUUIDFromSdcard();

                if (!TextUtils.equals(sdcardUuid, uuid)) {
                    writeIdFile(idf, uuid);
                }
            }
        }
    }

    /**
     * Mirrors saveUUIDToSdcard for the advertising ID file, with the same mount check, directory
     * creation and compare-before-write.
     */
    private void saveADIDToSdcard(String adid) {
        if (TextUtils.isEmpty(adid)) {
            return;
        }
        // sd card available
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i(TAG, "sdcard path:" + Environment.getExternalStorageDirectory() + "/");
            String dirStr = Environment.getExternalStorageDirectory().getPath() + "/" + DeviceUtil.getAppPackageName(context);
            File dir = new File(dirStr);
            if (!dir.exists()) {
                dir.mkdir();
            }

            File idf = this.getADIDFile();
            if (!idf.exists()) {
                this.writeIdFile(idf, adid);
            } else {
                String sdcardAdid = readADIDFromSdcard();

                if (!TextUtils.equals(sdcardAdid, adid)) {
                    writeIdFile(idf, adid);
                }
            }
        }
    }

    /**
     * Returns "" when storage is unmounted, the file is missing or reading throws, and otherwise
     * the file content (an empty file yields ""). The buffer is sized from available(), and bytes
     * are decoded with the platform default charset, matching getBytes in writeIdFile.
     */
    private String readUUIDFromSdcard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i(TAG, "sdcard path:" + Environment.getExternalStorageDirectory() + "/");
            File idf = getUUIDFile();
            if (!idf.exists()) {
                return "";
            }
            try {

                FileInputStream fis = new FileInputStream(idf);
                int length = fis.available();
                byte[] buffer = new byte[length];
                fis.read(buffer);
                fis.close();
                Log.i(TAG, "restore uuid:" + new String(buffer));
                return new String(buffer);
            } catch (Exception e) {
                Log.e(TAG, "restore uuid fail!");
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Same contract as readUUIDFromSdcard, applied to the advertising ID file.
     */
    private String readADIDFromSdcard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i(TAG, "sdcard path:" + Environment.getExternalStorageDirectory() + "/");
            File idf = getADIDFile();
            if (!idf.exists()) {
                return "";
            }
            try {

                FileInputStream fis = new FileInputStream(idf);
                int length = fis.available();
                byte[] buffer = new byte[length];
                fis.read(buffer);
                fis.close();
                Log.i(TAG, "restore adid:" + new String(buffer));
                return new String(buffer);
            } catch (Exception e) {
                Log.e(TAG, "restore adid fail!");
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Resolves to the external storage root, then the package name, then gameinfo.properties. The
     * doubled slash from the suffix's leading '/' is collapsed by File's path normalization.
     */
    private File getUUIDFile() {
        return new File(Environment.getExternalStorageDirectory() + "/" + DeviceUtil.getAppPackageName(context) + "/" + gameInfoFileSuffix);
    }

    private File getADIDFile() {
        return new File(Environment.getExternalStorageDirectory() + "/" + DeviceUtil.getAppPackageName(context) + "/" + adIdFileSuffix);
    }

    /**
     * Overwrites the file with the id's bytes, closing the stream in finally even when write
     * fails. Any exception is caught and logged, so callers never see a failure.
     */
    private void writeIdFile(File idf, String id) {
        try {
            FileOutputStream fos = new FileOutputStream(idf);
            try {
                fos.write(id.getBytes());
            } finally {
                fos.close();
            }
            Log.i(TAG, "save id success");
        } catch (Exception e) {
            e.getStackTrace();
            Log.e(TAG, "save id failed");
        }
    }

    /**
     * Receives obtainADID's result, possibly null or empty, on the worker thread started by
     * obtainADIDAsync.
     */
    public interface AdidCallback {
        void onAdidReceived(String adid);
    }
}
