package com.naver.kaleido;

/**
 * The result of a sync.
 *
 * @see #isOk()
 * @see #isError()
 */
public enum OnSync
        implements ResultCode {

    /**
     * Sync is successfully done
     */
    OK("[OK]", true),

    /**
     * The sync is failed due to network.
     */
    ERR_NETWORK_FAIL("[ERROR] the sync is failed due to network.", false),

    /**
     * The sync is failed due to time out.
     */
    ERR_TIMEOUT("[ERROR] the sync is failed due to time out", false),

    /**
     * Invalid authentication. Check your ID, Key or Access token.
     */
    ERR_AUTHENTICATION("[ERROR] the sync is failed due to invalid authentication", false),

    /**
     * the sync is failed due to corrupted client information in the kaleido server.
     */
    ERR_CLIENT_CORRUPTED("[ERROR] the sync is failed due to corrupted client information in the kaleido server", false),

    /**
     * The sync is failed due to invalid parameters.
     */
    ERR_INVALID_PARAMETER("[ERROR] the sync is failed due to invalid parameters.", false),

    ;

    private String message;
    private boolean isOk;

    /**
     * Only OK carries true. Every ERR_ constant is an error.
     */
    OnSync(String msg, boolean isOk) {
        this.message = msg;
        this.isOk = isOk;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Always the negation of isOk.
     */
    @Override
    public boolean isError() {
        return !isOk;
    }

    @Override
    public boolean isOk() {
        return isOk;
    }
}
