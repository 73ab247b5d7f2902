/*
 * Image view for ad creatives that loads a picture from a URL or a local file and shows still
 * images, GIFs and, on API 28+, animated drawables, with optional rounded corners, border and
 * blur. Loading runs on TaskExecutor tasks, which call back through the static helpers. Those
 * helpers post every result and failure to the main thread through mainHandler, and sourceUrl
 * records the latest request so results can be matched against it. onDraw either steps a Movie
 * frame by frame or leaves drawing to ImageView, then paints the border on top.
 */
package com.norvabex.sspsdk.component.imageview2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvabex.sspsdk.internal.BitmapDecoder;
import com.norvabex.sspsdk.internal.BlurUtils;
import com.norvabex.sspsdk.internal.DisplayUtils;
import com.norvabex.sspsdk.internal.HashUtils;
import com.norvabex.sspsdk.internal.ImageLoadListener;
import com.norvabex.sspsdk.internal.ImageLoader;
import com.norvabex.sspsdk.internal.ImageViewCallback;
import com.norvabex.sspsdk.internal.LoadListener;
import com.norvabex.sspsdk.internal.MemoryCache;
import com.norvabex.sspsdk.internal.SspLog;
import com.norvabex.sspsdk.internal.StringUtils;
import com.norvabex.sspsdk.internal.TaskExecutor;

import java.io.File;
import java.nio.ByteBuffer;

public class QYImageView2 extends AppCompatImageView {
    /**
     * Every result is posted through this handler, so drawable, movie and listener changes happen
     * on the main thread even when decoding ran on a worker.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RectF bounds = new RectF();
    private final RectF clipRect = new RectF();
    private final Path clipPath = new Path();
    /**
     * True while the outline provider rounds the corners; onDraw then skips its own path clip.
     */
    private boolean clipToOutline = false;
    float cornerRadius = 0.0f;
    private int strokeWidth = 0;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean blurEnabled = false;
    /**
     * Fixed radius: on API 31+ it is treated as dp for a RenderEffect, and below that as a raw
     * radius clamped to 25 for the bitmap blur.
     */
    private final int blurRadius = 60;
    String sourceUrl;
    /**
     * The current GIF and its playback clock. animStart 0 means the next drawn frame restarts
     * timing.
     */
    Movie movie;
    long animStart = 0L;
    int animDuration = 0;
    private final Matrix drawMatrix = new Matrix();
    private RoundOutlineProvider outlineProvider;
    ImageLoadListener loadListener;
    /**
     * Width divided by height of the last bitmap shown, 0 until one is shown; for example,
     * 1200x600 gives 2.0.
     */
    float aspectRatio = 0.0f;

    public QYImageView2(Context context) {
        super(context);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.TRANSPARENT);
        // CENTER_CROP is applied only when no scale type has been set yet. The same setup repeats
        // in every constructor.
        if (getScaleType() == null) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public QYImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.TRANSPARENT);
        if (getScaleType() == null) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public QYImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.TRANSPARENT);
        if (getScaleType() == null) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Package-level hooks through which the loader tasks reach the view's fields and its private
     * showBitmap.
     */
    static void resetAnimStart(QYImageView2 view) {
        view.animStart = 0L;
    }

    static LoadListener getLoadListener(QYImageView2 view) {
        return view.loadListener;
    }

    static void deliverBitmap(QYImageView2 view, Bitmap bitmap) {
        view.showBitmap(bitmap);
    }

    /**
     * Stops any running animation when the view leaves the window.
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        resetState();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rounded clipping depends on the view size, so it is rebuilt on every resize.
        updateClip(w, h);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The path clip is used only when rounding is wanted, the outline is not already doing it,
        // and a path has been built.
        boolean canvasClipped = cornerRadius > 0 && !clipToOutline && !clipPath.isEmpty();
        int canvasSaved = -1;
        if (canvasClipped) {
            canvasSaved = canvas.save();
            canvas.clipPath(clipPath);
        }
        Movie localMovie = movie;
        if (localMovie != null) {
            long now = SystemClock.uptimeMillis();
            // The first frame after a reset starts the clock, so playback begins at the first
            // frame of the movie.
            if (animStart == 0L) animStart = now;
            long elapsed = now - animStart;
            // Wraps the elapsed time to loop the animation; for example, a 1000 ms movie at 2350
            // ms elapsed shows time 350.
            localMovie.setTime((int) (elapsed % animDuration));
            int vw = getWidth(), vh = getHeight();
            int mw = localMovie.width(), mh = localMovie.height();
            // If either size is unknown, the movie is drawn unscaled at the top-left.
            if (mw > 0 && mh > 0 && vw > 0 && vh > 0) {
                ImageView.ScaleType scaleType = getScaleType();
                if (scaleType == null) scaleType = ImageView.ScaleType.CENTER_CROP;
                drawMatrix.reset();
                if (vw > 0 && vh > 0 && mw > 0 && mh > 0) {
                    // Movie has no scaling of its own, so the ImageView scale types are copied
                    // into drawMatrix; FIT_XY stretches each axis independently.
                    if (scaleType == ImageView.ScaleType.FIT_XY) {
                        drawMatrix.setScale(vw / (float) mw, vh / (float) mh);
                    } else {
                        float scale;
                        switch (scaleType) {
                            case FIT_CENTER:
                            case CENTER_INSIDE:
                            case FIT_START:
                            case FIT_END:
                                // The fit types use the smaller ratio so the whole frame fits;
                                // every other type uses the larger ratio so the view is covered.
                                // For example, a 300x200 view and a 100x100 movie give fit scale 2
                                // and crop scale 3.
                                scale = Math.min(vw / (float) mw, vh / (float) mh);
                                break;
                            default:
                                scale = Math.max(vw / (float) mw, vh / (float) mh);
                                break;
                        }
                        // dx and dy are the space left over after scaling. With crop scale 3 in
                        // 300x200 they are 0 and -100, and centring halves them to 0 and -50.
                        float dx = vw - mw * scale;
                        float dy = vh - mh * scale;
                        drawMatrix.setScale(scale, scale);
                        if (scaleType == ImageView.ScaleType.FIT_START) {
                            dx = 0;
                            dy = 0;
                        } else if (scaleType == ImageView.ScaleType.CENTER) {
                            drawMatrix.reset();
                            dx = (vw - mw) * 0.5f;
                            dy = (vh - mh) * 0.5f;
                        } else if (scaleType != ImageView.ScaleType.FIT_END) {
                            // FIT_END keeps the full offset; the rest are centred.
                            dx = dx * 0.5f;
                            dy = dy * 0.5f;
                        }
                        drawMatrix.postTranslate(dx, dy);
                    }
                }
                // Saving and restoring keeps the matrix from affecting the border drawn
                // afterwards.
                int movieSaved = canvas.save();
                canvas.concat(drawMatrix);
                localMovie.draw(canvas, 0f, 0f);
                canvas.restoreToCount(movieSaved);
                // Asks for another frame, which keeps the GIF animating for as long as movie is
                // set.
                postInvalidateOnAnimation();
            } else {
                localMovie.draw(canvas, 0f, 0f);
                postInvalidateOnAnimation();
            }
        } else {
            super.onDraw(canvas);
        }
        // Restored before the border is drawn, so the stroke is not cut by the corner clip.
        if (canvasSaved != -1) {
            canvas.restoreToCount(canvasSaved);
        }
        int sw = strokeWidth;
        if (sw > 0) {
            // Insetting by half the stroke keeps the whole line inside the view, and shrinking the
            // radius by the same amount keeps it concentric. For example, a 4 px stroke with
            // radius 10 gives inset 2 and radius 8.
            float inset = sw / 2f;
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            bounds.set(inset, inset, w - inset, h - inset);
            float effectiveRadius = Math.max(0f, cornerRadius - inset);
            if (effectiveRadius <= 0f) {
                canvas.drawRect(bounds, strokePaint);
            } else {
                canvas.drawRoundRect(bounds, effectiveRadius, effectiveRadius, strokePaint);
            }
        }
    }

    public final void setLoadListener(ImageLoadListener listener) {
        this.loadListener = listener;
    }

    public final float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * On API 31+ the blur is a RenderEffect on the whole view and takes effect at once. On older
     * versions only bitmaps shown after this call are blurred, in showBitmap.
     */
    public final void enableBlur() {
        this.blurEnabled = true;
        applyBlur();
        invalidate();
    }

    /**
     * Sets a fixed 10 dp corner radius and a 0 dp transparent stroke, then rebuilds clipping for
     * the current size.
     */
    public final void refreshBorder() {
        this.cornerRadius = DisplayUtils.dpToPx(getContext(), 10);
        this.strokeWidth = DisplayUtils.dpToPx(getContext(), 0);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.TRANSPARENT);
        updateClip(getWidth(), getHeight());
        invalidate();
    }

    /**
     * resetState stops the previous animation before the new request starts; an empty url fails at
     * once with code 0.
     */
    public final void loadUrl(String url) {
        this.sourceUrl = url;
        resetState();
        if (StringUtils.isEmpty(url)) {
            notifyFailure(0);
            return;
        }
        // Fast path: bitmap already in the shared memory cache.
        try {
            String cacheKey = HashUtils.hash(url);
            MemoryCache memoryCache = MemoryCache.getInstance(getContext());
            Bitmap cached = memoryCache.cache.get(cacheKey);
            if (cached != null) {
                showBitmap(cached);
                return;
            }
        } catch (Throwable ignored) {
        }
        Context ctx = getContext();
        // Creates the shared loader once, with double-checked locking, on the application context.
        if (ImageLoader.instance == null) {
            synchronized (ImageLoader.class) {
                if (ImageLoader.instance == null) {
                    ImageLoader.instance = new ImageLoader(ctx.getApplicationContext());
                }
            }
        }
        ImageLoader loader = ImageLoader.instance;
        ImageViewCallback target = new ImageViewCallback(this, url);
        final long startMs = SystemClock.uptimeMillis();
        final String cacheKey = HashUtils.hash(url);
        // A second lookup in the loader's own memory cache. A hit is shown only while url still
        // equals sourceUrl; a miss is decoded on a background task.
        Bitmap hit = loader.memoryCache.cache.get(cacheKey);
        if (hit != null) {
            if (url.equals(this.sourceUrl)) showBitmap(hit);
        } else {
            // Not cached: load on a background task.
            TaskExecutor.instance.execute(new ImageLoadTask(loader, cacheKey, target, url, startMs));
        }
    }

    public final void loadFile(String path) {
        File f = new File(path == null ? "" : path);
        // The key includes the modification time and the length, so a file overwritten at the same
        // path gets a new sourceUrl. For example, /a.png with mtime 5 and length 100 gives
        // file:/a.png:5:100.
        this.sourceUrl = "file:" + path + ":" + f.lastModified() + ":" + f.length();
        resetState();
        // Missing, non-regular or empty files fail at once without starting a task.
        if (StringUtils.isEmpty(path) || !f.exists() || !f.isFile() || f.length() <= 0) {
            notifyFailure(0);
            return;
        }
        TaskExecutor.instance.execute(new FileLoadTask(this, sourceUrl, f, path));
    }

    /**
     * Failures are reported on the main thread, and only when a listener is set.
     */
    private void notifyFailure(int code) {
        if (loadListener != null) {
            mainHandler.post(new FailureTask(this, code));
        }
    }

    /**
     * May run on a worker, so only the blur and aspectRatio are computed here, and display goes
     * through BitmapReadyTask. The reset is posted first, so the main thread stops the old
     * animation before the new bitmap arrives.
     */
    private void showBitmap(Bitmap bm) {
        // Workers call this too, so the reset waits for the main thread, where onDraw reads it.
        mainHandler.post(this::resetState);
        Bitmap toShow = bm;
        // Below API 31 there is no RenderEffect, so the pixels themselves are blurred; with
        // blurRadius 60 the radius used is 25.
        if (blurEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            float radius = Math.max(1f, blurRadius);
            // Clamp the blur radius to at most 25.
            float clamped = Math.min(25f, radius);
            toShow = BlurUtils.blur(getContext(), bm, clamped);
        }
        // Taken from the bitmap actually shown, after any blur.
        aspectRatio = toShow.getWidth() / (float) toShow.getHeight();
        mainHandler.post(new BitmapReadyTask(this, toShow));
    }

    /**
     * Clears GIF playback state and stops an AnimatedImageDrawable if one is displayed. It runs on
     * detach, before each load and, through a post, before each bitmap is shown.
     */
    final void resetState() {
        movie = null;
        animStart = 0L;
        animDuration = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Drawable d = getDrawable();
            if (d instanceof AnimatedImageDrawable) {
                try {
                    ((AnimatedImageDrawable) d).stop();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Works only on API 31+: applies a view-level blur of blurRadius dp converted by
     * DisplayUtils.dpToPx, or removes the blur when it is disabled.
     */
    final void applyBlur() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        if (!blurEnabled || blurRadius <= 0) {
            setRenderEffect(null);
            return;
        }
        float radius = DisplayUtils.dpToPx(getContext(), blurRadius);
        // A result of zero pixels removes the effect instead of creating a zero-radius blur.
        if (radius <= 0f) {
            setRenderEffect(null);
        } else {
            setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
        }
    }

    /**
     * Decodes fetched bytes off the main thread, trying three decoders in turn: ImageDecoder on
     * API 28+, which handles animated and still images, then Movie when the GIF signature matches,
     * then a plain bitmap decode. Success is posted to the main thread, and every failure is
     * reported with code 0.
     */
    static void decodeBytes(QYImageView2 view, byte[] data, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ImageDecoder.Source src = ImageDecoder.createSource(ByteBuffer.wrap(data));
                Drawable d = ImageDecoder.decodeDrawable(src);
                view.mainHandler.post(new DrawableReadyTask(view, d));
                return;
            } catch (Throwable e) {
                // A failure in ImageDecoder falls through to the older decoders instead of ending
                // the load.
                SspLog.error("ssp_ImageView2", "decode animated drawable failed, fallback to Movie", e);
            }
        }
        // GIF via Movie
        boolean isGif = data != null && data.length >= 6
                && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8'
                && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
        // isGif checks the six-byte GIF87a or GIF89a header defined by the GIF format.
        if (isGif) {
            Movie decoded;
            try {
                decoded = Movie.decodeByteArray(data, 0, data.length);
            } catch (Throwable e) {
                SspLog.error("ssp_ImageView2", "Movie.decodeByteArray failed", e);
                view.notifyFailure(0);
                return;
            }
            // A null result from Movie means the data could not be decoded and is treated as a
            // failure.
            if (decoded == null) {
                view.notifyFailure(0);
                return;
            }
            view.mainHandler.post(new MovieReadyTask(decoded, view, url));
            return;
        }
        // Static bitmap
        Bitmap bm;
        try {
            bm = BitmapDecoder.decode(data, null, 0, 0);
        } catch (Throwable e) {
            SspLog.error("ssp_ImageView2", "decode bitmap failed: " + url, e);
            view.notifyFailure(0);
            return;
        }
        if (bm == null) {
            view.notifyFailure(0);
        } else {
            view.showBitmap(bm);
        }
    }

    /**
     * Lets a task that already holds a decoded Movie hand it to the main thread.
     */
    static void showMovie(Movie m, QYImageView2 view, String url) {
        view.mainHandler.post(new MovieReadyTask(m, view, url));
    }

    static void reportFailure(QYImageView2 view, int errCode) {
        view.notifyFailure(errCode);
    }

    /**
     * Chooses how the corners are rounded. With a positive size and radius, the outline provider
     * clips and clipPath stays empty; otherwise outline clipping is switched off.
     */
    private void updateClip(int w, int h) {
        clipPath.reset();
        // A zero-sized view turns all clipping off until onSizeChanged supplies a real size.
        if (w <= 0 || h <= 0) {
            setClipToOutline(false);
            clipToOutline = false;
            return;
        }
        if (cornerRadius > 0) {
            clipToOutline = true;
            // The provider is created once and reused; invalidateOutline makes it read the current
            // size and radius again.
            if (outlineProvider == null) {
                outlineProvider = new RoundOutlineProvider(this);
                setOutlineProvider(outlineProvider);
            }
            setClipToOutline(true);
            invalidateOutline();
        } else {
            setClipToOutline(false);
            clipToOutline = false;
            if (cornerRadius > 0) {
                clipRect.set(0, 0, w, h);
                clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
            }
        }
    }
}
