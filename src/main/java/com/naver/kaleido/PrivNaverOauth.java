/*
 * Sends an OAuth access token as a Bearer Authorization header, both in a header map and on a
 * WebSocket upgrade request, and rejects any authentication that is not a NaverOauth.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

class PrivNaverOauth extends PrivAuthentication {
    public PrivNaverOauth(NaverOauth authentication, String workspaceKey) {
        super(authentication, workspaceKey);
    }

    @Override
    public void setAuthentication(Authentication authentication) {
        if (authentication instanceof NaverOauth == false) {
            throw new KaleidoRuntimeException("The auth type is not naver oauth.");
        }
        super.setAuthentication(authentication);
    }

    @Override
    public AuthType getType() {
        return AuthType.NAVER_OAUTH;
    }

    @Override
    public Map<String, String> getHeaders() {
        NaverOauth auth = (NaverOauth)this.authentication;

        Map<String, String> headers = new HashMap<String, String>();

        // Anonymous owners get no Authorization header; otherwise a token t yields the value
        // Bearer t.
        if (getAuthentication().getOwnerType().equals(UserType.ANONYMOUS) == false) {
            headers.put("Authorization", "Bearer " + auth.getAccessToken());
        }

        return headers;
    }

    /**
     * Copies every entry from getHeaders, so both paths send the same headers.
     */
    @Override
    public void setAuthInfoToHeaders(ClientUpgradeRequest request) {
        Map<String, String> headers = getHeaders();
        for (String key : headers.keySet()) {
            request.setHeader(key, headers.get(key));
        }
    }

    @Override
    public String getApiGwServiceId() {
        return "kaleido-naver-oauth";
    }
}
