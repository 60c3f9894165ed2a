/*
 * Keeps a push connection alive for a client. The setters for keepConnect, authentication and
 * connected state all lead into tryConnect. When a connection is wanted and none is open or
 * pending, tryConnect schedules run on a fresh single-thread executor after retrialDelay. run
 * calls connect, which asks the subclass for a connect future and waits up to the configured
 * timeout; on failure it logs and calls tryConnect again with a longer delay. The connecting flag
 * lets only one reserved attempt be pending at a time, and when keepConnect is false tryConnect
 * closes an open connection or cancels the pending attempt.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Kaleido WebSocket implementation.
 *<p>
 * This class handles event notifications as a client from KALEIDO. Connection will remain open
 * until there is a network error. If the connection has been closed, it will reconnect after a
 * proper interval and continue to receive events.
 * <p>
 * Abstract class to implement real WebSocket with a 3rd party library.
 */
abstract class WebSocket implements Runnable
{
    static final Logger log = LoggerFactory.getLogger(WebSocket.class);

    private static final int DEFAULT_IDLE_TIMEOUT = 60*60*1000; // 1 hour
    /**
     * Delay in ms before the next reserved attempt; 0 means immediate, and it is reset to 0 on
     * success and whenever authentication or keepConnect is set.
     */
    private int retrialDelay = 0;

    private ScheduledExecutorService executor;

    private ScheduledFuture future;
    private boolean             connected = false;
    protected   WebSocketListener    listener;

    protected ClientId cid;
    private boolean keepConnect = false;
    private int                 idleTimeout = DEFAULT_IDLE_TIMEOUT;
    protected PrivAuthentication authentication;
    /**
     * True from the moment tryConnect reserves an attempt until connect finishes or the
     * reservation is cancelled; tryConnect only schedules when it flips this from false to true.
     */
    AtomicBoolean        connecting;

    protected WebSocket(PrivAuthentication authentication)
    {
        this.authentication = authentication;
        this.connecting = new AtomicBoolean(false);
    }

    public void setAuthentication(PrivAuthentication authentication)
    {
        this.authentication = authentication;
        // A new credential restarts retries without backoff; passing null stops further
        // reservations, since tryConnect requires non-null authentication.
        this.retrialDelay = 0;
        tryConnect();
    }

    void setClientId(ClientId cid)
    {
        this.cid = cid;
    }

    public void setListener(WebSocketListener listener)
    {
        this.listener = listener;
    }

    public int getIdleTimeout()
    {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout)
    {
        this.idleTimeout = idleTimeout;
    }

    public boolean isKeepConnect()
    {
        return keepConnect;
    }

    void setKeepConnect(boolean keepConnect)
    {
        this.keepConnect = keepConnect;
        this.retrialDelay = 0;
        tryConnect();
    }

    public boolean isConnected()
    {
        return connected;
    }

    void setConnected(boolean connected)
    {
        this.connected = connected;
        // Marking the connection lost while keepConnect holds reserves a reconnect; marking it
        // open makes tryConnect do nothing.
        tryConnect();
    }

    /**
     * Tries to connect to WebSocket. On failure, the next trial is reserved.
     */
    void connect()
    {
        try
        {
            Future<?> future = this.getConnectFuture();
            // Blocks up to Config.Kaleido.getTimeout() ms; a failed handshake surfaces as
            // ExecutionException and a slow one as TimeoutException, both passed to
            // onConnectException.
            this.processConnectResult(future.get(Config.Kaleido.getTimeout(), TimeUnit.MILLISECONDS));
            this.connected = true;
            this.retrialDelay = 0;
            log.info(headL() + "Connection has succeeded");
            // Returning here still runs the finally block but skips the retry below, because the
            // connection is up.
            return;
        }
        catch (Exception e)
        {
            this.onConnectException(e);
        }
        finally
        {
            // Must be cleared before tryConnect below, otherwise its compareAndSet would fail and
            // no retry would be reserved.
            this.connecting.set(false);
        }
        this.tryConnect();
    }

    String headL()
    {
        ClientId cid = this.cid;
        // Subtracting Integer.MIN_VALUE in long arithmetic shifts by 2^31, so a missing id prints
        // 0 and a number n prints n + 2147483648; for example 5 prints 2147483653.
        return "|C#" + ((long) (cid!=null ? cid.getNum() : Integer.MIN_VALUE) - Integer.MIN_VALUE) + "|[]| ";
    }

    /**
     * Logs only interrupted, execution, timeout and I/O exceptions; any other type passes without
     * a log line.
     */
    void onConnectException(Exception e)
    {
        if (e instanceof InterruptedException)
        {
            log.error(headL() + "Connection is interrupted: {}", e.getLocalizedMessage());
        }
        else if (e instanceof ExecutionException)
        {
            log.error(headL() + "Connection has failed: {}", e.toString());
        }
        else if (e instanceof TimeoutException)
        {
            log.error(headL() + "Connection timeout");
        }
        else if (e instanceof IOException)
        {
            log.error(headL() + "Unexpected exception: {}", e.toString());
        }
    }

    /**
     * Each header carries a single value; authentication must be non-null, and the three client
     * headers are added only once a client id is set.
     */
    Map<String,List<String>> getHeaders()
    {
        Map<String,List<String>> headers = new HashMap<String,List<String>>();
        headers.put("X-KALEIDO-auth-type",
                Collections.singletonList(this.authentication.getType().name()));
        headers.put("X-KALEIDO-apigw-partner",
                Collections.singletonList(Config.Kaleido.getApiGwConsumerId()));
        if (cid != null)
		{
            headers.put("X-KALEIDO-cuid",
                    Collections.singletonList(cid.getCuid().toString()));
            headers.put("X-KALEIDO-client-num",
                    Collections.singletonList("" + cid.getNum()));
            headers.put("X-KALEIDO-client-owner",
                    Collections.singletonList(cid.getOwner().toString()));
		}

        return headers;
    }

    /**
     * For an invalid token or invalid service key, notifies the credential's callback and then
     * drops the credential, so tryConnect stops retrying until a new one is set. An internal
     * server error leaves retries to the backoff, and other statuses are only logged.
     */
    protected void handleAuthenticationFailure(int responseStatusCode)
    {
        switch (responseStatusCode)
        {
            case PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION:
                log.info(headL() + "Authentication fail: invalid access token");
                if (this.authentication != null)
                {
                    this.authentication.callback(
                        OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                }
                // force to prevent the repeat of invalid authentication
                setAuthentication(null);
                break;
            case PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY:
                log.info(headL() + "Authentication fail: invalid service id or key.");
                if (this.authentication != null)
                {
                    this.authentication.callback(
                        OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                }
                // force to prevent the repeat of invalid authentication
                setAuthentication(null);
                break;
            case PrivProtocol.HTTP_CODES.ERR_INTERNAL_SERVER:
                log.info(headL() + "Authentication fail: internal server errors.");
                // Do nothing to retry connect per reconnect policy
                break;
            default:
                log.info(headL() + "WebSocket upgrade error occurs. (status:" + responseStatusCode + ")");
        }
    }

    /**
     * Reserve a connection.
     */
    synchronized void tryConnect()
    {
        log.info(headL() + "tryConnect: {} {} {}", keepConnect, connected, connecting.get());

        if (this.keepConnect)
        {
            // All three must hold: not already connected, a credential present, and no attempt
            // already pending.
            if (!this.connected && this.authentication != null && this.connecting.compareAndSet(false, true))
            {
                // Reserve the next connection trial
                log.info(headL() + "reserves a connect retrial after {} msec", retrialDelay);
                // A fresh executor is made for each attempt; the field keeps only the latest one.
                executor = Executors.newSingleThreadScheduledExecutor();
                future = this.executor.schedule(this, this.retrialDelay, TimeUnit.MILLISECONDS);
                // The reserved attempt still runs after shutdown, and the thread ends with it.
                executor.shutdown();

                // Increase the retrial delay
                retrialDelay = Math.min(retrialDelay==0 ? Config.Kaleido.getInitialRetrialDelay() : retrialDelay*2,
                        Config.Kaleido.getMaxRetrialDelay());
            }
        }
        else
        {
            // With keepConnect off, an open connection is closed; otherwise a reservation not yet
            // done is cancelled, which interrupts connect if it is already blocked in future.get.
            if (this.connected)
            {
                // Close a trial
                this.close();
            }
            else
            if (future!=null && !future.isDone() && !future.isCancelled())
            {
                future.cancel(true);
                future = null;
                // Cleared here because a task cancelled before it starts never reaches connect's
                // finally block.
                connecting.set(false);
            }
        }
    }

    @Override
	public void run()
	{
        // This method is invoked by the retrial reserved in tryConnect().
        this.connect();
	}

    /**
     * Subclasses start the handshake and return its pending result; processConnectResult receives
     * the value it completes with.
     */
    abstract Future<?> getConnectFuture()
        throws IOException;
    abstract void processConnectResult(Object obj);

    /**
     * Sends a message to the remote peer.
     */
    public abstract void send(byte[] message);

    /**
     * Close the current connection.
     */
    abstract void close();
 }
// EOF
