/*
 * A process-wide LRU cache of decoded bitmaps, created lazily with double-checked locking on a
 * volatile field. The limit is the memory class in megabytes times 1024*1024 divided by 8, counted
 * by each bitmap's byte count, so a 256 MB class allows 33,554,432 bytes before
 * least-recently-used bitmaps are evicted.
 */
package com.norvabex.sspsdk.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** Decoded bitmaps by key, an eighth of the app's memory class, sized in bytes. */
public final class MemoryCache {
    private static volatile MemoryCache instance;

    public final LruCache<String, Bitmap> cache;

    private MemoryCache(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxBytes = am.getMemoryClass() * 1024 * 1024 / 8;
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static MemoryCache getInstance(Context context) {
        if (instance == null) {
            synchronized (MemoryCache.class) {
                if (instance == null) {
                    // Keeps the application context, so the singleton never holds the activity
                    // that first asked.
                    instance = new MemoryCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
}
