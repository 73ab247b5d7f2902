/*
 * A separable box blur: blur runs blurLines over each row into a scratch array, then over each
 * column back into the pixel array, and copies the result into a new ARGB_8888 bitmap. blurLines
 * keeps running per-channel sums over a sliding window, so a pass costs the same for any radius.
 */
package com.norvabex.sspsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;

/** Blurs a bitmap's pixels, for Android versions without RenderEffect (below API 31). */
public final class BlurUtils {
    private BlurUtils() {}

    /** A box blur, across then down, with edge pixels repeated; a new bitmap, the source is kept. */
    public static Bitmap blur(Context context, Bitmap source, float radius) {
        // The radius is rounded to whole pixels; below 1 after rounding, or for an empty bitmap,
        // the source itself is returned, not a copy.
        int r = Math.round(radius);
        int w = source.getWidth(), h = source.getHeight();
        if (r < 1 || w == 0 || h == 0) {
            return source;
        }
        int[] pixels = new int[w * h];
        int[] across = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, across, w, h, r, 1, w);
        // The same routine with roles swapped: lines are columns of length h, with w between
        // pixels and 1 between lines.
        blurLines(across, pixels, h, w, r, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each pixel with r neighbours on each side along lines of len pixels. */
    private static void blurLines(int[] in, int[] out, int len, int lines, int r, int step, int lineStride) {
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStride;
            long a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                // Edge pixels repeat: with r = 2 the first window sums pixels 0, 0, 0, 1, 2.
                int p = in[base + clamp(i, len) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Integer division truncates: with r = 1, reds 30, 60, 90 give 60, and 10, 10, 11
                // give 10.
                out[base + i * step] = (int) (a / window) << 24 | (int) (red / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                // After writing pixel i the window slides, adding pixel i+r+1 and removing pixel
                // i-r, both clamped to the line.
                int add = in[base + clamp(i + r + 1, len) * step];
                int drop = in[base + clamp(i - r, len) * step];
                a += (add >>> 24) - (drop >>> 24);
                red += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : i >= len ? len - 1 : i;
    }
}
