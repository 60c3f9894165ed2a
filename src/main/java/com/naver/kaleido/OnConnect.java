/*
 * Describes the result of one client's connection attempt: a Code, and a message built once in the
 * constructor by filling the code's template with extra detail. isOk and isError follow the code's
 * own flag, and OK is the only constant marked successful.
 */
package com.naver.kaleido;

/**
 * The object delivered as the result of a connection attempt.
 *
 * @see #getCode()
 */
public final class OnConnect {

    private final KaleidoClient client;
    private final Code code;
    private final String message;

    OnConnect(KaleidoClient client, Code code, String additionalMessage) {
        this.client = client;
        this.code = code;
        // Each template has one %s, which receives additionalMessage, and a null detail prints as
        // null. Example: ERR_INVALID_SYNCAGENT with detail bad agent gives [ERROR] bad agent |
        // Check your type of sync agent.
        this.message = String.format(code.getMessage(), additionalMessage);
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public KaleidoClient getClient() {
        return client;
    }

    public boolean isOk() {
        return getCode().isOk();
    }

    /**
     * Negates the code's flag, so it always agrees with Code.isError.
     */
    public boolean isError() {
        return !getCode().isOk();
    }

    public enum Code
        implements ResultCode {

        OK("[OK] %s ", true),

        ERR_INTERNAL("[ERROR] %s ", false),

        ERR_INVALID_CUID("[ERROR] %s", false),

        ERR_NOT_MATCHED_OWNER("[ERROR] %s", false),

        ERR_AUTHENTICATION("[ERROR] %s | Invalid authentication. Check your ID, Key or Access token.", false),

        ERR_INVALID_SYNCAGENT("[ERROR] %s | Check your type of sync agent.", false),

        ERR_NOT_MATCHED_AUTHENTICATION("[ERROR] %s", false),

        ERR_NOT_MATCHED_CUID("[ERROR] %s | Encountered internal error..", false),

        ;

        private String message;
        private boolean isOk;

        /**
         * The isOk flag alone decides both isOk and isError for each constant.
         */
        Code(String msg, boolean isOk) {
            this.message = msg;
            this.isOk = isOk;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public boolean isError() {
            return !isOk;
        }

        @Override
        public boolean isOk() {
            return isOk;
        }
    }

}
