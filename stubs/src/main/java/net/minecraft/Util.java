// Stand-in for net.minecraft.Util: the background worker pool (daemon threads, so it never keeps the JVM alive).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {

    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)), task -> {
                Thread t = new Thread(task, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
                t.setDaemon(true);
                return t;
            });

    /** backgroundExecutor */
    public static ExecutorService m_183991_() {
        return BACKGROUND_EXECUTOR;
    }
}
