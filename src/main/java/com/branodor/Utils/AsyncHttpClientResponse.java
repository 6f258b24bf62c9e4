package com.branodor.Utils;

/**
 * A reply as loopj's response handler reports it: the HTTP status (0 when nothing answered) and the body.
 */
public class AsyncHttpClientResponse {
    private final int statusCode;
    /**
     * Kept as passed in, not copied, so a later change to the array shows here.
     */
    private final byte[] responseBody;

    public AsyncHttpClientResponse(int statusCode, byte[] responseBody) {
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }
}
