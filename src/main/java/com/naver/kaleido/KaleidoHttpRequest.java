/*
 * Static helpers for HTTP calls. makeUrl fills the configured request URL pattern from the
 * consumer id, the authentication and the request; validate checks a request before sending;
 * translateResponse decodes a reply body; and headL builds a log prefix.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for general HTTP API calls
 */
class KaleidoHttpRequest {
    final static Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

    static String makeUrl(PrivProtocol.Request body, PrivAuthentication privAuthentication) {
        // MessageFormat substitutes placeholders {0} to {4} of the configured pattern with the
        // consumer id, service id, version number, workspace key and path, in that order.
        return MessageFormat.format(
                Config.Kaleido.getRequestURL(),
                Config.Kaleido.getApiGwConsumerId(),
                privAuthentication.getApiGwServiceId(),
                body.getVersionNum(),
                privAuthentication.getWorkspaceKey(),
                body.getPath());
    }

    static boolean validate(PrivProtocol.Request body, PrivAuthentication privAuthentication) {
        if (body == null) {
            logger.error("request body is null.");
            return false;
        }

        if (privAuthentication == null || privAuthentication.getAuthentication() == null) {
            logger.error("authentication is null.");
            return false;
        }

        try {
            // The URL is built only to see whether formatting throws, and the result is discarded.
            makeUrl(body, privAuthentication);
        } catch (Exception e) {
            logger.error("url formatting failed.", e);
            return false;
        }

        return true;
    }

    static String headL(int clientNum) {
        // Widening to long before subtracting maps Integer.MIN_VALUE to 0 and 0 to 2147483648
        // without overflow.
        long actualClientNum = ((long) clientNum - Integer.MIN_VALUE);
        return "|C#" + actualClientNum + "|[]| ";
    }

    static RequestSendResult translateResponse(OkHttpWrapper.Response response) throws IOException {
        byte[] replyBodyData = response.getBody();
        // An empty body yields a null reply, and the result code is OK either way; whatever decode
        // throws propagates to the caller.
        PrivProtocol.Request reply = replyBodyData.length > 0 ? PrivProtocol.Request.decode(replyBodyData): null;

        return new RequestSendResult(reply, OnSync.OK);
    }
}
