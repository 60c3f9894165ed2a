package com.naver.kaleido;

/**
 * Receives the binary messages of a {@link WebSocket}.
 */
interface WebSocketListener {
    void receive(byte[] bytes);
}
