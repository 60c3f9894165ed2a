/*
 * Carries the outcome of a failed client authentication: the client, the Authentication that was
 * rejected and a Code whose text explains the failure. All fields are set once in the constructor,
 * and getMessage reads its text from the code. Every Code constant reports itself as an error.
 */
package com.naver.kaleido;

/**
 * The object delivered when the authentication of a client fails.
 *
 * @see #getCode()
 */
public class OnAuthFail {

    private final KaleidoClient client;
    private final Authentication authentication;
    private final Code code;

    OnAuthFail(KaleidoClient client, Authentication authentication, Code code) {
        this.client = client;
        this.authentication = authentication;
        this.code = code;
    }

    /**
     * Get the {@link Authentication} object that failed.
     *
     * @param <A> Type of the {@link Authentication}.
     * @return the authentication.
     */
    @SuppressWarnings("unchecked")
    public <A extends Authentication> A getAuthentication() {
        // Unchecked cast: the caller picks A, and a wrong choice fails with ClassCastException
        // where the result is assigned.
        return (A)authentication;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return code.getMessage();
    }

    public KaleidoClient getClient() {
        return client;
    }

    public enum Code
            implements ResultCode {

        ERR_INVALID_ACCESS_TOKEN("[ERROR] The access token is invalid; please reset the authentication of KaleidoClient."),

        ERR_NO_AUTHORIZATION("[ERROR] The access token is invalid; please reset the authentication of KaleidoClient."),

        ERR_INVALID_SERVICE_ID_OR_KEY("[ERROR] The service ID or key is invalid."),

        ;

        private String msg;

        Code(String msg) {
            this.msg = msg;
        }

        public String getMessage() {
            return msg;
        }

        /**
         * Each constant here is a failure, so isError is fixed at true and isOk at false.
         */
        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public boolean isOk() {
            return false;
        }
    }

}
