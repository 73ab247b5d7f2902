/*
 * Provides a random per-install UUID and a first-install timestamp, both persisted in one private
 * preferences file and cached in memory after the first read. getFinstallId creates and stores the
 * ID on first use, keeping any timestamp already stored or else recording the current time.
 * getFirstInstallTime calls it when no time is stored, so that both values get written together.
 * Both methods share one lock with double-checked volatile caches, and clearCache only forces a
 * reread.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * FInstallId 管理器（单例 + 内存缓存 + SP 持久化）。
 * 首次读取后进入内存，fInstall 时间锁定。
 */
public class FinstallIdManager {

    private static final String TAG = "FinstallIdManager";

    private static final String PREFS_NAME = "tapad_device_info";
    private static final String KEY_FIRST_INSTALL_ID = "fInstallId";
    private static final String KEY_FIRST_INSTALL_TIME = "fInstall";

    private static volatile FinstallIdManager instance;

    private final Context appContext;
    private final Object lock = new Object();

    private volatile String cachedFinstallId;
    private volatile Long cachedFinstallTime;

    private FinstallIdManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static FinstallIdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FinstallIdManager.class) {
                if (instance == null) {
                    instance = new FinstallIdManager(context);
                }
            }
        }
        return instance;
    }

    public String getFinstallId() {
        if (cachedFinstallId != null) {
            return cachedFinstallId;
        }
        synchronized (lock) {
            if (cachedFinstallId == null) {
                if (appContext == null) {
                    // Without a context, as on any error below, a fresh UUID is returned and not
                    // cached, so each such call gives a different ID.
                    return UUID.randomUUID().toString();
                }
                try {
                    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    String id = prefs.getString(KEY_FIRST_INSTALL_ID, null);
                    if (TextUtils.isEmpty(id)) {
                        id = UUID.randomUUID().toString();
                        // A stored timestamp is kept when the ID has to be regenerated; 0 means
                        // none was stored.
                        long timestamp = prefs.getLong(KEY_FIRST_INSTALL_TIME, 0L);
                        if (timestamp == 0L) {
                            timestamp = System.currentTimeMillis();
                        }
                        // apply() updates the in-memory preferences at once, so
                        // getFirstInstallTime can read these values before the disk write
                        // finishes.
                        prefs.edit()
                                .putString(KEY_FIRST_INSTALL_ID, id)
                                .putLong(KEY_FIRST_INSTALL_TIME, timestamp)
                                .apply();
                        cachedFinstallTime = timestamp;
                    }
                    cachedFinstallId = id;
                    return id;
                } catch (Throwable e) {
                    return UUID.randomUUID().toString();
                }
            }
            return cachedFinstallId;
        }
    }

    public long getFirstInstallTime() {
        if (cachedFinstallTime != null) {
            return cachedFinstallTime;
        }
        synchronized (lock) {
            if (cachedFinstallTime == null) {
                if (appContext == null) {
                    return 0L;
                }
                try {
                    SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    long timestamp = prefs.getLong(KEY_FIRST_INSTALL_TIME, 0L);
                    if (timestamp == 0L) {
                        // This is a reentrant call on the same lock. It stores an ID and timestamp
                        // if the ID is missing, then the time is read again, with the current time
                        // only as the fallback default.
                        getFinstallId();
                        timestamp = prefs.getLong(KEY_FIRST_INSTALL_TIME, System.currentTimeMillis());
                    }
                    cachedFinstallTime = timestamp;
                } catch (Throwable e) {
                    // Errors return 0 without caching, so the next call retries.
                    return 0L;
                }
            }
            return cachedFinstallTime;
        }
    }

    /**
     * 清除内存级缓存（SP 里的 FInstallId、fInstall 持久数据不受影响）。
     */
    public void clearCache() {
        synchronized (lock) {
            cachedFinstallId = null;
            cachedFinstallTime = null;
        }
    }
}
