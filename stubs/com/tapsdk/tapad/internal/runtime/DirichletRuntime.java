// Stand-in for the ad SDK's native runtime (the ad SDK can't be had here): the static flag and the
// instance that TapAdChannel's diagnostics read.
package com.tapsdk.tapad.internal.runtime;

public class DirichletRuntime {
    public static int a;
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }
}
