/*
 * Names two targets only; the enum carries no values or behaviour.
 */
package com.lanteza.gocoder.sdk.api.data;

/** Where a data event goes: into the stream, or to a server module. */
public enum WOWZDataScope {
    STREAM,
    MODULE
}
