package com.naver.kaleido;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Holds a result that is already known, such as a failure found before any request is sent.
 */
class SimpleFutureCall<T> {

    private final T value;

    SimpleFutureCall(T value) {
        this.value = value;
    }

    /**
     * Returns a completed future of the value. The handler, if any, is run on
     * FixedExecutorService, not on the caller's thread.
     */
    Future<T> getFuture(BasicHandler<T> handler) {
        if (handler != null) {
            doHandler(handler, value);
        }
        return CompletableFuture.completedFuture(value);
    }

    static <T> void doHandler(final BasicHandler<T> handler, final T value) {
        FixedExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                handler.handle(value);
            }
        });
    }
}
