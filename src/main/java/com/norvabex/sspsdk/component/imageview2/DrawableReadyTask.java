/*
 * Records the drawable's width-to-height ratio on the view, sets the drawable, starts it when it
 * can animate, then reports success to the view's current listener.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.norvabex.sspsdk.internal.LoadListener;

/** Shows a decoded drawable on the main thread, starts it when it is animated, and tells the listener. */
final class DrawableReadyTask implements Runnable {
    private final QYImageView2 view;
    private final Drawable drawable;

    DrawableReadyTask(QYImageView2 view, Drawable drawable) {
        this.view = view;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        // Float division, so a 300x200 drawable gives 1.5; a drawable with no intrinsic size
        // reports -1, which makes the ratio negative.
        view.aspectRatio = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        view.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        LoadListener listener = QYImageView2.getLoadListener(view);
        if (listener != null) listener.success();
    }
}
