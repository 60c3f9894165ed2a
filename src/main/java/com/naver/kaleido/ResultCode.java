package com.naver.kaleido;

/**
 * A result code that tells success from failure.
 *
 * @see OnSync
 * @see OnState.Code
 */
public interface ResultCode {

    /**
     * @return true if the result is an error
     */
    boolean isError();

    /**
     * @return true if the result is a success
     */
    boolean isOk();
}
