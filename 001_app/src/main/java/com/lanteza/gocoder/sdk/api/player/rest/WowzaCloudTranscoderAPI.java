/*
 * Drives a remote stream target through a JSON REST API. Each call builds an AjaxRequest with the
 * shared headers, parses the JSON reply, and gives the callback either an error text or the value
 * it asked for. mAccessToken ties the calls together: it comes from the constructor or from
 * getAccessToken, and control, getState, getConfig and autoStartStream throw IllegalStateException
 * while it is null. autoStartStream reads the state, sends a start if the target is stopped, and
 * then polls getState on a separate looper thread. Poll outcomes travel as messages to a
 * PollingHandler, which calls the handle methods on the thread that began polling.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanteza.gocoder.sdk.api.logging.WOWZLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WowzaCloudTranscoderAPI {

    /**
     * This is the base of every request URL. It is static and not final, so a change applies to
     * all instances at once.
     */
    public static String mApiEndPoint = "https://api.cloud.lanteza.com/api/v2/token/stream_targets";

    public static final String mApiKey =
            "YOUR_API_KEY";

    public static final boolean useKeanuEndpoint = true;

    public static final int POLLING_INTERVAL = 2000; // in ms (2 seconds)
    public static final int POLLING_TIMEOUT = 30000; // in ms (30 seconds)
    /**
     * These are compared with the state field of replies. STATE_STARTING is also what each polling
     * wait reports to the callback.
     */
    public static final String STATE_RESETTING = "resetting";
    public static final String STATE_STARTING = "starting";
    public static final String STATE_STARTED = "started";
    public static final String STATE_STOPPED = "stopped";

    /**
     * Appended as the last path segment of the control URL; for example, token abc with
     * CONTROL_START gives <endpoint>/abc/start.
     */
    public static final String CONTROL_START = "start";
    public static final String CONTROL_STOP = "stop";
    public static final String CONTROL_RESET = "reset";

    public String mAccessToken;
    /**
     * Set anew by each pollUntilStreamStarted call, and read by the polling callbacks each time
     * they send a message.
     */
    public Handler mPollingHandler;

    /**
     * A null token is accepted here; getAccessToken can fill it in later.
     */
    public WowzaCloudTranscoderAPI(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Call this before request.get or post, because AjaxRequest reads its headers only when the
     * background request runs.
     */
    private void setRequestHeaders(AjaxRequest request, String apiKey) {
        // Set standard headers used by all API calls
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        request.setHeader("wsc-api-key", apiKey);
    }

    /**
     * Attempt to connect to the Wowza Cloud live view stream
     * @param resultCallback    The callback interface to receive the results of the call
     */

    public void autoStartStream(final StringResultCallback resultCallback) {

        // The token check throws right away instead of reporting through resultCallback.
        if (mAccessToken == null)
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");

        getState(new StringResultCallback() {
            @Override
            public void onError(String error) {
                resultCallback.onError(error);
            }

            @Override
            public void onSuccess(String result) {
                // A started state reports success at once. A stopped state sends a start control
                // and then polls. Any other state, such as starting or resetting, is polled
                // directly. While polling, onSuccess may fire several times with starting before
                // the final started.
                if (result.equals(STATE_STARTED))
                    resultCallback.onSuccess(STATE_STARTED);
                else if (result.equals(STATE_STOPPED))
                    control(CONTROL_START, new StringResultCallback() {
                        @Override
                        public void onError(String error) {
                            resultCallback.onError(error);
                        }

                        @Override
                        public void onSuccess(String value) {
                            // The state returned by the start control is not checked; polling
                            // decides the outcome.
                            pollUntilStreamStarted(resultCallback);
                        }
                    });
                else
                    pollUntilStreamStarted(resultCallback);
            }
        });
    }



    /**
     * Call the Wowza Cloud encoder control API to start, stop or reset the encoder.
     * @param operation         The operation to perform (start, stop or reset)
     * @param resultCallback    The callback interface for notification of the result
     */

    public void control(String operation, final StringResultCallback resultCallback) {

        if (mAccessToken == null)
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");

        // Sent as a POST with no body. The token and operation are joined into the path as given,
        // without URL encoding.
        AjaxRequest request = new AjaxRequest(
                mApiEndPoint+"/"+mAccessToken+"/"+operation,
                new StringResultCallback() {
                    @Override
                    public void onError(String error) {
                        resultCallback.onError(error);
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // An error key takes precedence over state. A reply with neither key,
                            // or text that is not a JSON object, ends in onError.
                            if (jsonObject.has("error"))
                                resultCallback.onError(jsonObject.getString("error"));
                            else if (jsonObject.has("state")) {
                                String state = jsonObject.getString("state");
                                resultCallback.onSuccess(state);
                            }
                            else
                                resultCallback.onError("An unexpected result was received from the Wowza Cloud transcoder control API");
                        }
                        catch(JSONException e) {
                            resultCallback.onError("A JSON exception occurred parsing the Wowza Cloud transcoder API result: "+e.getMessage());
                        }
                    }
                });

        setRequestHeaders(request, mApiKey);
        request.post();

    }


    /**
     * Call the Wowza Cloud accessToken validation API call
     * @param id   The id of the live view stream to validate
     * @param resultCallback    The callback interface to receive the results of the call
     */
    public void getAccessToken( String id, final StringResultCallback resultCallback ) {
        // A null or empty id is reported through resultCallback, with no request sent.
        if(id == null || id.length() <= 0) {
            resultCallback.onError("No live view stream id was given");
            return;
        }

        AjaxRequest request = new AjaxRequest(
                mApiEndPoint+"/"+id+"/validate",
                new StringResultCallback() {
                    @Override
                    public void onError(String error) {
                        WOWZLog.debug("API Result [error]: "+error);
                        resultCallback.onError(error);
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("error"))
                                resultCallback.onError(jsonObject.getString("error"));
                            else if (jsonObject.has("stream_target")) {
                                JSONObject streamTargetObject = jsonObject.getJSONObject("stream_target");
                                if (streamTargetObject.has("access_token")) {
                                    // Storing the token here lets control, getState, getConfig and
                                    // autoStartStream run afterwards. It also replaces any token
                                    // given to the constructor.
                                    mAccessToken = streamTargetObject.getString("access_token");
                                    resultCallback.onSuccess(mAccessToken);
                                } else
                                    resultCallback.onError("An unexpected json result was received from the Wowza Cloud transcoder validate API");
                            }
                            else
                                resultCallback.onError("An unexpected result was received from the Wowza Cloud transcoder validate API");
                        }
                        catch(JSONException e) {
                            resultCallback.onError("A JSON exception occurred parsing the Wowza Cloud transcoder validate API result: "+e.getMessage());
                        }
                    }
                });

        setRequestHeaders(request, mApiKey);
        // Validation is sent as a POST with no body to <endpoint>/<id>/validate.
        request.post();

    }

    /**
     * Call the Wowza Cloud encoder control API to get the configuration of the encoder.
     * @param resultCallback    The callback interface for notification of the result
     */

    public void getConfig(final JSONResultCallback resultCallback) {

        if (mAccessToken == null)
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");

        AjaxRequest request = new AjaxRequest(
                mApiEndPoint+"/"+mAccessToken,
                new StringResultCallback() {
                    @Override
                    public void onError(String error) {
                        resultCallback.onError(error);
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("error"))
                                resultCallback.onError(jsonObject.getString("error"));
                            else if (jsonObject.has("stream_target")) {
                                JSONObject streamTargetObject = jsonObject.getJSONObject("stream_target");
                                // Hands over the nested stream_target object itself, not its text.
                                resultCallback.onSuccess(streamTargetObject);
                            }
                            else
                                resultCallback.onError("An unexpected result was received from the Wowza Cloud transcoder getTranscoder API");
                        } catch(JSONException e) {
                            WOWZLog.debug("Error config callback "+result);
                            resultCallback.onError("A JSON exception occurred parsing the Wowza Cloud getTranscoder API result: " + e.getMessage());
                        }
                    }
                });

        setRequestHeaders(request, mApiKey);
        // The configuration is read with a GET on <endpoint>/<token>, while the state comes from
        // <endpoint>/<token>/state.
        request.get();

    }

    /**
     * Call the Wowza Cloud encoder state API to get the current state of the encoder.
     * @param resultCallback    The callback interface for notification of the result of the call
     *                          to the encoder state API
     */

    public void getState( final StringResultCallback resultCallback ) {

        if (mAccessToken == null)
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");

        AjaxRequest request = new AjaxRequest(
                mApiEndPoint+"/"+mAccessToken+"/state",
                new StringResultCallback() {
                    @Override
                    public void onError(String error) {
                        resultCallback.onError(error);
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("error"))
                                resultCallback.onError(jsonObject.getString("error"));
                            else if (jsonObject.has("state")) {
                                String state = jsonObject.getString("state");
                                resultCallback.onSuccess(state);
                            }
                            else
                                resultCallback.onError("An unexpected result was received from the Wowza Cloud transcoder state API");
                        }
                        catch(JSONException e) {
                            resultCallback.onError("A JSON exception occurred parsing the Wowza Cloud transcoder state API result: "+e.getMessage());
                        }
                    }
                });

        setRequestHeaders(request, mApiKey);
        request.get();

    }

    /**
     * Called by PollingHandler, on that handler's thread. The three handle methods map poll
     * outcomes to onSuccess(started), onError(reason) and onSuccess(starting).
     */
    public void handleStreamStarted(StringResultCallback resultCallback) {
        resultCallback.onSuccess(STATE_STARTED);
    }

    public void handlePollingError(StringResultCallback resultCallback, String reason) {
        resultCallback.onError(reason);
    }

    public void handlePollingWaiting(StringResultCallback resultCallback) {
        resultCallback.onSuccess(STATE_STARTING);
    }

    /**
     * Holds the API object only weakly, so a pending poll message does not keep it alive. If the
     * object has been collected, the message is logged and dropped, and resultCallback is not
     * called for it.
     */
    public static class PollingHandler extends Handler {
        public final String TAG = PollingHandler.class.getName();

        public static final int CLOUD_STREAM_STARTED = 1;
        public static final int CLOUD_STREAM_TIMEOUT = 2;
        public static final int CLOUD_STREAM_ERROR = 3;
        public static final int CLOUD_STREAM_WAITING = 4;

        public WeakReference<WowzaCloudTranscoderAPI> mWeakCloudAPI;

        public PollingHandler(WowzaCloudTranscoderAPI cloudapi) {
            mWeakCloudAPI = new WeakReference<>(cloudapi);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Every message in this class is built with obtainMessage(what, rc), so obj carries
            // the caller's callback. A what value outside the four cases is ignored.
            StringResultCallback resultCallback = (StringResultCallback)msg.obj;
            WowzaCloudTranscoderAPI cloudapi = mWeakCloudAPI.get();
            if (cloudapi == null)
            {
                Log.w(TAG, "PollingHandler.handleMessage: activity is null");
                return;
            }
            switch(what)
            {
                case CLOUD_STREAM_STARTED:
                    cloudapi.handleStreamStarted(resultCallback);
                    break;
                case CLOUD_STREAM_TIMEOUT:
                    cloudapi.handlePollingError(resultCallback, "A timeout occurred attempting to start the Wowza Cloud live stream.");
                    break;
                case CLOUD_STREAM_ERROR:
                    cloudapi.handlePollingError(resultCallback, "An error occurred attempting to start the Wowza Cloud live stream.");
                    break;
                case CLOUD_STREAM_WAITING:
                    cloudapi.handlePollingWaiting(resultCallback);
                    break;
            }
        }
    }


    // Polls the stream state on a background looper thread until it is started or the timeout expires
    public void pollUntilStreamStarted(StringResultCallback resultCallback) {
        final StringResultCallback rc = resultCallback;

        // The no-argument Handler constructor binds to the looper of the thread calling this
        // method, so results are delivered there. That thread must have a looper, or the
        // constructor throws.
        mPollingHandler = new PollingHandler(this);

        final WowzaCloudTranscoderAPI cloudAPI = this;

        Thread thread = new Thread() {

            @Override
            public void run() {
                // prepare gives this new thread its own message queue, so handler posts to it.
                // Looper.loop then keeps the thread running until one of the quit calls.
                Looper.prepare();
                final long startTime = System.currentTimeMillis();
                final Handler handler = new Handler();
                // The runnable re-posts itself (me) after each waiting reply, so only one getState
                // request is outstanding at a time.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    final Runnable me = this;
                    cloudAPI.getState(new StringResultCallback() {
                    @Override
                    public void onError(String error) {
                    // Any request or parse error ends polling at once, with no retry.
                    mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_ERROR, rc));
                    // quit ends Looper.loop and lets the thread finish; nothing more runs on this
                    // handler afterwards.
                    handler.getLooper().quit();
                    }

                    @Override
                    public void onSuccess(String result) {
                    if (result.equals(STATE_STARTED)) {
                    mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_STARTED, rc));
                    handler.getLooper().quit();
                    }
                    else if (System.currentTimeMillis() - startTime > POLLING_TIMEOUT) {
                    mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_TIMEOUT, rc));
                    handler.getLooper().quit();
                    }
                    else {
                    mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_WAITING, rc));
                    // The delay counts from this reply, not from when the previous poll was sent.
                    handler.postDelayed(me, POLLING_INTERVAL);
                    }
                    }
                    });
                    }
                });
                Looper.loop();
            }
        };
        // Returns at once; every outcome arrives later through mPollingHandler.
        thread.start();
    }
}
