// Stand-in for the ad runtime's telemetry (it can't be had here): each fact is logged, and the
// last one is kept.
package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

import java.util.HashMap;

public class CoreMediationTelemetryBridge {
    public static volatile int lastFact;
    public static volatile HashMap<String, Object> lastParams;

    public static void reportFact(int fact, HashMap<String, Object> params) {
        Log.i("CoreMediationTelemetry", "fact " + fact + " " + params);
        lastParams = params;
        lastFact = fact;
    }
}
