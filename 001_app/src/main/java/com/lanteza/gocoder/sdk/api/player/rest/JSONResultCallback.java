/*
 * Two outcomes of a call: a parsed JSONObject, or an error given only as text.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

import org.json.JSONObject;

/** The answer of a REST call as JSON, or what went wrong. */
public interface JSONResultCallback {
    void onSuccess(JSONObject result);

    void onError(String error);
}
