/*
 * Runs fire-control solve jobs on one lazily built, fixed-size pool of daemon threads and keeps
 * running totals of submitted jobs and worker time. pool() builds the executor under the class
 * lock on first use or after shutdown. submit wraps each job so its time is recorded even if it
 * throws. shutdown clears the pool, so the next submit builds a new one sized from the current
 * config.
 */
package com.lanvizo.firecontrol.ballistics;

import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.FireControl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Shared worker pool for fire-control solves, with counters for submitted jobs and total worker
 * time.
 */
public final class SolverPool {

    /**
     * Null until the first submit and again after shutdown; only read or replaced inside the
     * synchronized methods.
     */
    @Nullable
    private static ThreadPoolExecutor pool;
    private static final AtomicLong JOBS = new AtomicLong();
    private static final AtomicLong WORKER_NANOS = new AtomicLong();

    private SolverPool() {
    }

    public static boolean enabled() {
        return FcConfig.ASYNC_SOLVER.get();
    }

    /** The configured worker count; 0 or below autodetects from the core count. */
    public static int threads() {
        int configured = FcConfig.SOLVER_THREADS.get();
        // Half the cores, clamped to 1..4: 12 cores give 4, 3 cores give 1, 1 core gives 0 and
        // then 1.
        return configured > 0 ? configured : Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    }

    // ---- the single pool -----------------------------------------------------------------------

    private static synchronized ExecutorService pool() {
        if (pool == null || pool.isShutdown()) {
            int n = threads();
            AtomicInteger id = new AtomicInteger();
            // Core and max sizes are equal, so extra jobs wait in the unbounded queue instead of
            // adding threads.
            pool = new ThreadPoolExecutor(n, n, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "FireControl-Solver-" + id.incrementAndGet());
                t.setDaemon(true);
                // run workers just below normal priority
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
            // Idle workers exit after 30 seconds and are started again when jobs arrive.
            pool.allowCoreThreadTimeOut(true);
            FireControl.LOGGER.info("Fire control solver running on {} worker thread(s)", n);
        }
        return pool;
    }

    /**
     * Runs a solve job on the pool, creating it if needed, and records its worker time.
     */
    public static <T> Future<T> submit(Callable<T> job) {
        // Counted at submission, not when the job runs.
        JOBS.incrementAndGet();
        return pool().submit(() -> {
            long t0 = System.nanoTime();
            try {
                return job.call();
            } finally {
                // Runs in finally, so time from a job that throws is still counted.
                WORKER_NANOS.addAndGet(System.nanoTime() - t0);
            }
        });
    }

    public static long jobs() {
        return JOBS.get();
    }

    public static long workerNanos() {
        return WORKER_NANOS.get();
    }

    public static synchronized void shutdown() {
        if (pool != null) {
            // Interrupts running workers and drops queued jobs.
            pool.shutdownNow();
            pool = null;
        }
    }
}
