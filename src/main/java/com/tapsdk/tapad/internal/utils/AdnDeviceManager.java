/*
 * Keeps four device identifiers (ADN DID, Android ID, EID and serial) in one private
 * SharedPreferences file, and caches each in a volatile field once it is loaded. Getters check
 * their cache first and touch storage only under one shared lock. Setters write to storage first
 * and update the cache only when the write reports success. The EID and serial are stored
 * encrypted with a key derived from the package name. Reading the EID also migrates older forms
 * (unmarked ciphertext, plaintext, or a value in a separate legacy file) to marked v1 ciphertext
 * and then deletes the legacy file.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

/**
 * 设备信息管理器（单例 + 内存缓存 + 全部 SP 持久化）。
 * 首次读取后进入内存；EID 写入已加密的 SP；ADN_DID / android_id 为明文并写 SP 缓存。
 */
public class AdnDeviceManager {

    private static final String TAG = "AdnDeviceManager";

    public static final String SP_NAME = "dirichlet_device_http_infos_cache";

    public static final String KEY_ADN_DID = "deviceInfo_adn_did";
    public static final String KEY_ANDROID_ID = "deviceInfo_android_id";
    public static final String KEY_EID = "deviceInfo_eid";

    /** 取值：0 / key 不存在 = 旧版（明文或未标记的密文）；1 = 密文 (v1)。 */
    static final String KEY_EID_FORMAT = "deviceInfo_eid_format";
    static final int EID_FORMAT_V1 = 1;

    /** 序列号加密后存入 SP，密钥由包名派生。 */
    private static final String KEY_SERIAL = "deviceInfo_serial_encrypted";

    /**
     * A separate preferences file that getEid reads only when the main file holds no usable EID;
     * getEid and saveEid delete it once its value has been migrated or replaced.
     */
    static final String LEGACY_EID_SP_NAME = "ionia_security";
    static final String LEGACY_EID_KEY = "eid";

    /**
     * Double-checked locking; `volatile` is what lets other threads see a fully constructed
     * instance without taking the lock.
     */
    private static volatile AdnDeviceManager instance;

    private final Context appContext;
    /**
     * Serializes storage reads, writes and cache fills for all four identifiers. getAdnDid,
     * getAndroidId and getEid first check their volatile field without it, while getSerial always
     * takes it.
     */
    private final Object lock = new Object();

    /**
     * null means not loaded yet; an empty string loaded from storage is cached as well, so storage
     * is not read again until a save or clearCache.
     */
    private volatile String cachedAdnDid;
    private volatile String cachedAndroidId;
    private volatile String cachedEid;
    private volatile String cachedSerial;

    private AdnDeviceManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static AdnDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdnDeviceManager.class) {
                if (instance == null) {
                    instance = new AdnDeviceManager(context);
                }
            }
        }
        return instance;
    }

    public String getAdnDid() {
        if (cachedAdnDid != null) {
            return cachedAdnDid;
        }
        synchronized (lock) {
            if (cachedAdnDid == null) {
                if (appContext == null) {
                    return "";
                }
                // A missing key yields "" and that is cached; an exception returns "" uncached, so
                // the next call tries storage again.
                try {
                    final String value = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                            .getString(KEY_ADN_DID, "");
                    cachedAdnDid = value;
                    return value;
                } catch (Throwable e) {
                    return "";
                }
            }
            return cachedAdnDid;
        }
    }

    public void saveAdnDid(String did) {
        if (TextUtils.isEmpty(did)) {
            return;
        }
        synchronized (lock) {
            if (appContext == null) {
                return;
            }
            try {
                appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_ADN_DID, did)
                        .apply();
                // apply() only queues the disk write, but the cache makes the new value visible to
                // getAdnDid at once.
                cachedAdnDid = did;
            } catch (Throwable ignored) {}
        }
    }

    public String getSerial() {
        synchronized (lock) {
            if (cachedSerial == null) {
                final String encrypted = readString(KEY_SERIAL);
                // An absent entry skips decryption, and a null decrypt result is cached as "", so
                // an undecryptable serial reads as empty until saveSerial or clearCache.
                String plain = TextUtils.isEmpty(encrypted) ? "" : OAIDCrypto.decrypt(encrypted, eidKey());
                cachedSerial = plain == null ? "" : plain;
            }
            return cachedSerial;
        }
    }

    public void saveSerial(String serial) {
        // Empty input and "unknown" in any letter case are ignored, so an earlier stored serial
        // survives.
        if (TextUtils.isEmpty(serial) || "unknown".equalsIgnoreCase(serial)) {
            return;
        }
        synchronized (lock) {
            final String encrypted = OAIDCrypto.encrypt(serial, eidKey());
            // The cache keeps the plaintext, but only when encryption produced text and the write
            // was queued.
            if (!TextUtils.isEmpty(encrypted) && writeString(KEY_SERIAL, encrypted)) {
                cachedSerial = serial;
            }
        }
    }

    public String getAndroidId() {
        if (cachedAndroidId != null) {
            return cachedAndroidId;
        }
        synchronized (lock) {
            if (cachedAndroidId == null) {
                cachedAndroidId = readString(KEY_ANDROID_ID);
            }
            return cachedAndroidId;
        }
    }

    public void saveAndroidId(String androidId) {
        if (TextUtils.isEmpty(androidId)) {
            return;
        }
        synchronized (lock) {
            if (writeString(KEY_ANDROID_ID, androidId)) {
                cachedAndroidId = androidId;
            }
        }
    }

    public String getEid() {
        if (cachedEid != null) {
            return cachedEid;
        }
        synchronized (lock) {
            if (cachedEid == null) {
                // Resolution order: the main file (migrated if needed), then the legacy file, then
                // empty.
                String resolved = readStoredEid();
                if (TextUtils.isEmpty(resolved)) {
                    String legacy = readLegacyEid();
                    if (isValidEid(legacy)) {
                        // The legacy file is deleted only after the encrypted copy was committed;
                        // if the commit fails it stays for a later attempt, yet the value is still
                        // cached for this process.
                        if (writeEncryptedEid(legacy)) {
                            dropLegacyEidStore();
                        }
                        cachedEid = legacy;
                        return cachedEid;
                    }
                }
                dropLegacyEidStore();
                cachedEid = isValidEid(resolved) ? resolved : "";
            }
            return cachedEid;
        }
    }

    public void saveEid(String eid) {
        if (!isValidEid(eid)) {
            return;
        }
        synchronized (lock) {
            if (writeEncryptedEid(eid)) {
                cachedEid = eid;
                dropLegacyEidStore();
            }
        }
    }

    public static boolean isValidEid(String eid) {
        // Accepts exactly "eid_" plus 32 lowercase hex digits, 36 characters in all: "eid_"
        // followed by 32 'a' passes, while an uppercase 'A' after the prefix, or a 35-character
        // value, fails.
        if (eid == null || eid.length() != 36 || !eid.startsWith("eid_")) {
            return false;
        }
        for (int i = 4; i < eid.length(); i++) {
            final char c = eid.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    public void clearCache() {
        // Only memory is reset; the next getter reloads from storage, and for the EID it runs the
        // migration checks again.
        synchronized (lock) {
            cachedAdnDid = null;
            cachedAndroidId = null;
            cachedSerial = null;
            cachedEid = null;
        }
    }

    /**
     * The key depends only on the package name, so stored values stay readable across runs of the
     * same app.
     */
    private String eidKey() {
        if (appContext == null) {
            return null;
        }
        return OAIDCrypto.deriveKey(appContext.getPackageName());
    }

    /**
     * Returns 0 when the marker is absent and -1 when there is no context or the read throws;
     * readStoredEid treats -1 like any unknown format and erases the stored EID.
     */
    private int readEidFormat() {
        if (appContext == null) {
            return -1;
        }
        try {
            return appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .getInt(KEY_EID_FORMAT, 0);
        } catch (Throwable e) {
            return -1;
        }
    }

    private String readString(String key) {
        if (appContext == null) {
            return "";
        }
        try {
            final String value = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .getString(key, "");
            return value != null ? value : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * true only means apply() queued the edit; a later disk-write failure is not reported here.
     */
    private boolean writeString(String key, String value) {
        if (appContext == null) {
            return false;
        }
        try {
            appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, value)
                    .apply();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private String readStoredEid() {
        final String raw = readString(KEY_EID);
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        final int format = readEidFormat();
        if (format == EID_FORMAT_V1) {
            final String decrypted = OAIDCrypto.decrypt(raw, eidKey());
            if (isValidEid(decrypted)) {
                return decrypted;
            }
            clearStoredEid();
            return "";
        }
        // Any format other than 0 or 1 is not understood, so the value and marker are erased.
        if (format != 0) {
            clearStoredEid();
            return "";
        }

        // Unmarked entry: it is first tried as ciphertext, and on success the same ciphertext is
        // kept with the v1 marker added.
        final String decrypted = OAIDCrypto.decrypt(raw, eidKey());
        if (isValidEid(decrypted)) {
            writeCiphertextV1(raw);
            return decrypted;
        }
        // Otherwise it may be an old plaintext EID, which is encrypted and stored as v1; the
        // plaintext is returned even if that write fails.
        if (isValidEid(raw)) {
            writeEncryptedEid(raw);
            return raw;
        }
        clearStoredEid();
        return "";
    }

    private String readLegacyEid() {
        if (appContext == null) {
            return "";
        }
        try {
            String value = appContext.getSharedPreferences(LEGACY_EID_SP_NAME, Context.MODE_PRIVATE)
                    .getString(LEGACY_EID_KEY, "");
            return value != null ? value : "";
        } catch (Throwable e) {
            return "";
        }
    }

    private boolean writeEncryptedEid(String eid) {
        final String encrypted = OAIDCrypto.encrypt(eid, eidKey());
        if (encrypted == null) {
            return false;
        }
        return writeCiphertextV1(encrypted);
    }

    /**
     * commit() reports whether the value and its v1 marker, saved in one edit, reached disk, which
     * callers use to decide whether to update the cache and drop the legacy file.
     */
    private boolean writeCiphertextV1(String encrypted) {
        if (appContext == null) {
            return false;
        }
        try {
            return appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_EID, encrypted)
                    .putInt(KEY_EID_FORMAT, EID_FORMAT_V1)
                    .commit();
        } catch (Throwable e) {
            return false;
        }
    }

    private void clearStoredEid() {
        if (appContext == null) {
            return;
        }
        try {
            appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_EID)
                    .remove(KEY_EID_FORMAT)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /**
     * Deletes the whole legacy preferences file, not just its key; errors are ignored.
     */
    private void dropLegacyEidStore() {
        if (appContext == null) {
            return;
        }
        try {
            appContext.deleteSharedPreferences(LEGACY_EID_SP_NAME);
        } catch (Throwable ignored) {}
    }
}
