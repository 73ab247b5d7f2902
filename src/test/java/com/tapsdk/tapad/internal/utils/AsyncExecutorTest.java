/*
 * Tests how AsyncExecutor.executeIO hands task outcomes to callbacks. Results and thrown
 * exceptions arrive on the main thread, a null task or a full pool is reported through onError,
 * and an Error thrown by a task goes to telemetry instead. CoreMediationTelemetryBridge keeps the
 * last reported fact and its params in statics. setUp clears them so each test sees only its own
 * report.
 */
package com.tapsdk.tapad.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cocos.game.TestSupport;
import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncExecutorTest {
    /** Records each outcome with whether it arrived on the main thread. */
    static class Recorder<T> implements AsyncExecutor.ResultCallback<T> {
        final List<Object> outcomes = new ArrayList<>();
        boolean allOnMain = true;

        @Override public synchronized void onSuccess(T result) { add(result); }
        @Override public synchronized void onError(Exception e) { add(e); }

        private void add(Object o) {
            allOnMain &= Looper.myLooper() == Looper.getMainLooper();
            outcomes.add(o);
        }

        synchronized int size() { return outcomes.size(); }
        synchronized Object last() { return outcomes.get(outcomes.size() - 1); }
    }

    @Before
    public void setUp() {
        // Without this, params left by an earlier test would satisfy the lastParams wait in the
        // Error test at once.
        TestSupport.clearStatics(CoreMediationTelemetryBridge.class, null);
    }

    @Test
    public void resultOrThrownExceptionReachesTheCallbackOnTheMainThread() throws Exception {
        IOException failure = new IOException("disk");
        Recorder<String> ok = new Recorder<>();
        Recorder<String> failed = new Recorder<>();

        AsyncExecutor.executeIO(() -> "done", ok);
        AsyncExecutor.executeIO(() -> { throw failure; }, failed);
        TestSupport.await(() -> ok.size() == 1 && failed.size() == 1);

        assertEquals("done", ok.last());
        assertSame(failure, failed.last());
        assertTrue(ok.allOnMain && failed.allOnMain);
    }

    @Test
    public void nullTaskGivesOnError() {
        Recorder<Object> cb = new Recorder<>();
        AsyncExecutor.executeIO(null, cb);
        // There is no await or idle here, so the error must already be recorded when executeIO
        // returns; otherwise last() would fail on an empty list.
        assertTrue(cb.last() instanceof IllegalArgumentException);
    }

    @Test
    public void saturatedExecutorGivesOnErrorAndReportsTheSubmittingThread() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Recorder<Boolean> cb = new Recorder<>();
        int accepted = 0;
        try {
            // Each task blocks for up to 10 s on release, so the pool fills until a submission is
            // refused and reported through onError. The limit of 300 bounds the loop in case that
            // never happens.
            while (cb.size() == 0 && accepted < 300) {
                AsyncExecutor.executeIO(() -> release.await(10, TimeUnit.SECONDS), cb);
                accepted++;
            }
        } finally {
            // The finally block frees the blocked tasks even if a submission throws.
            release.countDown();
        }

        assertTrue(cb.last() instanceof RejectedExecutionException);
        // Fact 62 carries the name of the thread that submitted the task, here the test thread,
        // not a pool thread.
        assertEquals(62, CoreMediationTelemetryBridge.lastFact);
        assertEquals(Thread.currentThread().getName(), CoreMediationTelemetryBridge.lastParams.get("thread_name"));
        // accepted also counts the refused call, so it equals the number of outcomes expected. For
        // example, 40 tasks taken plus 1 refused gives 41: 40 successes after release plus the
        // error already recorded.
        int submitted = accepted;
        TestSupport.await(() -> cb.size() == submitted); // the pool drains before the next test
    }

    @Test
    public void errorEscapesToThePoolThreadsUncaughtHandler() throws Exception {
        // An Error does not reach the callback the way the IOException above does. It is expected
        // to reach telemetry from the TapAd-IO pool thread, together with its message.
        AsyncExecutor.executeIO(() -> { throw new Error("boom"); }, new Recorder<>());
        TestSupport.await(() -> CoreMediationTelemetryBridge.lastParams != null);

        assertEquals(62, CoreMediationTelemetryBridge.lastFact);
        assertEquals("TapAd-IO", CoreMediationTelemetryBridge.lastParams.get("thread_name"));
        assertEquals("boom", CoreMediationTelemetryBridge.lastParams.get("error_msg"));
    }
}
