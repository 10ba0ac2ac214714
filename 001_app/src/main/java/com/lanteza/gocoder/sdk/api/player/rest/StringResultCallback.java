/*
 * Like the JSON callback, but the successful answer stays an unparsed string.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

/** The answer of a REST call: its body, or what went wrong. */
public interface StringResultCallback {
    void onSuccess(String result);

    void onError(String error);
}
