/*
 * Same shape as the broadcast callback, but carrying a player status.
 */
package com.lanteza.gocoder.sdk.api.status;

public interface WOWZPlayerStatusCallback {
    void onWZStatus(WOWZPlayerStatus status);

    void onWZError(WOWZPlayerStatus status);
}
