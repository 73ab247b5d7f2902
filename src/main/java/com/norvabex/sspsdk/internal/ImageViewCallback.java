/*
 * Pairs a URL with a weak reference to its QYImageView2; getView returns null once the view has
 * been collected, and callers must handle that.
 */
package com.norvabex.sspsdk.internal;

import com.norvabex.sspsdk.component.imageview2.QYImageView2;

import java.lang.ref.WeakReference;

/** The view a load is for, held weakly so a pending load does not keep it alive, and its URL. */
public final class ImageViewCallback {
    private final WeakReference<QYImageView2> view;
    public final String url;

    public ImageViewCallback(QYImageView2 view, String url) {
        this.view = new WeakReference<>(view);
        this.url = url;
    }

    public QYImageView2 getView() {
        return view.get();
    }
}
