package com.naver.kaleido;

/**
 * A callback that receives the result of an asynchronous call.
 *
 * <p>It is run on a thread of the library, not on the caller's thread.</p>
 *
 * @param <T> Type of the result
 */
public interface BasicHandler<T> {

    /**
     * Called with the result once the call is done.
     *
     * @param result the result of the call
     */
    void handle(T result);
}
