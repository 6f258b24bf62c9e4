/*
 * Receives an upload request from JavaScript, stores its URL, token, file URL and parameters in
 * static fields, then uploads the stream kept in GlobalData as a named attachment through
 * APIUtil.uploadAttachment. The attachment name comes from the last path segment of the file URL.
 * On status 200 the response is emitted to JavaScript as a "VaccineEvent"; any other status shows
 * a "Save fail" alert instead of an event.
 */
package com.branodor;

import android.app.ProgressDialog;

import com.branodor.GlobalData.GlobalData;
import com.branodor.Utils.APIUtil;
import com.branodor.Utils.AppUtil;
import com.branodor.Utils.AsyncHttpClientResponse;
import com.branodor.Utils.AsyncResponse;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.InputStream;

import org.json.JSONObject;

public class RNVaccineModule extends ReactContextBaseJavaModule {
    final ReactApplicationContext mReactContext;
    /**
     * Static, so every instance and every call share these; addVaccination overwrites them before
     * each upload, and uploadAttachment reads url, token and parameters from here.
     */
    public static String url;
    public static String token;
    public static String fileUrl;
    public static ReadableMap parameters;
    private ProgressDialog mProgressDialog;

    public RNVaccineModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        this.mReactContext = reactContext;
    }


    @Override
    //getName is required to define the name of the module represented in JavaScript
    public String getName() {
        return "RNVaccine";
    }

    @ReactMethod
    public void addVaccination(
            String _url,
            String _token,
            String _fileUrl,
            ReadableMap _parameters
    ) {
        url = _url;
        token = _token;
        fileUrl = _fileUrl;
        parameters = _parameters;

        runFunction();
    }

    private final static int ADD_VACCINATION = 1201;


    private void uploadAttachment(Attachment attachment) {
        APIUtil.uploadAttachment(getCurrentActivity(), url, token, attachment, parameters, new AsyncResponse() {
            @Override
            public void processFinish(Object output) {
                AsyncHttpClientResponse res = (AsyncHttpClientResponse) output;
                if (res.getStatusCode() == 200){
                    try {
                        // The body is decoded with the platform charset and parsed as JSON;
                        // toString re-serializes it, so JavaScript receives a JSON string.
                        JSONObject result = new JSONObject(new String(res.getResponseBody()));
                        sendEvent("VaccineEvent",result.toString());
                    }
                    catch (Exception e){
                        // A 200 reply whose body is not valid JSON still emits the event, with an
                        // empty string as its payload.
                        sendEvent("VaccineEvent","");
                    }
                }
                else {
                    AppUtil.showAlertDialog(getCurrentActivity(), "Save fail");
                }

            }
        });
    }

    public void runFunction() {
        String[] elems = fileUrl.split("/");
        String attName = elems[elems.length - 1];
        try {
            InputStream inputStream = GlobalData.getInstance().getInputStream();
            // A null stream in GlobalData throws here; the catch prints it and no event reaches
            // JavaScript.
            System.out.println(inputStream.toString());

            uploadAttachment(new Attachment(attName.replaceAll(":", ""), inputStream));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void sendEvent(String eventName, Object params) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
