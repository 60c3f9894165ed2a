/*
 * Sends HTTP POST requests through one OkHttpClient kept in a static field, and copies each reply
 * into a Response that still holds the status code, headers and whole body after the OkHttp
 * response is closed. post first logs and returns null for null or unparseable arguments. It then
 * rebuilds the shared client whenever the requested timeout differs from the last one applied, and
 * runs the call synchronously. The client and the last timeout are static, so every caller shares
 * them.
 */
package com.naver.kaleido;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OkHttpWrapper {

    static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

    private static OkHttpClient client = new OkHttpClient();
    /**
     * -1 marks that no timeout has been applied yet, so the first post with any other value builds
     * a client using its timeout.
     */
    private static long timeout = -1;

    /**
     * Sends POST request.
     *
     * @param url uri
     * @param headers List of Key-Value pairs for HTTP headers.
     * @param mediaType the media type of a request body
     * @param body request body
     * @param timeout read/connect/write timeout in milliseconds. If zero, connections don't time out.
     * @return {@link Response} object, or null if a parameter is invalid
     * @throws Exception when the request fails
     */
    public static Response post(String url, Map<String, String> headers, String mediaType, byte[] body,
                                long timeout)
            throws Exception {

        // Invalid input yields null rather than an exception, so callers must check for a null
        // result as well as catch failures of the request itself.
        if (url == null) {
            logger.error("url is null.");
            return null;
        }
        if (headers == null) {
            logger.error("headers are null.");
            return null;
        }
        if (body == null) {
            logger.error("body is null");
            return null;
        }

        MediaType parsedMediaType;
        try {
            parsedMediaType = MediaType.parse(mediaType);
        } catch (Exception e) {
            logger.error("media type parsing failed. (mediaType: {})", mediaType, e);
            return null;
        }

        Headers okhttpHeader;
        try {
            okhttpHeader = Headers.of(headers);
        } catch (Exception e) {
            logger.error("headers are null.", e);
            return null;
        }

        final Request request =
                new Request.Builder()
                        .url(url)
                        .headers(okhttpHeader)
                        .post(RequestBody.create(parsedMediaType, body))
                        .build();

        // If it is changed, renew the OkHttpClient.
        if (OkHttpWrapper.timeout != timeout) {
            // newBuilder shares the connection pool of the current client, and zero sets no
            // timeout. Example: timeouts 3000, 3000 and 5000 in turn rebuild the client on the
            // first and third calls only.
            OkHttpWrapper.client = client.newBuilder()
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
            OkHttpWrapper.timeout = timeout;
        }

        try {
            return new Response(client.newCall(request).execute());
        } catch (Exception e) {
            // Transport failures are logged and rethrown, unlike the argument checks above, which
            // return null.
            logger.error("the exception occurs when request sends", e);
            throw e;
        }
    }

    public static void closeConnections() {
        if (client != null) {
            // evictAll closes the idle pooled connections of the shared client.
            client.connectionPool().evictAll();
        }
    }

    public static class Response {

        private int code;
        private Map<String, List<String>> headers;
        private byte[] body;

        Response(okhttp3.Response response) {
            // A null response leaves code at 0 and headers and body null.
            if (response == null)
                return;

            this.code = response.code();
            this.headers = response.headers().toMultimap();
            try {
                // The whole body is read into memory; if reading fails, body stays null, and the
                // finally block closes the body either way.
                this.body = response.body().bytes();
            } catch (Exception e) {
                this.body = null;
            } finally {
                if (response.body() != null)
                    response.body().close();
            }
        }

        public int getCode() {
            return code;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public byte[] getBody() {
            return body;
        }
    }
}
