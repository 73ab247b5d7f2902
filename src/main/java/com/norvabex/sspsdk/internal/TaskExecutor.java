/*
 * One eagerly created pool of three daemon threads named ssp-task. Its queue has no bound, and
 * daemon threads never keep the process alive.
 */
package com.norvabex.sspsdk.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's background threads for loading and decoding. */
public final class TaskExecutor {
    public static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ssp-task");
        t.setDaemon(true);
        return t;
    });

    private TaskExecutor() {}

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
