/*
 * Pairs a result code with the user a query found. OK is the only success, and every other
 * constant of the code counts as an error.
 */
package com.naver.kaleido;

/**
 * The result of a user query.
 *
 * @see #getCode()
 */
public class UserQueryResult {

    private final Code code;
    private final KaleidoUser user;

    UserQueryResult(Code code) {
        this(code, null);
    }

    UserQueryResult(Code code, KaleidoUser user) {
        this.code = code;
        this.user = user;
    }

    public Code getCode() {
        return code;
    }

    /**
     * The user found; null unless the code is OK.
     */
    public KaleidoUser getUser() {
        return user;
    }

    public enum Code
            implements ResultCode {

        OK,

        ERR_INVALID_PARAMETER,

        ERR_TIMEOUT,

        ERR_UNKNOWN_EXCEPTION,

        ERR_INVALID_RESPONSE,

        ERR_UNAUTHORIZED,

        ERR_USER_NOT_FOUND,

        ERR_UNKNOWN_STATUS_CODE,

        ;

        @Override
        public boolean isError() {
            // Any constant but OK is an error, so isError and isOk always give opposite answers
            // for the same code.
            return this != OK;
        }

        @Override
        public boolean isOk() {
            return this == OK;
        }
    }
}
