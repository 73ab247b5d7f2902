/*
 * Fetches the bytes through the ImageLoader, tells GIF from other formats by the first three
 * bytes, and passes the outcome to QYImageView2's static delivery methods. The view is reached
 * through ImageViewCallback's weak reference, and each delivery first checks that the view's
 * sourceUrl still equals this task's URL, so a view reused for another image gets no stale result.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.Bitmap;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.Log;

import com.norvabex.sspsdk.internal.BitmapDecoder;
import com.norvabex.sspsdk.internal.ImageLoader;
import com.norvabex.sspsdk.internal.ImageViewCallback;
import com.norvabex.sspsdk.internal.SspLog;

/**
 * Fetches a URL on a background thread. A GIF goes to the view as a Movie; anything else is
 * decoded, kept in the memory cache and handed to the view. Only a view that still shows this URL
 * hears the result.
 */
final class ImageLoadTask implements Runnable {
    private static final String TAG = "ssp_ImageView2";

    private final ImageLoader loader;
    private final String cacheKey;
    private final ImageViewCallback target;
    private final String url;
    /**
     * Must come from SystemClock.uptimeMillis for the logged difference to be elapsed time.
     */
    private final long startMs;

    ImageLoadTask(ImageLoader loader, String cacheKey, ImageViewCallback target, String url, long startMs) {
        this.loader = loader;
        this.cacheKey = cacheKey;
        this.target = target;
        this.url = url;
        this.startMs = startMs;
    }

    @Override
    public void run() {
        byte[] data;
        try {
            data = loader.fetch(url);
        } catch (Throwable e) {
            SspLog.error(TAG, "fetch failed: " + url, e);
            fail();
            return;
        }
        // GIF files begin with the ASCII bytes G, I, F; the length check keeps a short body from
        // being indexed past its end.
        if (data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            Movie movie = Movie.decodeByteArray(data, 0, data.length);
            // Looked up after decoding, so a view that moved on while the movie decoded is
            // skipped.
            QYImageView2 view = currentView();
            if (view == null) return;
            if (movie == null) {
                QYImageView2.reportFailure(view, 0);
            } else {
                QYImageView2.showMovie(movie, view, url);
            }
            return;
        }
        Bitmap bitmap = BitmapDecoder.decode(data, null, 0, 0);
        if (bitmap == null) {
            fail();
            return;
        }
        // Cached before the view check, so the bitmap is kept for the next request with this key
        // even when its view is gone.
        loader.memoryCache.cache.put(cacheKey, bitmap);
        if (SspLog.level == 0) {
            // Example: started at 1000 ms uptime and finished at 1250 logs 250 ms.
            Log.d(TAG, "loaded " + url + " in " + (SystemClock.uptimeMillis() - startMs) + " ms");
        }
        QYImageView2 view = currentView();
        if (view != null) QYImageView2.deliverBitmap(view, bitmap);
    }

    private void fail() {
        QYImageView2 view = currentView();
        if (view != null) QYImageView2.reportFailure(view, 0);
    }

    /** The view, while it is alive and still shows this URL. */
    private QYImageView2 currentView() {
        QYImageView2 view = target.getView();
        return view != null && url.equals(view.sourceUrl) ? view : null;
    }
}
