/*
 * Declares two callbacks that each take a WOWZStatus: one for ordinary status changes, one for
 * errors.
 */
package com.lanteza.gocoder.sdk.support.status;

public interface WOWZStatusCallback {
    void onWZStatus(WOWZStatus status);

    void onWZError(WOWZStatus status);
}
