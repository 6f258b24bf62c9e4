package com.branodor.Utils;

/**
 * Receives the reply of an APIUtil call, as an AsyncHttpClientResponse.
 */
public interface AsyncResponse {
    /**
     * Typed Object, so each implementer must cast to AsyncHttpClientResponse.
     */
    void processFinish(Object output);
}
