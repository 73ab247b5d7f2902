/*
 * Runs background work on one shared bounded thread pool and delivers the results to the main
 * thread. executeIO wraps a Callable so that its result or exception is posted through runOnMain
 * to a ResultCallback. A full pool is reported to the callback as an error instead of being
 * thrown. Uncaught throwables on pool threads, and rejections in tryExecute, are reported to the
 * telemetry bridge.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncExecutor {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Sizes scale with the CPU count within fixed bounds: 8 cores give 4 core threads, 8 max
     * threads and a queue of 32; 2 cores give 2, 4 and 16.
     */
    private static final int IO_CORE_THREADS = Math.max(2, Math.min(CPU_COUNT / 2, 4));
    private static final int IO_MAX_THREADS = Math.max(4, Math.min(CPU_COUNT, 8));
    private static final int IO_QUEUE_CAPACITY = Math.max(16, Math.min(CPU_COUNT * 4, 32));

    private static final ThreadPoolExecutor IO_EXECUTOR = newBoundedExecutor(
            IO_CORE_THREADS,
            IO_MAX_THREADS,
            IO_QUEUE_CAPACITY,
            "TapAd-IO"
    );

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AsyncExecutor() {}

    public interface ResultCallback<T> {
        void onSuccess(T result);
        void onError(Exception e);
    }

    /**
     * 在 IO 线程上执行一次性任务。
     * @param task      IO 任务，执行异常或线程池拒绝时通过 callback.onError 回调
     * @param callback  结果主线程回调，可为 null
     */
    public static <T> void executeIO(
            Callable<T> task,
            ResultCallback<T> callback
    ) {
        if (task == null) {
            if (callback != null) {
                runOnMain(() -> callback.onError(new IllegalArgumentException("IO task is null")));
            }
            return;
        }

        // Only Exception from the task is caught; an Error goes to the thread's uncaught handler,
        // and no callback fires.
        if (!tryExecuteIO(() -> {
            try {
                final T result = task.call();
                if (callback != null) {
                    runOnMain(() -> callback.onSuccess(result));
                }
            } catch (Exception e) {
                if (callback != null) {
                    runOnMain(() -> callback.onError(e));
                }
            }
        })) {
            // tryExecute has already reported the rejection; the callback still gets an error, so
            // the caller learns the task never ran.
            if (callback != null) {
                runOnMain(() -> callback.onError(new RejectedExecutionException("TapAd IO executor is saturated")));
            }
        }
    }

    public static ThreadPoolExecutor newBoundedExecutor(
            int coreThreads,
            int maxThreads,
            int queueCapacity,
            String threadNamePrefix
    ) {
        // Threads above coreThreads start only once the queue is full, and idle ones end after 60
        // seconds. When both the queue and maxThreads are exhausted, AbortPolicy throws
        // RejectedExecutionException.
        return new ThreadPoolExecutor(
                coreThreads,
                maxThreads,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity),
                threadFactory(threadNamePrefix),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    private static void reportThreadPoolException(Throwable throwable, String threadName) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("error_msg", String.valueOf(throwable.getMessage()));
        params.put("error_stack_trace", Arrays.toString(throwable.getStackTrace()));
        params.put("thread_name", threadName == null ? "" : threadName);
        CoreMediationTelemetryBridge.reportFact(62, params);
    }

    public static void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, so a callback can fire before executeIO
        // returns; otherwise it is queued on the main Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    private static ThreadFactory threadFactory(String name) {
        return r -> {
            // Every thread of one pool gets the prefix alone as its name, with no counter.
            final Thread thread = new Thread(r, name);
            thread.setDaemon(false);
            thread.setUncaughtExceptionHandler((t, throwable) -> reportThreadPoolException(throwable, t.getName()));
            return thread;
        };
    }

    public static boolean tryExecute(
            ThreadPoolExecutor executor,
            Runnable runnable
    ) {
        if (runnable == null) {
            return false;
        }
        try {
            executor.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            reportThreadPoolException(e, Thread.currentThread().getName());
            return false;
        }
    }

    public static boolean tryExecuteIO(Runnable runnable) {
        return tryExecute(IO_EXECUTOR, runnable);
    }
}
