/*
 * Status changes and errors both arrive as the same status type, told apart by method.
 */
package com.lanteza.gocoder.sdk.api.status;

public interface WOWZBroadcastStatusCallback {
    void onWZStatus(WOWZBroadcastStatus status);

    void onWZError(WOWZBroadcastStatus status);
}
