/*
 * Sends HTTPS GET or POST requests off the calling thread and reports either the response body or
 * an error text to a StringResultCallback. Each get or post call first sets the method and
 * postData fields, then creates a fresh HttpAsyncTask, which copies them when it is built. The
 * task's doInBackground runs GET or POST, and onPostExecute passes the text to onSuccess or the
 * failure message to onError. The headers map is shared by every task of one instance and is read
 * only when a request runs in the background.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one HTTPS request per call on an AsyncTask and hands the body to the callback. Each task
 * keeps the method and postData of its own call.
 */
public class AjaxRequest {
    public static final int METHOD_POST = 1;
    public static final int METHOD_GET = 0;

    public String url;
    public StringResultCallback callback;
    public int method;
    public Map<String,String> headers;
    /**
     * A null value means no body; post(String) stores its argument, while the other two post
     * variants reset this to null first.
     */
    public String postData = null;

    public AjaxRequest(String url, StringResultCallback asyncCallback) {
        super();
        this.url = url;
        this.callback = asyncCallback;
        headers = new HashMap<>();
        method = METHOD_GET;
    }

    public void get() {
        method = METHOD_GET;
        new AjaxRequest.HttpAsyncTask().execute( this.url );
    }

    public void post(String postData) {
        method = METHOD_POST;
        this.postData = postData;
        new AjaxRequest.HttpAsyncTask().execute( this.url );
    }

    /**
     * Headers are read only when the background request runs, so set them before get or post to be
     * sure they reach that request. A repeated name replaces the earlier value.
     */
    public void setHeader(String header, String value) {
        headers.put(header,value);
    }

    /**
     * UnsupportedEncodingException is thrown before any task starts, so this failure never reaches
     * the callback.
     */
    public void post(Map<String,Object> params) throws UnsupportedEncodingException {

        method = METHOD_POST;
        postData = null;

        ArrayList<String> items = new ArrayList<String>();
        for (String key : params.keySet()) {
            String v = String.valueOf(params.get(key));
            // A value that is no String is sent as its text. For example, {"a b": "x&y"}
            // encodes to "a+b=x%26y"; pairs are joined in the map's iteration order.
            items.add( URLEncoder.encode(key, "UTF-8")+"="+URLEncoder.encode(v, "UTF-8") );
        }
        // An empty map leaves postData null, so the POST goes out with an empty body.
        if (items.size() > 0)
            postData = TextUtils.join("&", items);

        new AjaxRequest.HttpAsyncTask().execute( this.url );
    }

    public void post() {
        method = METHOD_POST;
        postData = null;
        new AjaxRequest.HttpAsyncTask().execute( this.url );
    }

    /**
     * No setRequestMethod call is made here because a connection uses GET by default.
     */
    private String GET(String url) throws IOException {
        URL urlObject = new URL(url);
        // The URL must be https, or this cast throws ClassCastException, which the task reports
        // through onError.
        HttpsURLConnection urlConnection = (HttpsURLConnection)urlObject.openConnection();

        for (String header : headers.keySet()) {
            urlConnection.setRequestProperty(header, headers.get(header));
        }

        urlConnection.setUseCaches(false);
        urlConnection.setAllowUserInteraction(false);
        // getResponseCode sends the request. For an error status, getInputStream then throws
        // IOException, which the task reports through onError.
        urlConnection.getResponseCode();
        BufferedReader reader= new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops each line ending and one newline is added back, so "a\r\nb" comes back as
        // "a\nb\n" and an empty body comes back as "".
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        reader.close();
        return sb.toString();
    }

    private String POST(String urlString, String parameters) throws IOException {
        URL u = new URL(urlString);

        HttpsURLConnection urlConnection = (HttpsURLConnection)u.openConnection();

        urlConnection.setRequestMethod("POST");

        for (String header : headers.keySet()) {
            urlConnection.setRequestProperty(header, headers.get(header));
        }

        // This must be set before getOutputStream, or that call throws.
        urlConnection.setDoOutput(true);

        OutputStreamWriter wr= new OutputStreamWriter(urlConnection.getOutputStream());

        // A null or empty body still opens and closes the output stream, so the POST is sent with
        // no content.
        if (parameters != null && parameters.length() > 0)
            wr.write(parameters);

        wr.flush();
        wr.close();

        urlConnection.getResponseCode();

        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }

        reader.close();
        return sb.toString();
    }

    public class HttpAsyncTask extends AsyncTask<String, Void, String> {

        public String errorMessage;
        /**
         * These field initializers read the outer method and postData when the task is
         * constructed. That is why every get and post sets those fields just before new
         * HttpAsyncTask().
         */
        public final int taskMethod = method;
        public final String taskPostData = postData;

        public HttpAsyncTask() {
            errorMessage = null;
        }

        @Override
        public String doInBackground(String... urls) {

            try {
                // Only urls[0] is used. Any taskMethod other than METHOD_GET is sent as a POST
                // carrying taskPostData.
                return (taskMethod == METHOD_GET) ? GET(urls[0]) : POST(urls[0], taskPostData);
            }
            catch(IOException | ClassCastException e) {
                // errorMessage is written on the background thread and read in onPostExecute after
                // doInBackground has returned.
                errorMessage = "An IO exception occurred during the HTTP request: "+e.getMessage();
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {
            // GET and POST never return null, so null here means the catch ran.
            if (result == null)
                callback.onError(errorMessage);
            else
                callback.onSuccess(result);
        }
    }

}
