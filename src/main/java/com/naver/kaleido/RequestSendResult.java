package com.naver.kaleido;

/**
 * The outcome of sending a request: the decoded reply, or null, and the result code.
 */
class RequestSendResult {
    final PrivProtocol.Request reply;
    final OnSync code;

    RequestSendResult(PrivProtocol.Request reply, OnSync code) {
        this.reply = reply;
        this.code = code;
    }
}
