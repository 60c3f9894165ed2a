package com.naver.kaleido;

/**
 * The permission of a user on a {@link KaleidoDataType}.
 *
 * @see KaleidoAcl
 */
public enum Permission {
    /**
     * The user can read.
     */
    READ,

    /**
     * The user can read and write.
     */
    READ_WRITE
}
