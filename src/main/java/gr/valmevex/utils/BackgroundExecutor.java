/*
 * Lazily creates one shared pool of six threads on first call; synchronized so concurrent first
 * callers all get the same pool.
 */
package gr.valmevex.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(6);
        }

        return executor;
    }
}
