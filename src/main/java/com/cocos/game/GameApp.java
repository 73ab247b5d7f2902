/*
 * Application entry that enables BstLog only when the app's debuggable flag is set, doing so
 * before BstApp's own onCreate runs.
 */
package com.cocos.game;

import android.content.pm.ApplicationInfo;

import com.bstsdk.usrcck.BstApp;
import com.bstsdk.usrcck.units.BstLog;

public class GameApp extends BstApp {
    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override public void onCreate() {
        if (isDebuggable()) BstLog.enable();
        super.onCreate();
    }
}
