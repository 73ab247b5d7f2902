/*
 * Carries a failure code to the view's load listener, read when run executes; every shown caller
 * passes 0, and a view with no listener drops it.
 */
package com.norvabex.sspsdk.component.imageview2;

import com.norvabex.sspsdk.internal.LoadListener;

/** Tells the view's listener, on the main thread, that a load failed. */
final class FailureTask implements Runnable {
    private final QYImageView2 view;
    private final int code;

    FailureTask(QYImageView2 view, int code) {
        this.view = view;
        this.code = code;
    }

    @Override
    public void run() {
        LoadListener listener = QYImageView2.getLoadListener(view);
        if (listener != null) listener.failure(code);
    }
}
