/*
 * Runs queued token fetch tasks one at a time on a single daemon worker. Each task may run its
 * network fetch on a separate pooled thread, so a backstop timeout can cut the wait short. A fetch
 * that times out, throws or is interrupted becomes a failed FetchOutcome with a status rather than
 * an exception. Results are built through a private Approov instance and handed to the app's
 * callback on the worker thread, so a slow callback holds back the next queued task.
 */
package com.ralrarex.approovsdk;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the token fetch tasks one at a time on a single background worker, runs each network fetch
 * under the backstop timeout, and hands the results to the app's callbacks.
 */
class TaskExecutor {
    private EventReporter logger;
    private PlatformAccess platform;
    // Results are inner objects of Approov, so they are made through an Approov instance
    private Approov approov;
    // One worker, so fetches never run together on the shared attestation state
    private ExecutorService worker;
    // The fetches themselves, so the worker can stop waiting on one when the backstop runs out
    private ExecutorService fetcher;

    /**
     * @param logger is the event reporter
     * @param config is the config store; each fetch is handed its own backstop timeout from it
     * @param platform is the platform access, used to log callback failures
     */
    TaskExecutor(EventReporter logger, ConfigStore config, PlatformAccess platform) {
        this.logger = logger;
        this.platform = platform;
        this.approov = new Approov();
        // Daemon threads, so neither pool keeps the JVM running after the app's own threads end.
        ThreadFactory daemons = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Approov");
                thread.setDaemon(true);
                return thread;
            }
        };
        this.worker = Executors.newSingleThreadExecutor(daemons);
        // A cached pool starts a new thread whenever all are busy, so a fetch still running after
        // its backstop doesn't stop the next one from starting.
        this.fetcher = Executors.newCachedThreadPool(daemons);
    }

    /**
     * Queues a task on the worker.
     *
     * @param task is the task to run
     */
    void execute(Runnable task) {
        // A rejected task, as after an executor is shut down, is reported and dropped; it never
        // runs, so any callback it would deliver never fires.
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            logger.report(ErrorCode.DLE_FETCH_QUEUE_EXCEPTION, e.toString());
        }
    }

    /**
     * Runs a fetch on another thread and waits for it at most the backstop timeout.
     *
     * @param timeout is the backstop timeout in milliseconds
     * @param fetch is the fetch to run
     * @return the outcome of the fetch, or a failed one if it did not complete
     */
    FetchOutcome execute(long timeout, Callable<FetchOutcome> fetch) {
        // Example: with a timeout of 10000 and a fetch that takes 12 s, get gives up at 10 s, the
        // fetch thread is interrupted and POOR_NETWORK is returned; a fetch that ignores the
        // interrupt runs on, but its result is dropped.
        Future<FetchOutcome> future = fetcher.submit(fetch);
        try {
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The backstop ran out: the fetch is interrupted and the outcome is POOR_NETWORK
            future.cancel(true);
            logger.report(ErrorCode.DLE_FETCH_TIMEOUT, timeout + "ms");
            return new FetchOutcome(Approov.TokenFetchStatus.POOR_NETWORK, null);
        } catch (ExecutionException e) {
            // The fetch itself threw: INTERNAL_ERROR
            logger.report(ErrorCode.DLE_FETCH_EXCEPTION, e.getCause().toString());
            return new FetchOutcome(Approov.TokenFetchStatus.INTERNAL_ERROR, null);
        } catch (InterruptedException e) {
            // The wait was interrupted: the fetch is interrupted too, and the outcome is POOR_NETWORK
            future.cancel(true);
            logger.report(ErrorCode.DLE_FETCH_INTERRUPTED, e.toString());
            return new FetchOutcome(Approov.TokenFetchStatus.POOR_NETWORK, null);
        }
    }

    /**
     * A successful result carries the token, the config-changed flag and the measurement config,
     * which may be null.
     */
    Approov.TokenFetchResult buildResult(String token, boolean isConfigChanged, byte[] measurementConfig) {
        return approov.passTokenFetchResult(token, isConfigChanged, measurementConfig);
    }

    /**
     * A failed result carries only a status and the config-changed flag.
     */
    Approov.TokenFetchResult buildResult(Approov.TokenFetchStatus status, boolean isConfigChanged) {
        return approov.failTokenFetchResult(status, isConfigChanged);
    }

    /**
     * Hands a result to the app's callback on the calling (worker) thread. An exception thrown by
     * the callback is reported and logged, and the worker goes on.
     */
    void deliver(Approov.TokenFetchResult result, Approov.TokenFetchCallback callback) {
        // Only RuntimeException is caught; an Error from the callback propagates out of the worker
        // task.
        try {
            callback.approovCallback(result);
        } catch (RuntimeException e) {
            logger.report(ErrorCode.DLE_CALLBACK_HANDLER_EXCEPTION, e.toString());
            platform.logError("Approov callback handler threw " + e);
        }
    }
}
