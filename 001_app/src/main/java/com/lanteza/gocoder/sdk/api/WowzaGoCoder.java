/*
 * Holds only fixed version constants; the private constructor forbids instances.
 */
package com.lanteza.gocoder.sdk.api;

/**
 * The streaming client's version, as it names itself to the server.
 */
public final class WowzaGoCoder {
    public static final String SDK_VERSION = "1.0.1";
    public static final int SDK_BUILD_NUMBER = 2;

    private WowzaGoCoder() {}
}
