package com.naver.kaleido;

/**
 * A permission with the code stored in an access control entry.
 */
interface KaleidoPermission {
    byte getCode();
}
