// Stand-in for the channel SDK's Application (the sign-in and billing SDK can't be had here).
package com.bstsdk.usrcck;

import android.app.Application;
import android.util.Log;

public class BstApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BstApp", "onCreate " + getClass().getName());
    }
}
