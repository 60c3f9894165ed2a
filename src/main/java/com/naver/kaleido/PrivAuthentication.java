/*
 * A base for one helper per authentication scheme: create maps each supported public
 * Authentication subtype to its matching private subclass, and that subclass supplies the request
 * headers, auth type and service id. Instances hold the client, the authentication and the
 * workspace key, each replaceable through setters. On failure, callback sends an OnAuthFail event
 * to the authentication's handler on a shared executor, so setClient should run first or the event
 * carries a null client.
 */
package com.naver.kaleido;

import java.util.Map;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each {@link Authentication} class that specifies authentication information when a client is created
 * has a corresponding {@link PrivAuthentication} class. This class is responsible for extracting
 * the information to attach to the request header when the client is created.
 */
abstract class PrivAuthentication {

	/**
	 * Gets the enclosing class from an anonymous subclass, so the logger is named after
	 * PrivAuthentication without the class name being written out.
	 */
	static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	protected KaleidoClient client;
	protected Authentication authentication;
	protected String workspaceKey;
	
	public PrivAuthentication(Authentication authentication, String workspaceKey) {
		this.authentication = authentication;
		this.workspaceKey = workspaceKey;
	}
	
	/**
	 * Returns null for any Authentication subtype other than the four checked, and for null input,
	 * since instanceof is false for null.
	 */
	public static PrivAuthentication create(Authentication authentication, String workspaceKey) {
		if (authentication instanceof Neoid) {
			return new PrivNeoid((Neoid) authentication, workspaceKey);
		} else if (authentication instanceof NaverCookie) {
			return new PrivNaverCookie((NaverCookie) authentication, workspaceKey);
		} else if (authentication instanceof NaverOauth) {
			return new PrivNaverOauth((NaverOauth) authentication, workspaceKey);
		} else if (authentication instanceof MasterAuth) {
			return new PrivMasterAuth((MasterAuth) authentication, workspaceKey);
		}
		return null;
	}

	public abstract void setAuthInfoToHeaders(ClientUpgradeRequest req);

	public abstract Map<String, String> getHeaders();

	public abstract AuthType getType();

	public abstract String getApiGwServiceId();

	public Authentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}
	
	/**
	 * The handler runs later on FixedExecutorService, not on the calling thread. The
	 * authentication and client are read when the task runs, so a setter called in between changes
	 * what the handler receives. A null handler means nothing happens.
	 */
	public void callback(OnAuthFail.Code code) {
		FixedExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				BasicHandler<OnAuthFail> handler = authentication.getHandler();
				if(handler != null) handler.handle(new OnAuthFail(client, authentication, code));
			}
		});
	}

	public KaleidoClient getClient() {
		return client;
	}

	public void setClient(KaleidoClient client) {
		this.client = client;
	}

	public String getWorkspaceKey() {
		return workspaceKey;
	}

	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
	}
}
