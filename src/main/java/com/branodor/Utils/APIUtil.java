package com.branodor.Utils;

import android.app.Activity;
import android.content.Context;

import com.branodor.Attachment;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * The app's calls to its server through loopj's AsyncHttpClient. Each sends the token as a bearer
 * Authorization header, and every reply, success or failure (status 0 when nothing answers), reaches
 * the caller's AsyncResponse as an AsyncHttpClientResponse.
 */
public class APIUtil {
    /**
     * One client shared by every call; it sends each request off the calling thread.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Posts a multipart form: each entry of the parameters as a field, and the attachment's stream
     * under its name.
     */
    public static void uploadAttachment(Activity activity, String url, String token, Attachment attachment,
                                        ReadableMap parameters, AsyncResponse delegate) {
        RequestParams params = new RequestParams();
        ReadableMapKeySetIterator keys = parameters.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            // Every value is read as a string, so JavaScript must pass each parameter as a string.
            params.put(key, parameters.getString(key));
        }
        // The stream is kept in the params, not read here; it is read when the request is sent.
        params.put(attachment.getName(), attachment.getInputStream(), attachment.getName());
        // A null content type leaves the one that the multipart body brings, with its boundary.
        client.post(activity, url, authorization(token), params, null, handler(delegate));
    }

    public static void getPreviewText(Context context, String url, String token, AsyncResponse delegate) {
        // Null params: a plain GET that carries only the Authorization header.
        client.get(context, url, authorization(token), null, handler(delegate));
    }

    /**
     * Posts the signature as a form, with the field names that a fromType 3 caller gets back, plus the
     * witness fields.
     */
    public static void signPreview(Context context, String url, String token, int docid, String signedIP,
                                   String signedName, String remark, String signedDate, String witFirst,
                                   String witLast, String witEmail, String witPhone, AsyncResponse delegate) {
        RequestParams params = new RequestParams();
        // Sent as its decimal text, so docid 7 arrives as "7"; with no stream or file put, the
        // form goes URL-encoded.
        params.put("docid", docid);
        params.put("signedIP", signedIP);
        params.put("signedName", signedName);
        params.put("remark", remark);
        params.put("signedDate", signedDate);
        params.put("wit_first", witFirst);
        params.put("wit_last", witLast);
        params.put("wit_email", witEmail);
        params.put("wit_phone", witPhone);
        client.post(context, url, authorization(token), params, null, handler(delegate));
    }

    private static Header[] authorization(String token) {
        return new Header[]{new BasicHeader("Authorization", "Bearer " + token)};
    }

    private static AsyncHttpResponseHandler handler(final AsyncResponse delegate) {
        // Built per call, on the calling thread, whose looper then carries the callbacks.
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                delegate.processFinish(new AsyncHttpClientResponse(statusCode, responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failure reaches the delegate the same way as success, so the caller must check
                // the status code itself.
                delegate.processFinish(new AsyncHttpClientResponse(statusCode, responseBody));
            }
        };
    }
}
