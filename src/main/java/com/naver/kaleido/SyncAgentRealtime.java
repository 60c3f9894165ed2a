/*
 * Agent that keeps a WebSocket open and runs its own push-pull loop thread while online. setOnline
 * turns the socket on, replaces networkFuture with one that waits for the connection, and starts
 * run. The loop waits for local updates, pauses briefly to batch them and calls sync; a failure
 * makes the next pass sleep with a doubling back-off. Server messages arrive in receive and go to
 * the RequestHandlers; receive and dispose share a mutex, so handlers are never cleared
 * mid-dispatch.
 */
package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class SyncAgentRealtime extends SyncAgentManual implements com.naver.kaleido.WebSocketListener, Runnable {

	private final Object mutex = new Object();
	/**
	 * Pause before each push-pull so updates made in quick succession go out in one request.
	 */
	private static final int ACCUMULATION_TIME = 20; // ms in sleep time
	protected WebSocket webSocket;
	ExecutorService pushPullLoopExecutor;
	/**
	 * Current back-off; 0 means the next failure sleeps not at all and then starts from the
	 * initial delay.
	 */
	private int retrialDelay = 0; // in msec
	OnSync lastSyncResult;
	private BasicHandler<OnSync> handler;

	SyncAgentRealtime(BasicHandler<OnSync> handler) {
		super(PrivSyncType.SyncType.REALTIME);
		this.handler = handler;
	}

	SyncAgentRealtime() {
		this(null);
	}

	@Override
	void initSubClass() {
		webSocket = KaleidoManagerImpl.createConnection(this.authentication);
		webSocket.setListener(this);
		// Starting at OK lets the first loop pass skip the back-off.
		lastSyncResult = OnSync.OK;
	}

	@Override
	void setAuthentication(PrivAuthentication authentication) {
		super.setAuthentication(authentication);
		webSocket.setAuthentication(authentication);
	}

	@Override
	protected void setOnline(ClientId cid) {
		super.setOnline(cid);
		webSocket.setClientId(cid);
		webSocket.setKeepConnect(true);
		// This future busy-waits until the socket stops connecting and reports OK only if it ended
		// up connected.
		networkFuture = getConnectingFuture();

		log.info(headL() + "enablePushPullLoop");
		pushPullTask.resetWait();
		pushPullLoopExecutor = Executors.newSingleThreadExecutor();
		pushPullLoopExecutor.submit(this);
	}

	private Future<OnSync> getConnectingFuture() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<OnSync> future = executor.submit(new Callable<OnSync>() {
			@Override
			public OnSync call() throws Exception {
				while (webSocket.connecting.get());
				return webSocket.isConnected() ? OnSync.OK : OnSync.ERR_NETWORK_FAIL;
			}
		});
		executor.shutdown();
		return future;
	}

	@Override
	protected void setOffline() {
		super.setOffline();
		webSocket.setKeepConnect(false);

		log.info(headL() + "disablePushPullLoop");
		pushPullTask.suspendWaitForPushPull();
		// shutdown does not interrupt run; the loop ends the next time it checks online.
		pushPullLoopExecutor.shutdown();
	}

	@Override
	public void run() {
		while (online) {
			PushPullTask.PushPullType type = PushPullTask.PushPullType.HAS_UPDATED;
			// The type stays HAS_UPDATED, so a sync is sent without waiting, when back-off has
			// just slept after a failure or updates are already pending; only otherwise does the
			// loop block in waitForPushPull.
			if (waitForNetworkAvailable() && waitForBackOff() && !pushPullTask.hasUpdatedDatatype())
				type = pushPullTask.waitForPushPull();
			log.info(headL() + "{}", type.name());
			switch (type) {
				case HAS_UPDATED:
					accumulation();
					sendPushPull();
					break;

				default:
					break;
			}
		}
		log.info(headL() + "Escape loop");
	}

	boolean waitForNetworkAvailable() {
		// Always true here, so the loop never waits on the network itself.
		return true;
	}

	@Override
	protected void dispose() {
		synchronized (mutex) {
			super.dispose();
			webSocket.setKeepConnect(false);
		}
	}

	private void accumulation() {
		try {
			Thread.sleep(ACCUMULATION_TIME);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void sendPushPull() {
		try {
			Future<OnSync> future = sync(handler, Config.Kaleido.getTimeout());
			// Blocks the loop thread until the sync finishes, so this loop has at most one
			// push-pull in flight.
			lastSyncResult = future.get();
			log.info(headL() + "realtimeSync result: {}", lastSyncResult.name());

		} catch (InterruptedException | ExecutionException | NullPointerException e) {
			e.printStackTrace();
			// Exceptions count as a network failure, so the next pass backs off.
			lastSyncResult = OnSync.ERR_NETWORK_FAIL;
		}
		// Only success resets the back-off; a failure keeps the grown delay.
		if (lastSyncResult == OnSync.OK) retrialDelay = 0;
	}

	@Override
	public void receive(byte[] bytes) {
		synchronized (mutex) {
			// Messages after dispose are dropped, since dispose nulls reqHandlers under the same
			// mutex.
			if (reqHandlers == null) return;
			PrivProtocol.Request req = PrivProtocol.Request.decode(bytes);
			log.info(headL() + "receives {}", req);
			switch (req.getRequestNum()) {
				case PrivProtocol.Request.CLIENT_ACTIVATE_REPLY:
					reqHandlers.handleClientActivateReply((PrivProtocol.ClientActivateReply) req);
					break;

				case PrivProtocol.Request.SERVER_PUSHONLY:
					reqHandlers.handleServerPushOnly((PrivProtocol.ServerPushOnly) req);
					break;

				default:
					break;
			}
		}
	}

	// Returns true if the last sync succeeded; otherwise sleeps for the back-off delay,
	// grows it and returns false.
	boolean waitForBackOff() {
		if (lastSyncResult != OnSync.OK) {
			try {
				Thread.sleep(retrialDelay);
				log.info(headL() + "realtimeSync back-off {} ms", retrialDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// With an initial delay of 100 and a maximum of 1000, successive failures would sleep
			// 0, 100, 200, 400 and 800, then 1000 each time.
			retrialDelay = Math.min(retrialDelay == 0 ? Config.Kaleido.getInitialRetrialDelay() : retrialDelay * 2, Config
					.Kaleido.getMaxRetrialDelay());
			return false;
		}
		return true;
	}

	@Override
	void activatePush() {
	}

	@Override
	void inactivatePush() {
	}
}
