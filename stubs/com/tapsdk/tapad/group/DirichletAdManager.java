// Stand-in for the rewarded-ad SDK's manager (the ad SDK can't be had here): it keeps the last ad
// object it created and how many it made.
package com.tapsdk.tapad.group;

import android.app.Activity;

public class DirichletAdManager {
    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    public DirichletAdNative adNative;
    public int created;

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    public DirichletAdNative createAdNative(Activity activity) {
        created++;
        adNative = new DirichletAdNative();
        return adNative;
    }
}
