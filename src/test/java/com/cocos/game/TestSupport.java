/*
 * Puts process-wide state back to defaults between Robolectric tests and waits for work that
 * finishes off the test thread. reset runs clearStatics over the static fields of BstChannel,
 * TapAdChannel and DirichletSdk and over the instance fields of the BstSDKManager and
 * DirichletAdManager singletons, then empties the script list kept by CocosJavascriptJavaBridge.
 * await polls a condition while idling the main looper, so callbacks that worker threads post
 * there get delivered.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bstsdk.usrcck.BstSDKManager;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Static state outlives a test under Robolectric: each test starts from fresh channels and stand-ins. */
public final class TestSupport {
    private TestSupport() {}

    public static void reset() {
        for (Class<?> c : new Class<?>[] {BstChannel.class, TapAdChannel.class, DirichletSdk.class}) {
            clearStatics(c, null);
        }
        // The singletons sit in final statics, which clearStatics skips, so the same objects stay.
        // Passing them in zeroes their fields instead, e.g. BstSDKManager's callback becomes null
        // and loginShown 0.
        clearStatics(BstSDKManager.class, BstSDKManager.getInstance());
        clearStatics(DirichletAdManager.class, DirichletAdManager.get());
        CocosJavascriptJavaBridge.scripts.clear();
    }

    /** Sets the non-final fields (static ones, or those of the instance) to their defaults. */
    public static void clearStatics(Class<?> c, Object instance) {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            // With a null instance only static fields are touched; with an instance only its
            // instance fields are. Final fields always keep their values.
            if (Modifier.isFinal(m) || Modifier.isStatic(m) == (instance != null)) continue;
            try {
                f.setAccessible(true);
                Class<?> t = f.getType();
                // Only boolean and int get a typed zero (false, 0); every other field is set to
                // null.
                Object zero = t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : null;
                f.set(instance, zero);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for work that ends on another thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs whatever was posted to the main looper. The short sleep gives worker
            // threads time to advance before the condition is checked again, until the 10 s
            // deadline.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
