/*
 * Each fetch is one blocking GET with 15-second connect and read timeouts that reads the whole
 * body into memory. memoryCache is the process-wide MemoryCache, so every ImageLoader shares one
 * cache.
 */
package com.norvabex.sspsdk.internal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches image bytes over HTTP; decoded bitmaps go to the shared memory cache. */
public final class ImageLoader {
    public static volatile ImageLoader instance;

    public final MemoryCache memoryCache;

    public ImageLoader(Context context) {
        memoryCache = MemoryCache.getInstance(context);
    }

    public byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 throws an IOException naming the code and URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies 8 KB at a time until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on every path, including the non-200 throw.
            conn.disconnect();
        }
    }
}
