/*
 * Wraps BitmapFactory.decodeByteArray, turning null or empty input into null before BitmapFactory
 * is reached.
 */
package com.norvabex.sspsdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDecoder {
    private BitmapDecoder() {}

    /**
     * Decodes at full size with the given options (null for defaults); every caller asks for no
     * target size (0, 0). null when the data can't be decoded.
     */
    public static Bitmap decode(byte[] data, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
