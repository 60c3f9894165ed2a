package com.naver.kaleido;

/**
 * Kinds of authentication; the name is sent as the X-KALEIDO-auth-type header.
 */
enum AuthType {
    MASTER,
    NAVER_COOKIE,
    NAVER_OAUTH,
    NEOID
}
