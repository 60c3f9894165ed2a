package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * One shared pool of daemon threads for syncs and handler callbacks. It has more than one thread,
 * so a handler that waits on a sync does not block the sync itself.
 */
final class FixedExecutorService {

    private static final int THREADS = 4;

    private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            return thread;
        }
    });

    static <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    static Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    static void execute(Runnable task) {
        executor.execute(task);
    }
}
