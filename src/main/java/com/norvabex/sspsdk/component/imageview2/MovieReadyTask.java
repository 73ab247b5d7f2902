/*
 * Puts a decoded GIF onto the view: sets its movie, duration and aspect ratio, restarts animation
 * timing, redraws and reports success to the current listener.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.graphics.Movie;

import com.norvabex.sspsdk.internal.LoadListener;

/**
 * Sets a GIF movie on the main thread, while the view still shows its URL. onDraw takes the
 * duration modulo, so a movie without one plays as one second.
 */
final class MovieReadyTask implements Runnable {
    private final Movie movie;
    private final QYImageView2 view;
    private final String url;

    MovieReadyTask(Movie movie, QYImageView2 view, String url) {
        this.movie = movie;
        this.view = view;
        this.url = url;
    }

    @Override
    public void run() {
        // Checked again here, since the view may have switched images between decoding and this
        // run; a null URL never matches.
        if (url == null || !url.equals(view.sourceUrl)) return;
        int duration = movie.duration();
        view.movie = movie;
        view.animDuration = duration > 0 ? duration : 1000;
        QYImageView2.resetAnimStart(view);
        // Float division: a 400x200 movie gives 2.0.
        view.aspectRatio = movie.width() / (float) movie.height();
        // Requests a redraw so onDraw paints the new movie.
        view.invalidate();
        LoadListener listener = QYImageView2.getLoadListener(view);
        if (listener != null) listener.success();
    }
}
