/*
 * Runs SDK work off the caller's thread through one shared cached thread pool, which starts
 * threads on demand and reuses idle ones; both methods only hand the task to that pool.
 */
package ru.cydatia.sdk;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public static void execute(Runnable action) {
        executor.execute(action);
    }
}
