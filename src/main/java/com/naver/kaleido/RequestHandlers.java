package com.naver.kaleido;

/**
 * Handles the messages a sync agent receives from the server.
 */
interface RequestHandlers {
    void handleServerPushOnly(PrivProtocol.ServerPushOnly msg);

    void handleClientActivateReply(PrivProtocol.ClientActivateReply msg);

    void handleClientPushPullReply(PrivProtocol.ClientPushPullReply msg);
}
