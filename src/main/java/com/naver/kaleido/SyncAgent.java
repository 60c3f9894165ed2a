/*
 * Base for agents that push local changes and pull remote ones for one client by sending
 * ClientPushPull requests. Callers run init, then setOnline with a client id. After that, sync
 * builds a request from the PushPullTask, runs it as a SyncCall on FixedExecutorService, and on
 * success hands the reply to the RequestHandlers. The currentSync counter tracks calls in flight
 * and is shared with dispose, which waits for it to reach zero and then locks it at -1 so later
 * calls fail fast. Subclasses supply push activation, push inactivation and authentication
 * handling.
 */
package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SyncAgent {
	final static Logger log = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());
	/**
	 * Used by the one-argument sync.
	 */
	private static final int SYNC_TIMEOUT = 3000; // in msec

	interface Sender {
		RequestSendResult send(PrivProtocol.Request request, PrivAuthentication authentication);
	}

	protected RequestHandlers reqHandlers;
	protected PushPullTask pushPullTask;
	protected Future<OnSync> networkFuture;

	protected PrivSyncType.SyncType syncType;
	protected ClientId cid;

	protected boolean online;
	/**
	 * Number of SyncCall bodies currently running; it is -1 after dispose, so any later call sees
	 * a non-positive count.
	 */
	protected AtomicInteger currentSync;
	protected PrivAuthentication authentication;
	/**
	 * The default transport posts each request over HTTP with the configured timeout; sendRequest
	 * always goes through this field, so replacing it changes how every sync is sent.
	 */
	protected Sender sender = new Sender() {
		@Override
		public RequestSendResult send(PrivProtocol.Request request, PrivAuthentication authentication) {
			return RestfulHttpRequest.post(request, authentication, Config.Kaleido.getTimeout());
		}
	};

	public SyncAgent(PrivSyncType.SyncType syncType) {
		this.syncType = syncType;
	}

	void init(PrivAuthentication authentication) {
		this.authentication = authentication;
		// currentSync is created only here, so init must run before sync or dispose, both of which
		// use it.
		this.currentSync = new AtomicInteger(0);
		initSubClass();
	}

	abstract void initSubClass();

	abstract void activatePush();

	abstract void inactivatePush();

	abstract void setAuthentication(PrivAuthentication authentication);

	public Future<OnSync> getNetworkFuture() {
		return networkFuture;
	}

	void setRequestHandlers(RequestHandlers reqHandlers) {
		this.reqHandlers = reqHandlers;
	}

	void setPushPullTask(PushPullTask pushPullTask) {
		this.pushPullTask = pushPullTask;
	}

	byte getType() {
		return syncType.type();
	}

	PrivSyncType.SyncType getSyncType() {
		return syncType;
	}

	boolean isOnline() {
		return online;
	}

	void setOnline(ClientId cid) {
		this.online = true;
		// cid is stored before activatePush because subclass implementations read it to build
		// their requests.
		this.cid = cid;
		activatePush();
	}

	void setOffline() {
		this.online = false;
		inactivatePush();
	}

	/**
	 * Cancels without interrupting a running request. OkHttp connections are closed even if the
	 * cancel throws. Each call starts its own executor, shut down once its task is submitted.
	 */
	Future closeConnections() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future future = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					if (networkFuture != null) networkFuture.cancel(false);
				} catch (Exception e) {
					throw new KaleidoRuntimeException(e);
				} finally {
					OkHttpWrapper.closeConnections();
				}
			}
		});
		executor.shutdown();
		return future;
	}

	void dispose() {
		// Spins until no sync is in flight, then swaps 0 for -1 in one atomic step, so no SyncCall
		// can start between the check and the lock.
		while (!currentSync.compareAndSet(0, -1)) {
		}
		online = false;
		// Because the counter reached 0 first, every sync that passed its guard has already
		// finished before these fields become null.
		reqHandlers = null;
		pushPullTask = null;
	}

	Future<OnSync> sync(BasicHandler<OnSync> handler) {
		return sync(handler, SYNC_TIMEOUT);
	}

	Future<OnSync> sync(BasicHandler<OnSync> handler, int timeoutInMs) {
		// An offline agent never builds a request; the handler still receives ERR_NETWORK_FAIL
		// through SimpleFutureCall.
		if (!online)
			return new SimpleFutureCall<>(OnSync.ERR_NETWORK_FAIL).getFuture(handler);

		PrivProtocol.ClientPushPull pull = pushPullTask.createPushPullRequest();

		return new SyncCall().getFuture(pull, timeoutInMs, handler);
	}

	class SyncCall implements Callable<OnSync> {
		PrivProtocol.ClientPushPull req;
		int timeoutInMs;
		BasicHandler<OnSync> handler;
		OnSync code;
		Future<OnSync> future = null;

		Future<OnSync> getFuture(PrivProtocol.ClientPushPull req, int timeoutInMs, BasicHandler<OnSync> handler) {
			this.req = req;
			this.timeoutInMs = timeoutInMs;
			this.handler = handler;

			this.future = FixedExecutorService.submit(this);
			return future;
		}

		@Override
		public OnSync call() throws Exception {
			// After dispose the counter is -1, so this increment yields 0 and the call bails out;
			// a value above 1 means another sync overlaps this one.
			int syncCount = currentSync.incrementAndGet();
			if (syncCount <= 0) {
				currentSync.decrementAndGet();
				return OnSync.ERR_NETWORK_FAIL;
			}
			try {
				if (syncCount > 1)
					log.info(headL() + "Now in Sync: {}", syncCount);
				RequestSendResult result = sendRequest(req);
				code = result.code;

				if (code == OnSync.OK) {
					// Only a successful reply marks the request's pushPullId as answered and
					// reaches the handlers; the caller's handler below gets the code either way.
					pushPullTask.receiveReply(req.pushPullId);

					if (reqHandlers != null)
						reqHandlers.handleClientPushPullReply((PrivProtocol.ClientPushPullReply) result.reply);
				}
				if (handler != null)
					SimpleFutureCall.doHandler(handler, result.code);
				return code;
			} finally {
				// Runs only after the count was positive. The early return above decrements on its
				// own.
				currentSync.decrementAndGet();
			}
		}
	}

	@Override
	public String toString() {
		return syncType.name();
	}

	String headL() {
		int cid_n = this.cid != null ? this.cid.getNum() : Integer.MIN_VALUE;
		// Subtracting Integer.MIN_VALUE as a long maps the signed number onto 0..4294967295: no
		// client gives C#0, number 0 gives C#2147483648, and -1 gives C#2147483647.
		String cid_s = "C#" + ((long) cid_n - Integer.MIN_VALUE);
		return "|" + cid_s + "|[]| ";
	}

	/**
	 * Logs the request, then the result code and reply, around the Sender call.
	 */
	RequestSendResult sendRequest(PrivProtocol.Request request) {
		log.info(headL() + "sends REQ: {}", request);
		RequestSendResult result = sender.send(request, authentication);
		log.info(headL() + "receives REQ: {}:{}", result.code, result.reply);
		return result;
	}
}
