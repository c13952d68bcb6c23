package com.syvitia.sdk.account;

import android.text.TextUtils;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.util.LocalStorage;

/**
 * The signed-in account: its IGG id and access key. The session is kept in local storage and
 * restored from there at start-up.
 */
public class IGGAccountSession {

    /**
     * restoreAsCurrent reads the session from this file and these keys, so renaming any of them
     * loses sessions already stored.
     */
    public static final String STORAGE_FILE = "IGGAccountSession_file";
    public static final String PROPERTY_IGGID = "IGGId";
    public static final String PROPERTY_ACCESSKEY = "accesskey";

    /** The session restored last; null before restoreAsCurrent. */
    public static IGGAccountSession currentSession;

    private String IGGId;
    private String accesskey;

    /**
     * Reads the stored session (empty values when none is stored) and makes it the current one.
     */
    public static IGGAccountSession restoreAsCurrent() {
        LocalStorage storage = new LocalStorage(IGGSDK.sharedInstance().getApplication(), STORAGE_FILE);
        IGGAccountSession session = new IGGAccountSession();
        session.IGGId = storage.readString(PROPERTY_IGGID);
        session.accesskey = storage.readString(PROPERTY_ACCESSKEY);
        // This replaces the earlier current session even when nothing valid was stored, so callers
        // check isValid before using it.
        currentSession = session;
        return session;
    }

    /**
     * @return true when the session has both an IGG id and an access key.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(IGGId) && !TextUtils.isEmpty(accesskey);
    }

    public String getIGGId() {
        return IGGId;
    }

    public String getAccesskey() {
        return accesskey;
    }

    /**
     * This changes only this object; the access key in local storage is left as it was.
     */
    public void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }
}
