package com.naver.kaleido;

/**
 * The object describing a change of the state of a {@link KaleidoDataType}.
 *
 * <p>The reason can be checked via {@link #getCode()} or {@link #getMessage()}.</p>
 *
 * @param <T> Type of {@link KaleidoDataType}
 * @see KaleidoDataType
 */
public final class OnState<T extends KaleidoDataType> {

    private final T data;
    private final Code code;
    private final String message;

    OnState(T data, Code code, String details) {
        this.data = data;
        this.code = code;
        // Arguments are key, type name, details. A template with fewer placeholders ignores the
        // extra arguments.
        this.message = String.format(code.getMessage(), data.getKey(), data.getType().name(), details);
    }
    OnState(T data, Code code) {
        this.data = data;
        this.code = code;
        // Arguments are key and type name. A template that also expects details, such as
        // ERR_ATTACH_FAIL, throws MissingFormatArgumentException here.
        this.message = String.format(code.getMessage(), data.getKey(), data.getType().name());
    }
    OnState(T data, Code code, int capacityLimit) {
        this.data = data;
        this.code = code;
        // The int comes first and the key second. For example, ERR_CAPACITY_OVERFLOW with 1024 and
        // "k" gives "[ERROR] the capacity limit (1024 bytes) of "k" is overflowed".
        this.message = String.format(code.getMessage(), capacityLimit, data.getKey());
    }

    /**
     * WClass is unused at runtime; it only drives type inference for the unchecked raw
     * construction.
     */
    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, Code code,
                                                         String details, Class<W> WClass) {
        return new OnState(data, code, details);
    }

    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, Code code,
                                                         Class<W> WClass) {
        return new OnState(data, code);
    }

    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> OnState<W> create(PrivKaleidoData.KaleidoDataTypeImpl data, Code code, int capacityLimit,
                                                         Class<W> WClass) {
        return new OnState(data, code, capacityLimit);
    }

    /**
     * Gets the data object.
     *
     * @return the data
     */
    public T getData() {
        return data;
    }

    /**
     * Gets the code indicating the reason for the call.
     *
     * @return code
     */
    public Code getCode() {
        return code;
    }

    /**
     * Gets the corresponding message for the code.
     *
     * @return message
     */
    public String getMessage() {
        return message;
    }

    public enum Code
            implements ResultCode {

        /**
         * Indicates that data has been attached.
         */
        OK_ATTACH("[OK] \"%s\" (%s) is attached.", true),

        /**
         * Indicates that data has been detached.
         */
        OK_DETACH("[OK] \"%s\" (%s) is detached.", true),

        /**
         * Indicates that data has been deleted.
         */
        OK_DELETE("[OK] \"%s\" (%s) is deleted.", true),

        /**
         * Indicates the key is already used by another object, so the create action has failed.
         */
        ERR_CREATE_KEY_CONFLICT("[ERROR] Fail to create \"%s\" (%s); the key has been already used by another KaleidoDataType", false) ,

        /**
         * Indicates that data has been deleted untraceably.
         */
        ERR_DELETED_UNTRACEABLY("[ERROR] \"%s\" (%s) is deleted untraceably; it might be deleted in the dashboard or long long time ago.", false),

        /**
         * Indicates that attaching the data has failed.
         * Refer to the message({@link #getMessage()}) for details.
         *
         * @see #getMessage()
         */
        ERR_ATTACH_FAIL("[ERROR] Fail to attach \"%s\" (%s); %s ", false),

        /**
         * Indicates that the authority of the data has been changed.
         */
        ERR_AUTHORITY_CHANGED("[ERROR] the authority of \"%s\" (%s) has been changed; %s ", false),

        /**
         * Indicates that the capacity limit of the data is overflowed.
         */
        ERR_CAPACITY_OVERFLOW("[ERROR] the capacity limit (%d bytes) of \"%s\" is overflowed", false),

        /**
         * Indicates that an operation could not be applied due to disk full.
         */
        ERR_DISK_FULL("[ERROR] fail to apply an operation to \"%s\" due to disk full", false),

        /**
         * Indicates that the data becomes MEMORY_ONLY due to sync corruption.
         */
        ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION("[ERROR] \"%s\" becomes MEMORY_ONLY due to sync corruption.", false),

        /**
         * Each constructor expects the placeholders of its template in order. A new code must
         * match the constructor that builds it.
         */
        ;

        private String message;
        private boolean isOk;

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
