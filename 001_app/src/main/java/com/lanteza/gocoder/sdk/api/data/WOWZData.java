/*
 * Each subclass names its kind through getDataType, so callers know which cast applies.
 */
package com.lanteza.gocoder.sdk.api.data;

/** A value of a data event: an item, a list or a map. */
public abstract class WOWZData {
    public abstract WOWZDataType getDataType();
}
