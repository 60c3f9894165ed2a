/*
 * Sends a user query to the server and converts every outcome into a UserQueryResult code.
 * Parameters are validated before any network call. Transport failures, bad payloads and each
 * non-OK status map to their own codes. The two authentication failures also pass a matching
 * failure code to the authentication's callback before returning.
 */
package com.naver.kaleido;

import java.net.SocketTimeoutException;

class UserQueryHttpRequest extends KaleidoHttpRequest {
    public static UserQueryResult post(PrivProtocol.Request request,
                                       PrivAuthentication authentication,
                                       long timeoutMillis) {
        // Invalid input returns at once, without any request being sent.
        if (!validate(request, authentication)) {
            return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_PARAMETER);
        }

        OkHttpWrapper.Response response;

        try {
            response = OkHttpWrapper.post(makeUrl(request, authentication),
                    authentication.getHeaders(), "application/kaleido",
                    request.toBytes(), timeoutMillis);
            // A null response is reported with the same code as invalid parameters.
            if (response == null) {
                return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_PARAMETER);
            }
        } catch (SocketTimeoutException e) {
            logger.error(headL(request.getClientNum()) +
                    "[ERROR] HTTP request fails due to {}", e.getMessage(), e);
            return new UserQueryResult(UserQueryResult.Code.ERR_TIMEOUT);
        } catch (Exception t) {
            logger.error(headL(request.getClientNum()) +
                    "[ERROR] HTTP request fails due to {}", t.getMessage(), t);
            return new UserQueryResult(UserQueryResult.Code.ERR_UNKNOWN_EXCEPTION);
        }

        switch (response.getCode()) {
            case PrivProtocol.HTTP_CODES.OK:
                try {
                    // Any failure in translating or casting the reply, such as a reply of another
                    // type, falls through to ERR_INVALID_RESPONSE.
                    PrivProtocol.ClientUserQueryReply reply = (PrivProtocol.ClientUserQueryReply) translateResponse(response).reply;
                    KaleidoUser user = new KaleidoUser(reply.uid, reply.userId);
                    return new UserQueryResult(UserQueryResult.Code.OK, user);
                } catch (Exception e) {
                    logger.error(headL(request.getClientNum()) +
                            "[ERROR] response is invalid.");
                    return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_RESPONSE);
                }
            // This status and the invalid service id or key status below both return
            // ERR_UNAUTHORIZED, but each passes its own code to the callback.
            case PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION:
                logger.info(headL(request.getClientNum()) +
                        "authentication failed. {} {}", response.getCode(), response.getBody());
                authentication.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                return new UserQueryResult(UserQueryResult.Code.ERR_UNAUTHORIZED);
            case PrivProtocol.HTTP_CODES.ERR_USER_NOT_FOUND:
                logger.info(headL(request.getClientNum()) + "user not found.");
                return new UserQueryResult(UserQueryResult.Code.ERR_USER_NOT_FOUND);
            case PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY:
                logger.info(headL(request.getClientNum()) +
                        "authentication failed. {} {}", response.getCode(), response.getBody());
                authentication.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                return new UserQueryResult(UserQueryResult.Code.ERR_UNAUTHORIZED);
            default:
                logger.error(headL(request.getClientNum()) +
                        "[ERROR] HTTP response's status code is {} {}",
                        response.getCode(), response.getBody());
                return new UserQueryResult(UserQueryResult.Code.ERR_UNKNOWN_STATUS_CODE);
        }
    }
}
