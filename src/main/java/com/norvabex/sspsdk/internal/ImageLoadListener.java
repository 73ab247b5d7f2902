package com.norvabex.sspsdk.internal;

/** The listener an image view keeps for its loads. */
public interface ImageLoadListener extends LoadListener {
}
