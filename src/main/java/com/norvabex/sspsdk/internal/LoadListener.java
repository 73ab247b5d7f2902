/*
 * The image tasks call success or failure(code) on the view's listener, skipping when none is set.
 */
package com.norvabex.sspsdk.internal;

/** Told once a load ends: success, or failure with an error code. */
public interface LoadListener {
    void success();

    void failure(int code);
}
