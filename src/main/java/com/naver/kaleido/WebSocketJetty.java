/*
 * Implements the connection hooks on a Jetty WebSocketClient shared by all instances.
 * getConnectFuture builds the push URL and headers and starts the handshake with a new
 * JettySocket, whose callbacks then drive state. onConnect stores the session and applies the idle
 * timeout, onMessage forwards payloads to the listener, and onError clears the session and reports
 * upgrade status codes. onClose clears the session and marks the base class disconnected so it can
 * reconnect.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.concurrent.Future;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/** Kaleido WebSocket implementation with Jetty library.
 *<p>
 * This class handles event notifications as a client from KALEIDO. Connection will remain open
 * until there is a network error. If the connection has been closed, it will reconnect after a
 * proper interval and continue to receive events.
 */
class WebSocketJetty extends WebSocket
{
    /**
     * Created and started by the first constructor call and shared afterward; a start failure is
     * only printed.
     */
    private static WebSocketClient webSocketClient;

    private Session session;

    /**
     * Creates an WebSocket object.
     * @param authentication Authentication to access Kaleido API
     */
    public WebSocketJetty(PrivAuthentication authentication)
    {
        super(authentication);

        // Prepare a WebSocketClient only if it is the first time used.
        if (webSocketClient == null)
        {
            webSocketClient = new WebSocketClient(new SslContextFactory());
        }
        if (!webSocketClient.isStarted())
        {
            try
            {
                webSocketClient.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a WebSocket connect-result future object.
     */
    @Override
    Future<Session> getConnectFuture()
        throws IOException
    {
        // Prepare a client-upgrade request
        final ClientUpgradeRequest request = new ClientUpgradeRequest();
        // The template is filled with the request version as argument 0 and the workspace key as
        // argument 1.
        final String pushUrl = MessageFormat.format(Config.Kaleido.getPushURL(), Config.getRequestVersion(), this.authentication.getWorkspaceKey());
        request.setHeaders(this.getHeaders());
        // Set after the common headers so the credential can add its own to the same request.
        this.authentication.setAuthInfoToHeaders(request);

        URI uri = null;

        try
        {
            uri = new URI(pushUrl);
        }
        catch (URISyntaxException e1)
        {
            e1.printStackTrace();
        }

        return webSocketClient.connect(new JettySocket(), uri, request);
    }

    /**
     * Nothing to read from the result: the session arrives through onConnect instead.
     */
    @Override
    void processConnectResult(Object obj)
    {
    }

    @Override
    public void send(byte[] message)
    {
        Session session = this.session;
        if (session == null)
        {
            // Messages sent before a session exists, or after it is cleared, are dropped.
            return;
        }
        // Sends asynchronously; the returned future is not awaited.
        session.getRemote().sendBytesByFuture(ByteBuffer.wrap(message));
    }

    @Override
    public void close()
    {
        Session session = this.session;
        if (session != null)
        {
            // Closing the session leads Jetty to call onClose, which resets the state; without a
            // session, the state is reset directly.
            session.close();
        }
        else
        {
            this.setConnected(false);
        }
    }

    /**
     * WebSocket handler for Jetty
     */
    @org.eclipse.jetty.websocket.api.annotations.WebSocket(maxTextMessageSize = 64 * 1024)
    public class JettySocket
    {
        @OnWebSocketConnect
        public void onConnect(Session session)
        {
            log.info("||| Connection has been established : {}", session.getRemoteAddress());
            WebSocketJetty.this.session = session;

            // Sets a timeout
            WebSocketJetty.this.session.setIdleTimeout(WebSocketJetty.this.getIdleTimeout());
        }

        @OnWebSocketMessage
        public void onMessage(byte buf[], int offset, int length)
        {
            WebSocketJetty.this.listener.receive(buf);
        }

        @OnWebSocketError
        public void onError(Throwable error)
        {
            log.info("onError: {}", error.toString());
            // Cleared so send stops using the failed session.
            WebSocketJetty.this.session = null;

            if (error instanceof UpgradeException)
            {
                UpgradeException e = (UpgradeException)error;
                int responseStatusCode = e.getResponseStatusCode();
                // The HTTP status of a rejected upgrade decides whether the credential is dropped
                // or retries continue.
                WebSocketJetty.this.handleAuthenticationFailure(responseStatusCode);
            }
        }

        @OnWebSocketClose
        public void onClose(int statusCode, String reason)
        {
            log.info("|||Connection closed: {} - {}", statusCode, reason);
            WebSocketJetty.this.session = null;
            // Through tryConnect, this reserves a reconnect when keepConnect is on.
            WebSocketJetty.this.setConnected(false);
        }
    }
}
// EOF
