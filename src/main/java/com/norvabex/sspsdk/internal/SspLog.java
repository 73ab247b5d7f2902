/*
 * level is a mutable global starting at Log.INFO; error always goes to Log.e, whatever level
 * holds.
 */
package com.norvabex.sspsdk.internal;

import android.util.Log;

/** The SDK's log; level 0 turns on its verbose measurements. */
public final class SspLog {
    public static int level = Log.INFO;

    private SspLog() {}

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
