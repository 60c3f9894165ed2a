/*
 * Sends a serialized request as one HTTP POST and turns the outcome into a RequestSendResult whose
 * payload is null except on HTTP OK, where translateResponse builds it. Three
 * authentication-related status codes first report a matching OnAuthFail code through the
 * authentication callback and then return ERR_AUTHENTICATION. A rejected client number maps to
 * ERR_CLIENT_CORRUPTED. A timeout maps to ERR_TIMEOUT, and any other status or exception maps to
 * ERR_NETWORK_FAIL.
 */
package com.naver.kaleido;

import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestfulHttpRequest extends KaleidoHttpRequest {
    /**
     * The anonymous subclass's enclosing class is RestfulHttpRequest, so the logger is named after
     * this class.
     */
    static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());
    public static RequestSendResult post(PrivProtocol.Request request, PrivAuthentication authentication, long timeoutMilli) {
        // When validation fails, no network call is made.
        if (!validate(request, authentication)) {
            return new RequestSendResult(null, OnSync.ERR_INVALID_PARAMETER);
        }

        try {
            OkHttpWrapper.Response response = OkHttpWrapper.post(makeUrl(request, authentication),
                    authentication.getHeaders(),
                    "application/kaleido",
                    request.toBytes(),
                    timeoutMilli);
            // A null response is reported as a parameter error, not as a network failure.
            if (response == null) {
                return new RequestSendResult(null, OnSync.ERR_INVALID_PARAMETER);
            }

            // Only the listed codes get specific results. Any other status falls out of the switch
            // to the ERR_NETWORK_FAIL return below.
            switch (response.getCode()) {
                case PrivProtocol.HTTP_CODES.OK: {
                    return translateResponse(response);
                }
                case PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION: {
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);
                }
                case PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY: {
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);
                }
                case PrivProtocol.HTTP_CODES.ERR_FORBIDDEN: {
                    authentication.callback(OnAuthFail.Code.ERR_NO_AUTHORIZATION);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);
                }
                case PrivProtocol.HTTP_CODES.ERR_INVALID_CLIENT_NUM: {
                    return new RequestSendResult(null, OnSync.ERR_CLIENT_CORRUPTED);
                }
                // The response body is logged with the status, which helps with unexpected server
                // replies.
                default: {
                    logger.error(headL(request.getClientNum()) + "[ERROR] HTTP response's status code is {} {}", response.getCode(), response.getBody());
                    break;
                }
            }
            return new RequestSendResult(null, OnSync.ERR_NETWORK_FAIL);
        } catch (SocketTimeoutException e) {
            logger.error(headL(request.getClientNum()) + "[ERROR] HTTP request fails due to {}", e.getMessage(), e);
            return new RequestSendResult(null, OnSync.ERR_TIMEOUT);
        } catch (Exception e) {
            logger.error(headL(request.getClientNum()) + "[ERROR] HTTP request fails due to {}", e.getMessage(), e);
            return new RequestSendResult(null, OnSync.ERR_NETWORK_FAIL);
        }
    }
}
