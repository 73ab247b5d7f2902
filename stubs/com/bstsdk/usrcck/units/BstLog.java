// Stand-in for the channel SDK's log switch (the SDK can't be had here).
package com.bstsdk.usrcck.units;

public class BstLog {
    public static boolean enabled;

    public static void enable() {
        enabled = true;
    }
}
