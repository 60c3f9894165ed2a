/*
 * Supplies master-key credentials: getHeaders builds the header map and setAuthInfoToHeaders
 * copies it onto a WebSocket upgrade request.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

class PrivMasterAuth extends PrivAuthentication {
    public PrivMasterAuth(MasterAuth authentication, String workspaceKey) {
        super(authentication, workspaceKey);
    }

    /**
     * Relies on getHeaders, so any header added there also reaches the upgrade request.
     */
    @Override
    public void setAuthInfoToHeaders(ClientUpgradeRequest request) {
        Map<String, String> headers = getHeaders();
        for (String key : headers.keySet()) {
            request.setHeader(key, headers.get(key));
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        MasterAuth auth = (MasterAuth)this.authentication;

        Map<String, String> headers = new HashMap<String, String>();

        // Anonymous owners get an empty map, so no master-key header is sent for them.
        if (getAuthentication().getOwnerType().equals(UserType.ANONYMOUS) == false) {
            headers.put("X-KALEIDO-master-key", auth.getMasterKey());
        }

        return headers;
    }

    @Override
    public AuthType getType() {
        return AuthType.MASTER;
    }

    @Override
    public String getApiGwServiceId() {
        return "kaleido-naver";
    }
}
