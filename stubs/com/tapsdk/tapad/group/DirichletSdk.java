// Stand-in for the rewarded-ad SDK's entry point (the ad SDK can't be had here). init keeps what it
// was given; whoever plays the SDK's side answers through the kept listener.
package com.tapsdk.tapad.group;

import android.content.Context;
import android.util.Log;

public class DirichletSdk {
    public static Context context;
    public static DirichletAdConfig config;
    public static InitListener listener;
    public static int inits;

    public interface InitListener {
        void onInitSuccess();
        void onInitFail(int code, String message);
    }

    public static void init(Context context, DirichletAdConfig config, InitListener listener) {
        DirichletSdk.context = context;
        DirichletSdk.config = config;
        DirichletSdk.listener = listener;
        inits++;
        Log.i("DirichletSdk", "init " + config.mediaId);
    }
}
