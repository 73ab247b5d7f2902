package com.tapsdk.tapad.internal;

import androidx.core.content.FileProvider;

/**
 * The ad SDK's own file provider, so that its authority does not clash with the app's.
 */
public class TapADFileProvider extends FileProvider {
}
