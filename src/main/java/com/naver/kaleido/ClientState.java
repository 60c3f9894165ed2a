package com.naver.kaleido;

/**
 * Connection state of a client. The code is what the storage keeps.
 */
enum ClientState {
    OFFLINE(0),
    ONLINE(1);

    private final int code;

    ClientState(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
