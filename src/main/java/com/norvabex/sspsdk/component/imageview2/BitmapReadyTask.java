/*
 * Sets a decoded bitmap on the view, then calls success on whichever load listener the view holds
 * when run executes; with no listener set, nothing is told.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.Bitmap;

import com.norvabex.sspsdk.internal.LoadListener;

/** Shows a decoded bitmap on the main thread and tells the listener. */
final class BitmapReadyTask implements Runnable {
    private final QYImageView2 view;
    private final Bitmap bitmap;

    BitmapReadyTask(QYImageView2 view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        view.setImageBitmap(bitmap);
        LoadListener listener = QYImageView2.getLoadListener(view);
        if (listener != null) listener.success();
    }
}
