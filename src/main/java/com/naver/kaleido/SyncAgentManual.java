/*
 * Agent whose syncs run only when asked; going online or offline posts a ClientActivate or
 * ClientInactivate request in the background. Each push runs on a fresh single-thread executor,
 * and its future replaces networkFuture, which closeConnections can cancel.
 */
package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SyncAgentManual extends SyncAgent {

	SyncAgentManual() {
		this(PrivSyncType.SyncType.MANUAL);
	}

	SyncAgentManual(PrivSyncType.SyncType type) {
		super(type);
	}

	@Override
	void setAuthentication(PrivAuthentication authentication) {
		// Re-sends ClientActivate so the new credentials take effect; this reads cid, so setOnline
		// must have run first.
		this.authentication = authentication;
		activatePush();
	}

	@Override
	void activatePush() {
		push(new PrivProtocol.ClientActivate(cid.getNum(), cid.getCuid(), getType(), cid.getOwner()), authentication);
	}

	@Override
	void inactivatePush() {
		// There is nothing to deactivate if no client id was ever set.
		if (cid == null) return;

		PrivProtocol.ClientInactivate req = new PrivProtocol.ClientInactivate(cid.getNum());
		push(req, authentication);
	}

	private void push(final PrivProtocol.Request req, final PrivAuthentication authentication) {

		ExecutorService executor = Executors.newSingleThreadExecutor();
		networkFuture = executor.submit(new Callable<OnSync>() {
			@Override
			public OnSync call() throws Exception {
				// An activate reply reaches the handlers only if the agent is still online when it
				// arrives, so a reply that lands after setOffline is dropped.
				RequestSendResult result = RestfulHttpRequest.post(req, authentication, Config.Kaleido.getTimeout());

				// ClientActivateReply 처리
				if (req.getRequestNum() == PrivProtocol.Request.CLIENT_ACTIVATE && result.code == OnSync.OK && online &&
						result.reply instanceof PrivProtocol.ClientActivateReply)
					reqHandlers.handleClientActivateReply((PrivProtocol.ClientActivateReply) result.reply);
				return result.code;
			}
		});
		// Shutting down right after submit lets the queued task finish and then releases the
		// thread.
		executor.shutdown();
	}

	@Override
	void initSubClass() {

	}
}
