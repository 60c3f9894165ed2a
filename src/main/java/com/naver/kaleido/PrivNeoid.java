/*
 * Sends Neoid credentials as four custom headers, building them in getHeaders and copying them
 * onto a WebSocket upgrade request in setAuthInfoToHeaders. setAuthentication accepts only a
 * Neoid, which keeps the casts in the other methods valid.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

class PrivNeoid extends PrivAuthentication {
    /**
     * Header names under which the service id, service key, consumer key and access token are
     * sent.
     */
    private static final String HEADER_SERVICE_ID = "X-NEOID-service-id";
    private static final String HEADER_SERVICE_KEY = "X-NEOID-service-key";
    private static final String HEADER_CONSUMER_KEY = "X-NEOID-consumer-key";
    private static final String HEADER_ACCESS_TOKEN = "X-NEOID-access-token";

    public PrivNeoid(Neoid authentication, String workspaceKey) {
        super(authentication, workspaceKey);
    }

    @Override
    public void setAuthentication(Authentication authentication) {
        if (authentication instanceof Neoid == false) {
            throw new KaleidoRuntimeException("The auth type is not neoid.");
        }
        super.setAuthentication(authentication);
    }

    @Override
    public void setAuthInfoToHeaders(ClientUpgradeRequest request) {
        Map<String, String> headers = getHeaders();
        for (String key : headers.keySet()) {
            request.setHeader(key, headers.get(key));
        }
    }

    /**
     * Declared final so subclasses cannot change the header set. An anonymous owner yields an
     * empty map; otherwise all four headers are put, each taken from a Neoid getter.
     */
    @Override
    public final Map<String, String> getHeaders() {
        Neoid auth = (Neoid)this.authentication;

        Map<String, String> headers = new HashMap<String, String>();

        if (getAuthentication().getOwnerType().equals(UserType.ANONYMOUS) == false) {
            headers.put(HEADER_SERVICE_ID, auth.getServiceId());
            headers.put(HEADER_SERVICE_KEY, auth.getServiceKey());
            headers.put(HEADER_CONSUMER_KEY, auth.getConsumerKey());
            headers.put(HEADER_ACCESS_TOKEN, auth.getAccessToken());
        }

        return headers;
    }

    @Override
    public AuthType getType() {
        return AuthType.NEOID;
    }

    @Override
    public String getApiGwServiceId() {
        return "kaleido-neoid";
    }
}
