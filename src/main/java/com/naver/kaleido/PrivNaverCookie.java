/*
 * Carries cookie-based credentials in two forms: as cookies added to a WebSocket upgrade request
 * and as a single Cookie header in a map. setAuthentication refuses anything but a NaverCookie,
 * which keeps the casts in the other methods valid.
 */
package com.naver.kaleido;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

class PrivNaverCookie extends PrivAuthentication {
    public static final String COOKIE_AUT = "NID_AUT";
    public static final String COOKIE_SES = "NID_SES";

    public PrivNaverCookie(NaverCookie authentication, String workspaceKey) {
        super(authentication, workspaceKey);
    }

    @Override
    public void setAuthentication(Authentication authentication) {
        if (authentication instanceof NaverCookie == false) {
            throw new KaleidoRuntimeException("The auth type is not naver.");
        }
        super.setAuthentication(authentication);
    }

    @Override
    public void setAuthInfoToHeaders(ClientUpgradeRequest request) {
        NaverCookie auth = (NaverCookie)this.authentication;
        String cookieAut = auth.getCookieAut();
        // Each cookie is added only when its value is non-null, so a missing value simply leaves
        // that cookie out.
        if (cookieAut != null) {
            request.getCookies().add(new HttpCookie(COOKIE_AUT, cookieAut));
        }
        String cookieSes = auth.getCookieSes();
        if (cookieSes != null) {
            request.getCookies().add(new HttpCookie(COOKIE_SES, cookieSes));
        }
    }

    @Override
    public final Map<String, String> getHeaders() {
        NaverCookie auth = (NaverCookie)this.authentication;
        // Example: values a and b give NID_AUT=a; NID_SES=b; and, unlike the request path, this
        // does not skip null values.
        String cookieInfo = COOKIE_AUT + "=" + auth.getCookieAut() + "; "
                + COOKIE_SES + "=" + auth.getCookieSes() + ";";

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", cookieInfo);

        return headers;
    }

    @Override
    public AuthType getType() {
        return AuthType.NAVER_COOKIE;
    }

    @Override
    public String getApiGwServiceId() {
        return "kaleido-naver";
    }
}
